/*
 * Base for managers of scanner settings. Each manager holds a DMCC executor for one DataMan system
 * and a single-thread executor service, so submitted work runs one task at a time, in order. The
 * companion decides whether an enabled toggle setting should reveal its subsettings. It checks
 * options, then code sizes, then subtypes, and stops at the first group that has an item which is
 * editable or has its own subsettings and whose get query returns non-null.
 */
package com.solvilio.cmbsdktoolkit.symbologies

import com.solvilio.cmbsdk.DataManSystem
import com.solvilio.cmbsdktoolkit.dmcc.DmccExecutor
import com.solvilio.cmbsdktoolkit.dmcc.model.TogglePayload
import com.solvilio.cmbsdktoolkit.symbologies.model.DynamicSetting
import com.solvilio.cmbsdktoolkit.symbologies.model.DynamicSubsettings
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

abstract class DynamicSettingsBaseManager(val dataManSystem: DataManSystem) {

    protected val dmccExecutor = DmccExecutor(dataManSystem)
    protected val executorService: ExecutorService = Executors.newSingleThreadExecutor()

    companion object {
        private fun anyItemAvailable(executor: DmccExecutor, dynamicSettings: List<DynamicSetting.Item>): Boolean {
            dynamicSettings.forEach { item ->
                if ((!item.command.readOnly || item.subSettings?.let{ !it.options.isNullOrEmpty() || !it.codeSize.isNullOrEmpty() || !it.subtypes.isNullOrEmpty() } == true)
                        && executor.executeGet(item.command) != null)
                    return true
            }
            return false
        }

        fun setSubsettingsVisibility(executor: DmccExecutor, setting: DynamicSetting.Item) {
            val payload = setting.command.payload

            // The answer is computed only once: a non-null showSubsettings is kept, so enabling
            // the setting again reuses the earlier answer.
            if (payload is TogglePayload && payload.isEnabled && setting.subSettings != null && setting.showSubsettings == null) {
                setting.showSubsettings = hasSubsettingsAvailable(executor, setting.subSettings!!)
            }
        }

        fun hasSubsettingsAvailable(executor: DmccExecutor, subsettings: DynamicSubsettings): Boolean {
            var available: Boolean = false

            subsettings.options?.let {
                available = anyItemAvailable(executor, it)
            }

            subsettings.codeSize?.let {
                if (!available)
                    available = anyItemAvailable(executor, it)
            }

            subsettings.subtypes?.let {
                if (!available)
                    available = anyItemAvailable(executor, it)
            }

            return available
        }
    }
}
