/*
 * A vertical layout that stacks a helper TextView above a single-line numeric EditText, in the
 * order in which the constructors add them. Focus events, routed through onFocusChange, show the
 * helper only while the field is focused and has helper text, and they record the caret position
 * so that setSelection can restore it later. Pressing Done or Enter clears focus, which runs the
 * same focus path again. Range validation parses the field as an Int, checks it against the
 * optional range and may show a warning toast.
 */
package com.solvilio.cmbsdktoolkit.util

import android.content.Context
import android.os.Build
import android.text.InputType
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.solvilio.cmbsdktoolkit.R

class CustomTextInputLayout : LinearLayout {
    private lateinit var editText: EditText
    private lateinit var helperText: TextView
    /**
     * Holds the last warning toast so that a new warning can cancel it instead of queueing behind
     * it.
     */
    private var warningToast: Toast? = null
    /**
     * Set to the caret start when focus is gained and cleared to null when focus is lost.
     */
    private var savedSelection: Int? = null

    var text: String
        get() = editText.text.toString()
        set(value) = editText.setText(value)

    /**
     * A null range means every entry passes validation.
     */
    var range: IntRange? = null

    /**
     * Null for empty, non-numeric or out-of-Int-range text, such as "99999999999".
     */
    val enteredValue: Int?
        get() = editText.text.toString().toIntOrNull()

    companion object {
        private fun handleFocusChange(
            layout: CustomTextInputLayout,
            callback: (View, Boolean) -> Unit,
            view: View,
            hasFocus: Boolean
        ) {
            // The helper is made visible only here, so it stays hidden until onFocusChange has
            // installed a listener.
            layout.helperText.visibility = if (hasFocus && !TextUtils.isEmpty(layout.helperText.text)) {
                View.VISIBLE
            } else {
                View.GONE
            }
            layout.savedSelection = if (hasFocus) layout.editText.selectionStart else null
            callback(view, hasFocus)
        }

        // Consumes the IME Done action, or an Enter key-down event, by dropping focus; any other
        // action returns false and is left to default handling. Clearing focus fires the focus
        // listener, which hides the helper and clears savedSelection.
        private fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
            return if (actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER)
            ) {
                v.clearFocus()
                true
            } else {
                false
            }
        }
    }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        orientation = VERTICAL
        // The helper is added before the edit text, so it sits above it in the vertical stack.
        setupHelperText()
        setupEditText()
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        orientation = VERTICAL
        setupHelperText()
        setupEditText()
    }

    private fun setupEditText() {
        editText = EditText(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                CMBTKCommonUtils.dpToPx(100),
                CMBTKCommonUtils.dpToPx(30)
            ).apply {
                gravity = Gravity.START
            }
            setPadding(2, 2, 2, 2)
            setLines(1)
            maxLines = 1
            // Pairs with setLines and maxLines to keep the field to one line.
            setSingleLine()
            gravity = Gravity.CENTER
            // The password variation makes the keyboard numeric-only. Setting inputType installs a
            // masking transformation, so it must come before transformationMethod is set to null,
            // or the digits would be hidden.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            transformationMethod = null
            imeOptions = EditorInfo.IME_ACTION_DONE
            setTextColor(ContextCompat.getColor(context, R.color.cmbtk_text_color))
            setBackgroundResource(R.drawable.cmbtk_edit_textbox_border)
            setOnEditorActionListener { v, actionId, event -> onEditorAction(v, actionId, event) }
        }
        addView(editText)
    }

    private fun setupHelperText() {
        helperText = TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.START
                topMargin = CMBTKCommonUtils.dpToPx(2)
            }
            gravity = Gravity.START
            setTextColor(ContextCompat.getColor(context, R.color.cmbtk_description_color))
            textSize = 12f
            visibility = View.GONE
        }
        addView(helperText)
    }

    /**
     * Replaces any earlier listener. The callback runs after the helper visibility and the saved
     * caret have been updated.
     */
    fun onFocusChange(callback: (View, Boolean) -> Unit) {
        editText.onFocusChangeListener = OnFocusChangeListener { view, hasFocus ->
            handleFocusChange(this, callback, view, hasFocus)
        }
    }

    fun setHelperText(text: String) {
        helperText.text = text
    }

    /**
     * With range 1..10, "5" passes, while "12", "" and "abc" fail. A toast is shown only on
     * failure and only when a message id is given.
     */
    fun isEnteredValueInsideRange(@StringRes warningMessage: Int?): Boolean {
        val isValid = range?.let { r ->
            enteredValue?.let { r.contains(it) } == true
        } ?: true

        if (!isValid && warningMessage != null) {
            warningToast?.cancel()
            warningToast = Toast.makeText(context, warningMessage, Toast.LENGTH_LONG).apply {
                show()
            }
        }

        return isValid
    }

    /**
     * Enabling or disabling the layout also applies the state to the inner edit text.
     */
    override fun setEnabled(enabled: Boolean) {
        editText.isEnabled = enabled
        super.setEnabled(enabled)
    }

    /**
     * Does nothing unless the field currently holds a saved caret from its last focus gain.
     */
    fun setSelection() {
        savedSelection?.let { editText.setSelection(it) }
    }
}
