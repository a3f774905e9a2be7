/*
 * Builds the symbology settings tree from a bundled JSON resource and starts background tasks that
 * read or change symbology values on a DataMan device. A Moshi instance with command and category
 * adapters parses the raw JSON into a list of categories on the calling thread. The parsed tree is
 * then passed to a SymbologyTreeLoadTask on the inherited executor service to fetch current
 * values. Toggle changes go through SymbologySettingUpdateTask. All results arrive through
 * SymbologySettingsListener.
 */
package com.solvilio.cmbsdktoolkit.symbologies

import android.content.res.Resources
import com.solvilio.cmbsdk.DataManSystem
import com.solvilio.cmbsdktoolkit.R
import com.solvilio.cmbsdktoolkit.dmcc.model.DmCommandAdapter
import com.solvilio.cmbsdktoolkit.dmcc.model.TogglePayload
import com.solvilio.cmbsdktoolkit.symbologies.model.DynamicSetting
import com.solvilio.cmbsdktoolkit.symbologies.model.SymbologyCategory
import com.solvilio.cmbsdktoolkit.symbologies.model.SymbologyCategoryAdapter
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.BufferedReader
import java.io.InputStreamReader

class SymbologySettingsManager(dataManSystem: DataManSystem) : DynamicSettingsBaseManager(dataManSystem) {

    private val categoryListAdapter: JsonAdapter<Any>
    private val moshi: Moshi

    init {
        // The category adapter receives the device class, so parsing can depend on the connected
        // device.
        moshi = Moshi.Builder()
                .add(DmCommandAdapter())
                .add(SymbologyCategoryAdapter(dataManSystem.deviceClass))
                .build()
        // Declared as JsonAdapter<Any> over a List<SymbologyCategory> type, which is why callers
        // must cast the parsed result.
        categoryListAdapter = moshi.adapter<Any>(Types.newParameterizedType(MutableList::class.java,
                SymbologyCategory::class.java))
    }

    private fun readSymbologyTreeJson(resources: Resources): String {
        val stringBuilder = StringBuilder()

        // Lines are joined without newline characters; JSON between tokens does not need them. use
        // closes the reader even if reading fails.
        BufferedReader(InputStreamReader(resources.openRawResource(R.raw.symbology_settings_tree))).use { bufferedReader ->
            var text = bufferedReader.readLine()
            while (text != null) {
                stringBuilder.append(text)
                text = bufferedReader.readLine()
            }
        }
        return stringBuilder.toString()
    }

    fun loadSymbologySettingsTree(listener: SymbologySettingsListener, resources: Resources) {
        // Reading and parsing run on the calling thread; only the value fetching is moved to the
        // executor.
        val treeJson = readSymbologyTreeJson(resources)

        // The !! throws if the resource parses to JSON null, so a malformed or null tree fails
        // here before any task is queued.
        val symbologyTree = categoryListAdapter.fromJson(treeJson)!! as MutableList<SymbologyCategory>

        executorService.execute(SymbologyTreeLoadTask(dmccExecutor, symbologyTree, listener))
    }

    fun updateSymbologySetting(symbologySetting: DynamicSetting.Item, position: Int, newPayload: TogglePayload, listener: SymbologySettingsListener) {
        // Updates are queued on the shared executor service; the position is returned unchanged in
        // onSymbologySettingsChanged.
        executorService.execute(SymbologySettingUpdateTask(dmccExecutor, symbologySetting, position, newPayload, listener))
    }


    interface SymbologySettingsListener {

        fun onSymbologySettingsChanged(position: Int, error: Exception?)

        fun onSymbologySettingTreeLoaded(symbologyTree: List<SymbologyCategory>, error: Exception?)

    }
}
