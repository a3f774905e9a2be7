/*
 * A ConstraintLayout that inflates its progress layout into itself when constructed and keeps that
 * layout's text view, so setVisibleWithText can show the bar with a string resource.
 */
package com.solvilio.cmbsdktoolkit.bluetooth

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.solvilio.cmbsdktoolkit.R

class CMBTKProgressBar : ConstraintLayout {
    private var progressText: TextView? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews(context)
    }

    constructor(context: Context) : super(context) {
        initViews(context)
    }

    private fun initViews(context: Context) {
        // attachToRoot is true, so the returned view is this layout and the lookup searches the
        // inflated children.
        val view = LayoutInflater.from(context).inflate(R.layout.cmbtk_progress_bar, this, true)
        progressText = view.findViewById(R.id.tvPBText)
    }

    fun setVisibleWithText(@StringRes text: Int) {
        visibility = View.VISIBLE
        // Requires the inflated layout to contain tvPBText; otherwise progressText stays null and
        // this throws.
        progressText!!.setText(text)
    }
}
