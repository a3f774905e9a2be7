package com.solvilio.cmbsdktoolkit

import android.app.ActionBar
import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import androidx.activity.OnBackPressedCallback
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

/**
 * L is the listener type; parent is the parent fragment when nested, otherwise the attaching
 * context.
 */
abstract class BaseFragment<L> : Fragment() {
    /**
     * Reference to the listener of the fragment. It is the parent fragment, or the context when there is none.
     */
    protected var parent: L? = null

    /**
     * Last title of the toolbar. Used to restore last state.
     */
    private var savedTitle: String? = null

    /**
     * Last configuration of the toolbar home button. Used to restore last state.
     */
    private var savedHomeAsUp: Boolean? = null

    /**
     * Back button pressed callback.
     */
    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() = onBackPressed()
    }

    /**
     * Added to back stack.
     */
    internal var isBaseFragmentAddedToBackStack: Boolean? = null

    /**
     * Starts a transaction for child fragment.
     */
    private fun beginChildTransaction(
        fragment: Fragment,
        tag: String?,
        addToBackStack: Boolean
    ): FragmentTransaction {
        val ft = childFragmentManager.beginTransaction()
        // The tag doubles as the back stack entry name and may be null.
        if (addToBackStack)
            ft.addToBackStack(tag)
        // The flag is set before commit, so the child already has it when its onAttach reads it.
        // Fragments of other types get no flag.
        when (fragment) {
            is BaseFragment<*> -> fragment.isBaseFragmentAddedToBackStack = addToBackStack
            is BasePreferenceFragment<*> -> fragment.isBaseFragmentAddedToBackStack = addToBackStack
        }
        return ft
    }

    /**
     * Saves the current state of the toolbar.
     */
    private fun saveToolbarState() {
        // If the activity has no action bar then its toolbar state is not saved.
        val actionBar = activity?.actionBar
        // The platform action bar wins; the support action bar is read only when there is none.
        // With neither, savedHomeAsUp stays null and restore does nothing.
        if (actionBar != null) {
            // The mask keeps only the home-as-up bit, so this is true only when that bit is set in
            // displayOptions.
            savedHomeAsUp =
                actionBar.displayOptions.and(ActionBar.DISPLAY_HOME_AS_UP) == ActionBar.DISPLAY_HOME_AS_UP
            savedTitle = actionBar.title.toString()
        } else {
            val appCompatActionBar = (activity as? AppCompatActivity)?.supportActionBar
            if (appCompatActionBar != null) {
                savedHomeAsUp =
                    appCompatActionBar.displayOptions.and(androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP) == androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP
                savedTitle = "${appCompatActionBar.title}"
            }
        }
    }

    /**
     * Restores the previous state of the toolbar.
     */
    private fun restoreToolbarState() {
        // Runs only if saveToolbarState captured something.
        savedHomeAsUp?.also { setToolbarConfiguration(it, savedTitle) }
    }

    /**
     * Implementation of the behaviour when the user clicks on the physical back button.
     */
    open fun onBackPressed() {
        // Pops synchronously from the manager that holds this fragment's back stack entry.
        parentFragmentManager.popBackStackImmediate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Starts from an empty menu, dropping items added by the activity or other fragments.
        menu.clear()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        parent = if (parentFragment != null)
            parentFragment as? L
        else
            (context as? L)
        // Only back-stacked fragments save the toolbar and take over back presses. The toolbar is
        // saved here, before this fragment changes it.
        if (isBaseFragmentAddedToBackStack == true) {
            // Listens to the back navigation.
            saveToolbarState()
            // The callback is tied to this fragment's lifecycle and only acts while the fragment
            // is at least started.
            requireActivity().onBackPressedDispatcher.addCallback(this, backPressedCallback)
        }
    }

    override fun onDetach() {
        parent = null
        // Removal comes before restoring, so the toolbar is reset only after back handling has
        // stopped.
        backPressedCallback.remove()
        restoreToolbarState()
        super.onDetach()
    }

    /**
     * Adds a fragment to the fragment manager. Overloadable convenience method.
     */
    open fun addChildFragment(
        @IdRes containerId: Int,
        fragment: Fragment,
        tag: String?,
        addToBackStack: Boolean = true
    ) {
        val ft = beginChildTransaction(fragment, tag, addToBackStack)
        ft.add(containerId, fragment, tag)
        // commit is asynchronous, so the child attaches later.
        ft.commit()
    }

    /**
     * Replaces a fragment by another within the fragment manager. Overloadable convenience method.
     */
    open fun replaceChildFragment(
        @IdRes containerId: Int,
        fragment: Fragment,
        tag: String?,
        addToBackStack: Boolean = true
    ) {
        val ft = beginChildTransaction(fragment, tag, addToBackStack)
        ft.replace(containerId, fragment, tag)
        ft.commit()
    }

    /**
     * Configures the toolbar:
     * <ul>
     * <li>isHomeAsUp==true -> Display the back (up) button (carat).</li>
     * <li>isHomeAsUp==false -> Hide the back (up) button.</li>
     * </ul>
     * A non-null title replaces the toolbar and activity title.
     */
    open fun setToolbarConfiguration(isHomeAsUp: Boolean, title: String?) {
        val actionBar = activity?.actionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isHomeAsUp)
            actionBar.setHomeButtonEnabled(isHomeAsUp)
            if (title != null)
                actionBar.title = title
        } else {
            val appCompatActionBar = (activity as? AppCompatActivity)?.supportActionBar
            if (appCompatActionBar != null) {
                appCompatActionBar.setDisplayHomeAsUpEnabled(isHomeAsUp)
                appCompatActionBar.setHomeButtonEnabled(isHomeAsUp)
                if (title != null)
                    appCompatActionBar.title = title
            }
        }
        // The activity title is set even when there is no action bar.
        activity?.also { activity ->
            if (title != null)
                activity.title = title
        }
    }
}
