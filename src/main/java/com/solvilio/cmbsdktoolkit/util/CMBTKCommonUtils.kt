/*
 * Provides static Android helpers for unit conversion, the soft keyboard, dialog cleanup, app
 * label lookup, device type checks, read-result text styling and opening a store page. Each
 * function is independent and stateless. It reads only its arguments, the system display metrics
 * or the given context's package manager.
 */
package com.solvilio.cmbsdktoolkit.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.solvilio.cmbsdktoolkit.R

object CMBTKCommonUtils {

    /**
     * Multiplies by the system display density and truncates toward zero. For example, 10 dp at
     * density 2.75 gives 27.5, which becomes 27 px. It uses Resources.getSystem(), so the app's
     * own configuration is not consulted.
     */
    @JvmStatic
    fun dpToPx(dp: Int): Int {
        return (dp * Resources.getSystem().displayMetrics.density).toInt()
    }

    /**
     * Computes exactly the same value as dpToPx.
     */
    @JvmStatic
    fun pxFromDp(dp: Int): Int {
        val metrics = Resources.getSystem().displayMetrics
        return (dp * metrics.density).toInt()
    }


    /**
     * A null view does nothing. Otherwise the view's window token tells the input method which
     * window to hide the keyboard from.
     */
    @JvmStatic
    fun hideKeyboard(view: View?) {
        view?.let {
            val inputMethodManager =
                view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Walks the fragment tree depth first and recurses into every fragment's child manager,
     * including that of a dialog it has just dismissed, so nested dialogs are reached too.
     * dismissAllowingStateLoss lets the call proceed even after the host state has been saved.
     */
    @JvmStatic
    fun dismissAllDialogFragments(manager: FragmentManager) {
        manager.fragments.forEach { fragment ->
            if (fragment is DialogFragment) {
                fragment.dismissAllowingStateLoss()
            }
            dismissAllDialogFragments(fragment.childFragmentManager)
        }
    }

    @JvmStatic
    fun getAppName(context: Context): String {
        val applicationInfo = context.packageManager.getApplicationInfo(context.packageName, 0)
        return context.packageManager.getApplicationLabel(applicationInfo).toString()
    }

    /**
     * A null type gives false, because the elvis operator binds tighter than ||. Otherwise it
     * matches any type beginning with "MX", or exactly one of the two listed names.
     */
    @JvmStatic
    fun isDeviceTypeMX(deviceType: String?): Boolean {
        return deviceType?.startsWith("MX") ?: false || deviceType == "DM9050"
                || deviceType == "DM8700DX"
    }

    /**
     * The method is to get read string in formatted or plain text
     *
     * @param readString    read string
     * @param goodRead      is read good or not
     * @param resources Resource
     * @return read string SpannableString
     */
    @JvmStatic
    fun getDisplayFormatForReadString(readString: String?, goodRead: Boolean, resources: Resources): Spannable {
        // Picks one of three outputs, each spanned in a single colour over its full length. A
        // good, non-blank read gives the text in black. A good but null or blank read gives the
        // bracketed empty label in dark gray. A bad read gives the bracketed no-read label in red,
        // whatever readString holds.
        val displayFormatReadString: Spannable

        //show plain text
        if (goodRead) {

            //judge if valid read string
            if (!readString.isNullOrBlank()) {
                //Normalize newlines
                val normalizedString = readString.replace("\r\n".toRegex(), "\n")
                // CRLF pairs become LF, so "A\r\nB" becomes "A\nB" of length 3 and the span covers
                // 0 to 3. A lone "\r" is left unchanged.
                displayFormatReadString =
                    SpannableString(normalizedString)
                displayFormatReadString.let {
                    it.setSpan(ForegroundColorSpan(Color.BLACK), 0, it.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }

            //if is empty read, then show <Empty>
            else {
                displayFormatReadString =
                    SpannableString("<" + resources.getString(R.string.cmbtk_empty) + ">")

                displayFormatReadString.let {
                    it.setSpan(ForegroundColorSpan(Color.DKGRAY), 0, it.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        } else {
            //show <No Read>
            displayFormatReadString =
                SpannableString("<" + resources.getString(R.string.cmbtk_no_read) + ">")

            displayFormatReadString.let {
                it.setSpan(ForegroundColorSpan(Color.RED), 0, it.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return displayFormatReadString
    }

    /**
     * The method is to update the app from store
     *
     * @param activity The instance of the activity
     * @param appID    The app ID
     */
    @JvmStatic
    fun updateAPP(activity: Activity?, appID: String?) {
        // A null appID is interpolated as the literal text "null".
        val storeURL = "https://play.google.com/store/apps/details?id=$appID"
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(storeURL)
        // A null activity means no intent is launched.
        activity?.startActivity(intent)
    }

}
