/*
 * Exercises CMBTKCommonUtils under Robolectric. It covers formatting a read result as one coloured
 * span, MX device-type detection, and dp-to-pixel conversion at a fixed density. It also covers
 * the helpers that act on an activity started by startExample: app name, the Play Store intent,
 * hiding the keyboard, and dismissing dialogs, including nested ones.
 */
package com.solvilio.cmbsdktoolkit.util

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.style.ForegroundColorSpan
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.Fragment
import com.solvilio.cmbsdktoolkit.example.idle
import com.solvilio.cmbsdktoolkit.example.startExample
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class CMBTKCommonUtilsTest {

    /**
     * Returns the shown text and its colour, and requires exactly one ForegroundColorSpan covering
     * the whole text; `single()` throws if there are none or several.
     */
    private fun shown(text: String?, goodRead: Boolean): Pair<String, Int> {
        val spannable = CMBTKCommonUtils.getDisplayFormatForReadString(text, goodRead, RuntimeEnvironment.getApplication().resources)
        val span = spannable.getSpans(0, spannable.length, ForegroundColorSpan::class.java).single()
        assertEquals(0 to spannable.length, spannable.getSpanStart(span) to spannable.getSpanEnd(span))
        return spannable.toString() to span.foregroundColor
    }

    @Test
    fun readResultsShowTheTextEmptyOrNoReadInTheirColours() {
        // "\r\n" becomes "\n" while a lone "\r" stays; a good read is shown in black.
        assertEquals("A1\nB2\rC" to Color.BLACK, shown("A1\r\nB2\rC", true))
        // Whitespace-only and null text both show "<Empty>" in dark grey, while a failed read
        // shows "<No Read>" in red whatever its text.
        assertEquals("<Empty>" to Color.DKGRAY, shown(" ", true))
        assertEquals("<Empty>" to Color.DKGRAY, shown(null, true))
        assertEquals("<No Read>" to Color.RED, shown("A1", false))
    }

    @Test
    fun mxDeviceTypesAreThoseStartingWithMxAndTwoOthers() {
        // Expected: the "MX" prefix is case-sensitive, and DM9050 and DM8700DX also count. DM8700
        // without DX, the empty string and null do not.
        val types = listOf("MX-1502", "DM9050", "DM8700DX", "mx-1502", "DM8700", "", null)
        assertEquals(listOf(true, true, true, false, false, false, false), types.map { CMBTKCommonUtils.isDeviceTypeMX(it) })
    }

    @Test
    @Config(qualifiers = "tvdpi")
    fun densityConversionsTruncate() {
        assertEquals(39, CMBTKCommonUtils.dpToPx(30))
        assertEquals(39, CMBTKCommonUtils.pxFromDp(30))
    }

    @Test
    fun appHelpersActOnTheHostActivity() {
        val activity = startExample()
        assertEquals("Reader Toolkit Example", CMBTKCommonUtils.getAppName(activity))

        // Expected to start an ACTION_VIEW intent for the Play Store details page of the given
        // package. The call with a null activity below must not throw.
        CMBTKCommonUtils.updateAPP(activity, "com.example.app")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.app"), started.data)
        CMBTKCommonUtils.updateAPP(null, "com.example.app")

        val input = EditText(activity)
        activity.setContentView(input)
        val keyboard = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        keyboard.showSoftInput(input, 0)
        assertTrue(shadowOf(keyboard).isSoftInputVisible)
        // A null view must be accepted without effect; only the call with the focused EditText is
        // expected to hide the shown keyboard.
        CMBTKCommonUtils.hideKeyboard(null)
        CMBTKCommonUtils.hideKeyboard(input)
        assertFalse(shadowOf(keyboard).isSoftInputVisible)
    }

    @Test
    fun allDialogFragmentsAreDismissedNestedOnesToo() {
        val activity = startExample()
        val manager = activity.supportFragmentManager
        // One dialog goes on the activity's manager and one on a child fragment's manager, so the
        // dismissal has to reach child managers as well.
        AppCompatDialogFragment().show(manager, "top")
        val host = Fragment()
        manager.beginTransaction().add(host, "host").commitNow()
        AppCompatDialogFragment().show(host.childFragmentManager, "nested")
        // show() commits its transaction asynchronously, so idle() is called before dismissing and
        // again before the lookups.
        idle()

        CMBTKCommonUtils.dismissAllDialogFragments(manager)
        idle()
        assertNull(manager.findFragmentByTag("top"))
        assertNull(host.childFragmentManager.findFragmentByTag("nested"))
    }
}
