package com.solvilio.cmbsdktoolkit.symbologies

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.solvilio.cmbsdk.DataManSystem
import com.solvilio.cmbsdktoolkit.R
import com.solvilio.cmbsdktoolkit.dmcc.DmccPayload
import com.solvilio.cmbsdktoolkit.dmcc.model.NumericPayload
import com.solvilio.cmbsdktoolkit.exceptions.DataManDisconnectedException
import com.solvilio.cmbsdktoolkit.symbologies.adapter.DynamicSettingsAdapter
import com.solvilio.cmbsdktoolkit.symbologies.model.DynamicSetting

class DynamicSettingsFragment : DynamicSettingsBaseFragment<DynamicSettingsFragment.DynamicSettingsFragmentListener>(),
    DynamicSettingsManager.SettingsListener,
    DynamicSettingsAdapter.DynamicSettingsAdapterListener {

    /**
     * Set only by newInstance; onAttach reads it before any view exists. A fragment the system
     * recreates has none, so it loads nothing and leaves with the settings screen above it.
     */
    private lateinit var settingToEdit: DynamicSetting.Item
    private lateinit var dynamicSettingsManager: DynamicSettingsManager
    private lateinit var dynamicSettingsRecyclerViewAdapter: DynamicSettingsAdapter
    private lateinit var dynamicSettingsRecyclerViewAdapterData: MutableList<DynamicSetting>


    /**
     * Populates the settings adapter's data. The order of the
     * settings displayed is always: Options, Code size, Enabled sub-codes.
     */
    private fun populateSettingsList() {
        // A fresh list on every call, so repeated calls never append duplicate headers; the
        // adapter is later built on this same list.
        dynamicSettingsRecyclerViewAdapterData = ArrayList()

        // "== true" skips the section when subSettings or the list is null, and a header is added
        // only when rows follow it.
        if (settingToEdit.subSettings?.options?.isNotEmpty() == true) {
            dynamicSettingsRecyclerViewAdapterData.add(DynamicSetting.Header("OPTIONS"))
            dynamicSettingsRecyclerViewAdapterData.addAll(settingToEdit.subSettings?.options?: mutableListOf())
        }

        if (settingToEdit.subSettings?.codeSize?.isNotEmpty() == true) {
            dynamicSettingsRecyclerViewAdapterData.add(DynamicSetting.Header("CODE SIZE"))
            dynamicSettingsRecyclerViewAdapterData.addAll(settingToEdit.subSettings?.codeSize?: mutableListOf())
        }

        if (settingToEdit.subSettings?.subtypes?.isNotEmpty() == true) {
            dynamicSettingsRecyclerViewAdapterData.add(DynamicSetting.Header("ENABLED CODES"))
            // toMutableList copies subtypes, so the adapter list and subSettings do not share that
            // list object.
            dynamicSettingsRecyclerViewAdapterData.addAll(settingToEdit.subSettings?.subtypes?.toMutableList()?: mutableListOf())
        }

        // Load the values for the added sub-settings from the reader
        dynamicSettingsManager.loadSettingsValues(dynamicSettingsRecyclerViewAdapterData, this)
    }

    /**
     * Pop this fragment from the back stack and forward a back press to the activity.
     */
    private fun navigateBack() {
        // Captured before popping, because after the pop this fragment may be detached and
        // activity would then return null.
        val hostActivity = activity
        // popBackStackImmediate throws IllegalStateException when it cannot run now (for example
        // after state is saved); it is ignored so the activity back press below still happens.
        try { parentFragmentManager.popBackStackImmediate() } catch (ignored: IllegalStateException) { }
        hostActivity?.onBackPressed()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!::settingToEdit.isInitialized) return

        // Disable item change animations
        recyclerView.itemAnimator = null

        populateSettingsList()
    }

    /**
     * [SettingsListener.onSettingsValuesLoaded]
     *
     * Called after the sub-settings have been loaded from the reader
     */
    override fun onSettingsValuesLoaded(error: Exception?) {
        error?.message?.let { showToast(it, Toast.LENGTH_LONG) }

        // A disconnect leaves the screen; any other error still shows the list with whatever
        // values were loaded.
        if (error is DataManDisconnectedException){
            navigateBack()
        } else {
            // The adapter exists only after this point, and never on the disconnect path.
            dynamicSettingsRecyclerViewAdapter = DynamicSettingsAdapter(dynamicSettingsRecyclerViewAdapterData, this)
            recyclerView.adapter = dynamicSettingsRecyclerViewAdapter

            progressBar.visibility = View.GONE
        }
    }

    /**
     * [SettingsListener.onSettingChanged]
     *
     * Called after a setting has been updated
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun onSettingChanged(position: Int, error: Exception?) {
        error?.message?.let { showToast(it, Toast.LENGTH_LONG) }

        if (error is DataManDisconnectedException){
            navigateBack()
        } else {
            // Relies on the adapter created in onSettingsValuesLoaded; position indexes
            // dynamicSettingsRecyclerViewAdapterData.
            dynamicSettingsRecyclerViewAdapter.notifyItemChanged(position)
        }
    }

    override fun settingValueChanged(setting: DynamicSetting.Item, position: Int, newPayload: DmccPayload) {
        dynamicSettingsManager.updateSetting(setting, position, newPayload, this)
    }

    override fun enumSettingPressed(setting: DynamicSetting.Item, position: Int) {

        // Clear any previous listeners
        childFragmentManager.clearFragmentResultListener("requestEnumSelection")
        // The key must match the one the enum selector uses for its result. The earlier clear
        // keeps only this setting and position captured, and the clear inside makes the listener
        // fire once.
        childFragmentManager.setFragmentResultListener("requestEnumSelection", this) { requestKey, bundle ->
            // The enum selection fragment is communicating the selected enum value to this fragment:
            // get back the value it selected(a NumericPayload) and update the shown sub-setting
            childFragmentManager.clearFragmentResultListener(requestKey)
            dynamicSettingsManager.updateSetting(
                setting,
                position,
                NumericPayload(bundle.getInt("selectedEnum")),
                this
            )
        }

        // Show the enum selector sub-fragment
        addChildFragment(
            R.id.symbologiesSettingsParent,
            DynamicSettingEnumSelectorFragment.newInstance(setting),
            DynamicSettingEnumSelectorFragment.TAG
        )
    }

    override fun showSubsettingsPressed(forSetting: DynamicSetting.Item) {
        // Sub-settings nest another DynamicSettingsFragment with a new manager over the same
        // DataManSystem.
        addChildFragment(
            R.id.symbologiesSettingsParent,
            newInstance(forSetting, dynamicSettingsManager.dataManSystem),
            TAG
        )
    }

    override fun showErrorMessage(@StringRes title: Int, @StringRes message: Int) {
        context?.let {
            AlertDialog.Builder(it)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.cmbtk_dialog_ok, null)
                .show()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // settingToEdit is set by newInstance before the fragment is attached.
        if (::settingToEdit.isInitialized) setToolbarConfiguration(true, settingToEdit.name)
    }

    interface DynamicSettingsFragmentListener

    companion object {
        // The class name is used as the fragment tag
        @JvmField
        val TAG = DynamicSettingsFragment::class.java.canonicalName ?: DynamicSettingsFragment::class.java.simpleName

        /**
         * Use this factory method to get an instance of this fragment from the parent fragment
         *
         * @param dataManSystem DataManSystem instance providing access to the connected reader
         * @param settingToEdit The parent setting whose available options, code size and enabled sub-settings
         * should be handled
         *
         * @return fragment object to be added in the parent fragment
         */
        @JvmStatic
        fun newInstance(settingToEdit: DynamicSetting.Item, dataManSystem: DataManSystem) : DynamicSettingsFragment {
            return DynamicSettingsFragment().also {
                it.settingToEdit = settingToEdit
                it.dynamicSettingsManager = DynamicSettingsManager(dataManSystem)
            }
        }
    }
}
