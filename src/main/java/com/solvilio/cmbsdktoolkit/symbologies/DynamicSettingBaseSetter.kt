/*
 * Runnable that sends one setting's new payload to the device. Only when the set succeeds does it
 * store that payload locally, refresh subsetting visibility and save the configuration. Any error
 * from the set or the save is rethrown from run.
 */
package com.solvilio.cmbsdktoolkit.symbologies

import com.solvilio.cmbsdktoolkit.dmcc.DmccExecutor
import com.solvilio.cmbsdktoolkit.dmcc.DmccPayload
import com.solvilio.cmbsdktoolkit.symbologies.model.DynamicSetting

open class DynamicSettingBaseSetter (
    private val executor: DmccExecutor,
    private val setting: DynamicSetting.Item,
    private val newPayload: DmccPayload
) : Runnable {

    override fun run() {
        val setValueResult = executor.executeSet(setting.command, newPayload)

        if (setValueResult.isSuccess) {
            setting.command.payload = newPayload

            DynamicSettingsBaseManager.setSubsettingsVisibility(executor, setting)

            // A failed save is thrown like a failed set.
            executor.saveConfig().error?.let { throw it }
        } else {
            // A failed result that carries no error object ends quietly.
            setValueResult.error?.let { throw it }
        }
    }

}
