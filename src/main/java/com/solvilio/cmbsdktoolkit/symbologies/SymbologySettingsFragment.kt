package com.solvilio.cmbsdktoolkit.symbologies

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.solvilio.cmbsdk.DataManSystem
import com.solvilio.cmbsdk.readerdevice.ReaderDevice
import com.solvilio.cmbsdktoolkit.R
import com.solvilio.cmbsdktoolkit.dmcc.model.TogglePayload
import com.solvilio.cmbsdktoolkit.exceptions.DataManDisconnectedException
import com.solvilio.cmbsdktoolkit.symbologies.adapter.SymbologiesAdapter
import com.solvilio.cmbsdktoolkit.symbologies.model.DynamicSetting
import com.solvilio.cmbsdktoolkit.symbologies.model.SymbologyCategory

class SymbologySettingsFragment :
    DynamicSettingsBaseFragment<SymbologySettingsFragment.SymbologySettingsFragmentListener>(),
    SymbologySettingsManager.SymbologySettingsListener,
    SymbologiesAdapter.SymbologiesAdapterListener {

    /**
     * Set only by newInstance; a fragment the system recreates has none and leaves in
     * onViewCreated.
     */
    private lateinit var symbologySettingsManager: SymbologySettingsManager

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Recreated by the system (rotation, process restore) without its reader, it goes back
        // as it does when the reader disconnects. Posted, because nothing can be popped while the
        // system restores fragments.
        if (!::symbologySettingsManager.isInitialized) {
            view.post { activity?.onBackPressed() }
            return
        }

        // Item updates never change the list's size, so RecyclerView can skip relayout of itself
        // when rows change.
        recyclerView.setHasFixedSize(true)
        // Resources is passed in while the fragment is attached; the tree arrives in
        // onSymbologySettingTreeLoaded.
        symbologySettingsManager.loadSymbologySettingsTree(this, resources)
    }

    /**
     * [SymbologySettingsManager.SymbologySettingsListener.onSymbologySettingTreeLoaded]
     *
     * Called after the symbology settings tree has been created and initialized from the reader
     * (see the manager class)
     */
    override fun onSymbologySettingTreeLoaded(symbologyTree: List<SymbologyCategory>, error: Exception?) {
        error?.message?.let { showToast(it, Toast.LENGTH_LONG) }

        if (error is DataManDisconnectedException){
            // The activity handles the back press directly; this fragment does not pop itself
            // first.
            activity?.onBackPressed()
        } else {
            // Set the symbology tree's top level category titles as headers in the displayed symbologies list
            val adapterData = arrayListOf<DynamicSetting>()
            for (category in symbologyTree) {
                // Empty categories are left out so no header appears without rows under it.
                if (category.symbologies.isNotEmpty()) {
                    adapterData.add(DynamicSetting.Header(category.name))
                    adapterData.addAll(category.symbologies)
                }
            }

            // Positions reported by SymbologiesAdapter index into adapterData, headers included.
            recyclerView.adapter = SymbologiesAdapter(adapterData, this)
            progressBar.visibility = View.GONE
        }
    }

    /**
     * [SymbologySettingsManager.SymbologySettingsListener.onSymbologySettingsChanged]
     *
     * Called after a symbology setting has been updated
     *
     * @param position The setting's position in the adapter's data list
     * @param error Occurred error (if any), null if successful
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun onSymbologySettingsChanged(position: Int, error: Exception?) {
        error?.message?.let { showToast(it, Toast.LENGTH_LONG) }

        if (error is DataManDisconnectedException){
            activity?.onBackPressed()
        } else {
            (recyclerView.adapter as? SymbologiesAdapter)?.notifyItemChanged(position)
        }
    }

    override fun switchSymbologyCheckChanged(symbology: DynamicSetting.Item, position: Int, isChecked: Boolean) {
        // The switch state becomes a TogglePayload; position is handed back in
        // onSymbologySettingsChanged.
        symbologySettingsManager.updateSymbologySetting(symbology, position, TogglePayload(isChecked), this)
    }

    override fun symbologySubsettingsPressed(symbology: DynamicSetting.Item) {
        // Opens the symbology's sub-settings over the same DataManSystem this screen uses.
        addChildFragment(
            R.id.symbologiesSettingsParent,
            DynamicSettingsFragment.newInstance(symbology, symbologySettingsManager.dataManSystem),
            DynamicSettingsFragment.TAG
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
        // Reading resources is valid here because the fragment is attached after super.onAttach.
        setToolbarConfiguration(true, resources.getString(R.string.cmbtk_settings_symbology))
    }

    interface SymbologySettingsFragmentListener

    companion object {

        // The class name is used as the fragment tag
        @JvmField
        val TAG = SymbologySettingsFragment::class.java.canonicalName ?: SymbologySettingsFragment::class.java.simpleName

        /**
         * Use this factory method to get an instance of this fragment
         *
         * @param readerDevice The connected reader device
         * @return fragment object
         */
        @JvmStatic
        fun newInstance(readerDevice: ReaderDevice): SymbologySettingsFragment =
            newInstance(readerDevice.dataManSystem)

        /**
         * Use this factory method to get an instance of this fragment
         *
         * @param dataManSystem DataManSystem instance providing access to the connected reader
         * @return fragment object
         */
        @JvmStatic
        fun newInstance(dataManSystem: DataManSystem): SymbologySettingsFragment  =
            SymbologySettingsFragment().also {
                it.symbologySettingsManager = SymbologySettingsManager(dataManSystem)
            }
    }
}
