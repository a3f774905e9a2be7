/*
 * Checks the toolbar handling shared by BaseFragment and BasePreferenceFragment. A child screen
 * sets the title and up arrow, and popping it restores the parent's toolbar. AppScreen and
 * AppPreferences are minimal screens built on the two bases. Each test shows an AppScreen in the
 * example activity, drives child screens through its container, and reads the action bar after
 * each step.
 */
package com.solvilio.cmbsdktoolkit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.ActionBar
import androidx.fragment.app.Fragment
import com.solvilio.cmbsdktoolkit.example.RecordingExampleActivity
import com.solvilio.cmbsdktoolkit.example.idle
import com.solvilio.cmbsdktoolkit.example.startExample
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An app's own screen on BaseFragment, holding a container for its child screens. */
class AppScreen : BaseFragment<Any>() {
    /**
     * Exposes the base class's parent, so the tests can see what a screen reports to: the activity
     * for a top screen, the parent fragment for a child.
     */
    val listener get() = parent

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = CONTAINER }

    companion object {
        /**
         * View id of the FrameLayout that child screens are placed in.
         */
        const val CONTAINER = 0x7f990001
    }
}

/** An app's own preference screen on BasePreferenceFragment. */
class AppPreferences : BasePreferenceFragment<Any>() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {}
}

@RunWith(RobolectricTestRunner::class)
class BaseScreensTest {

    private lateinit var activity: RecordingExampleActivity

    /**
     * Replaces the pairing screen at once with commitNow and gives it the title App without the up
     * arrow. Every later check returns to this state.
     */
    private fun showScreen(): AppScreen {
        activity = startExample()
        val screen = AppScreen()
        activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, screen).commitNow()
        screen.setToolbarConfiguration(false, "App")
        return screen
    }

    /**
     * Reads the action bar as a pair: the title, and whether the up-arrow display flag is set.
     */
    private fun toolbar() = activity.supportActionBar!!.let {
        it.title.toString() to (it.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
    }

    /**
     * Presses Back through the dispatcher, then runs the main looper so the pop completes before
     * the checks.
     */
    private fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    @Test
    fun aBackStackedChildKeepsTheToolbarUntilABackPressPopsIt() {
        val screen = showScreen()
        assertSame(activity, screen.listener)
        val child = AppScreen()
        screen.addChildFragment(AppScreen.CONTAINER, child, "child")
        idle()
        assertSame(screen, child.listener)
        child.setToolbarConfiguration(true, "Child")
        assertEquals("Child" to true, toolbar())
        assertEquals("Child", activity.title)

        // Popping the back-stacked child brings back the parent's title and removes the up arrow.
        back()
        assertNull(screen.childFragmentManager.findFragmentByTag("child"))
        assertEquals("App" to false, toolbar())

        val replacement = AppScreen()
        screen.replaceChildFragment(AppScreen.CONTAINER, replacement, "other", addToBackStack = false)
        idle()
        replacement.setToolbarConfiguration(true, "Other")
        // Replacing a child that is not on the back stack does not restore the parent's toolbar:
        // the action bar keeps Other from the removed screen.
        screen.replaceChildFragment(AppScreen.CONTAINER, AppScreen(), "last", addToBackStack = false)
        idle()
        assertEquals(0, screen.childFragmentManager.backStackEntryCount)
        assertEquals("Other" to true, toolbar())
    }

    @Test
    fun preferenceScreensRestoreTheToolbarBackStackedOrNot() {
        val screen = showScreen()
        val preferences = AppPreferences()
        screen.addChildFragment(AppScreen.CONTAINER, preferences, "preferences")
        idle()
        // A preference child that is on the back stack restores App without the up arrow when Back
        // pops it.
        preferences.setToolbarConfiguration(true, "Preferences")
        back()
        assertNull(screen.childFragmentManager.findFragmentByTag("preferences"))
        assertEquals("App" to false, toolbar())

        val unstacked = AppPreferences()
        screen.replaceChildFragment(AppScreen.CONTAINER, unstacked, "unstacked", addToBackStack = false)
        idle()
        unstacked.setToolbarConfiguration(true, "Unstacked")
        // Unlike AppScreen, the preference base restores the parent's toolbar even when it leaves
        // without the back stack.
        screen.replaceChildFragment(AppScreen.CONTAINER, Fragment(), null, addToBackStack = false)
        idle()
        assertEquals("App" to false, toolbar())
    }
}
