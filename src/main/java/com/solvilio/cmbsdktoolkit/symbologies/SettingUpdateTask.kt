/*
 * Runs a single setting update off the main thread and reports the result to a settings listener.
 * The work itself is done by the inherited DynamicSettingBaseSetter run with the item and new
 * payload given to the constructor. Any failure is captured rather than thrown. The outcome,
 * together with the item's list position, is then posted to the main thread.
 */
package com.solvilio.cmbsdktoolkit.symbologies

import android.os.Handler
import android.os.Looper
import com.solvilio.cmbsdktoolkit.dmcc.DmccExecutor
import com.solvilio.cmbsdktoolkit.dmcc.DmccPayload
import com.solvilio.cmbsdktoolkit.symbologies.model.DynamicSetting
import java.lang.ref.WeakReference

/**
 * Task for updating DynamicSetting.
 */
internal class SettingUpdateTask(executor: DmccExecutor,
                                 setting: DynamicSetting.Item,
                                 private val position: Int,
                                 newPayload: DmccPayload,
                                 listener: DynamicSettingsManager.SettingsListener) : DynamicSettingBaseSetter(executor, setting, newPayload) {

    /**
     * Held weakly so a pending task does not keep the listener alive; if it has been collected,
     * the result is silently dropped.
     */
    private val listenerRef = WeakReference(listener)

    override fun run() {
        var error: Exception? = null
        try {
            super.run()
        } catch (e: Exception) {
            error = e
        }
        // A Handler on the main looper makes onSettingChanged run on the main thread whichever
        // thread executed run().
        Handler(Looper.getMainLooper()).post {
            val listener = listenerRef.get()
            listener?.onSettingChanged(position, error)
        }

    }
}
