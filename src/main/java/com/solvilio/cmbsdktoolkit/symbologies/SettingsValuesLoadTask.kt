/*
 * Fetches the current value of every item in a setting list from the device and reports completion
 * to a settings listener on the main thread. Each item's payload is read, range limits are
 * applied, and subsetting visibility is updated, in that order. The shared list is then pruned in
 * place so only headers and items that received a payload remain. A disconnect during loading is
 * passed to the listener rather than thrown.
 */
package com.solvilio.cmbsdktoolkit.symbologies

import android.os.Handler
import android.os.Looper
import com.solvilio.cmbsdktoolkit.deviceproperties.DeviceType
import com.solvilio.cmbsdktoolkit.dmcc.DmccExecutor
import com.solvilio.cmbsdktoolkit.dmcc.model.DmCommand
import com.solvilio.cmbsdktoolkit.dmcc.model.DmccType
import com.solvilio.cmbsdktoolkit.exceptions.DataManDisconnectedException
import com.solvilio.cmbsdktoolkit.symbologies.model.DynamicSetting
import java.lang.ref.WeakReference

/**
 * Task for loading values of DynamicSettings.
 */
internal class SettingsValuesLoadTask(private val executor: DmccExecutor,
                                      private val settings: MutableList<DynamicSetting>,
                                      listener: DynamicSettingsManager.SettingsListener) : Runnable {

    private val listenerRef = WeakReference(listener)

    override fun run() {

        var exception: Exception? = null

        try {
            for (setting in settings) {
                if (setting is DynamicSetting.Item) {
                    // The fetched payload is stored on the item's own command, so the caller's
                    // setting objects are mutated directly.
                    setting.command.payload = executor.executeGet(setting.command)
                    // Must follow the get, because applyRangeLimits does nothing while the payload
                    // is still null.
                    applyRangeLimits(setting.command, setting.device)
                    DynamicSettingsBaseManager.setSubsettingsVisibility(executor, setting)
                }
            }
        } catch (e: DataManDisconnectedException) {
            // A disconnect stops the loop, so items after the failing one keep their earlier
            // payload and may be removed by the filter below.
            exception = e
        }

        // Runs even after a disconnect. For example [Header, Item(payload null), Item(payload p)]
        // becomes [Header, Item(payload p)].
        settings.retainAll { SettingKeepFilter.isKept(it) }

        Handler(Looper.getMainLooper()).post { listenerRef.get()?.onSettingsValuesLoaded(exception) }

    }

    // Applies min/max range limits to command's payload.
    private fun applyRangeLimits(command: DmCommand, device: DeviceType) {
        // Limits are fetched only for Camera or Universal devices and for Range or Numeric
        // commands that already have a payload.
        if (command.payload != null &&
                (device == DeviceType.Camera || device == DeviceType.Universal) &&
                (command.commandType == DmccType.Range || command.commandType == DmccType.Numeric)) {
            executor.setCommandMinMaxRangeValues(command)
        }
    }

}
