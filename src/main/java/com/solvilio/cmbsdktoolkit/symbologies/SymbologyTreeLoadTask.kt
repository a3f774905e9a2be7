/*
 * Fills a parsed symbology tree with live values from the device and hands the tree to a listener
 * on the main thread. Categories are processed one after another. Each category's symbologies are
 * read and their subsetting visibility is set. Symbologies left without a payload are then removed
 * in place. A disconnect ends work on the current category only, and the last such exception is
 * reported.
 */
package com.solvilio.cmbsdktoolkit.symbologies

import android.os.Handler
import android.os.Looper
import com.solvilio.cmbsdktoolkit.dmcc.DmccExecutor
import com.solvilio.cmbsdktoolkit.exceptions.DataManDisconnectedException
import com.solvilio.cmbsdktoolkit.symbologies.model.SymbologyCategory
import java.lang.ref.WeakReference

internal class SymbologyTreeLoadTask(private val executor: DmccExecutor,
                                     private val symbologyTree: MutableList<SymbologyCategory>,
                                     listener: SymbologySettingsManager.SymbologySettingsListener) : Runnable {

    private val listenerRef = WeakReference(listener)

    override fun run() {

        var exception: Exception? = null

        for (category in symbologyTree) {
            // The try sits inside the category loop, so a disconnect skips the rest of one
            // category but the loop still moves on to the next.
            try {
                for (setting in category.symbologies) {
                    setting.command.payload = executor.executeGet(setting.command)
                    DynamicSettingsBaseManager.setSubsettingsVisibility(executor, setting)
                }
            } catch (e: DataManDisconnectedException) {
                // Later disconnects overwrite earlier ones; only the last is passed to the
                // listener.
                exception = e
            }

            (category.symbologies as MutableList).retainAll { ItemPayloadFilter.hasPayload(it) }
        }

        // The same, now pruned tree instance is delivered, so the listener sees the in-place
        // removals.
        Handler(Looper.getMainLooper()).post { listenerRef.get()?.onSymbologySettingTreeLoaded(symbologyTree, exception) }

    }
}
