/*
 * Runs one symbology toggle update on a worker thread and reports the result to a
 * SymbologySettingsListener on the main thread. SymbologySettingsManager.updateSymbologySetting
 * creates this task and hands it to its executor service. The inherited DynamicSettingBaseSetter
 * run does the work, and any exception it throws becomes the callback's error argument.
 */
package com.solvilio.cmbsdktoolkit.symbologies

import android.os.Handler
import android.os.Looper
import com.solvilio.cmbsdktoolkit.dmcc.DmccExecutor
import com.solvilio.cmbsdktoolkit.dmcc.DmccPayload
import com.solvilio.cmbsdktoolkit.symbologies.model.DynamicSetting
import java.lang.ref.WeakReference

/**
 * Task for updating DynamicSetting in Symbologies Manager.
 */
internal class SymbologySettingUpdateTask(executor: DmccExecutor,
                                          symbology: DynamicSetting.Item,
                                          private val position: Int,
                                          newPayload: DmccPayload,
                                          listener: SymbologySettingsManager.SymbologySettingsListener) : DynamicSettingBaseSetter(executor, symbology, newPayload) {

    /**
     * A weak reference lets the listener be collected while the task is queued; the callback is
     * then skipped.
     */
    private val listenerRef = WeakReference(listener)

    override fun run() {
        var error: Exception? = null
        try {
            super.run()
        } catch (e: Exception) {
            // Any exception is captured so the listener always learns the outcome for this
            // position.
            error = e
        }
        // Posting to the main looper moves the callback off the executor thread.
        Handler(Looper.getMainLooper()).post {
            listenerRef.get()?.onSymbologySettingsChanged(position, error)
        }
    }
}
