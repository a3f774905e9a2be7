package com.solvilio.cmbsdktoolkit.symbologies

import com.solvilio.cmbsdk.DataManSystem
import com.solvilio.cmbsdktoolkit.dmcc.DmccPayload
import com.solvilio.cmbsdktoolkit.symbologies.model.DynamicSetting

class DynamicSettingsManager (dataManSystem: DataManSystem): DynamicSettingsBaseManager(dataManSystem) {

    /**
     * Callbacks for both the loading and updating of the sub-settings.
     */
    interface SettingsListener {
        /**
         * Called after the sub-settings have been loaded from the reader
         *
         * @param error Occurred error (if any), null if successful
         */
        fun onSettingsValuesLoaded(error: Exception?)

        /**
         * Called after a setting has been updated
         *
         * @param position The position the setting to be updated in the adapter's data array
         * @param error Occurred error (if any), null if successful
         */
        fun onSettingChanged(position: Int, error: Exception?)
    }

    /**
     * Loads the values of the sub-settings specified in the passed list.
     *
     * @param settings List of [DynamicSetting] sub-settings passed by the parent setting
     * @param listener The settings' listener for the callback
     * */
    fun loadSettingsValues(settings: MutableList<DynamicSetting>, listener: SettingsListener) {
        // Queued on executorService instead of running on the caller's thread; the result arrives
        // only through listener.onSettingsValuesLoaded.
        executorService.execute(SettingsValuesLoadTask(dmccExecutor, settings, listener))
    }

    /**
     * Updates the specified sub-setting with the DmccPayload's value
     *
     * @param setting The setting to be updated
     * @param position The setting's position in the adapter's data array
     * @param newPayload Payload containing the updated value
     * @param listener The settings' listener for the callback
     */
    fun updateSetting(setting: DynamicSetting.Item, position: Int, newPayload: DmccPayload, listener: SettingsListener) {
        // The manager does not use position; it is passed through to onSettingChanged so the
        // caller can refresh that row.
        executorService.execute(SettingUpdateTask(dmccExecutor, setting, position, newPayload, listener))
    }
}
