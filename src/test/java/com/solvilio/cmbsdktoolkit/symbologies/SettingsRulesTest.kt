/*
 * Tests the rules that decide which symbology settings appear, and what the loading and update
 * tasks do when the reader drops. The DataManSystem here answers while connected is true; setting
 * it to false makes every later command fail as disconnected. Values are seeded with raw SET
 * commands. Each task is run and then the main looper is idled, because the listener callbacks
 * only arrive after that.
 */
package com.solvilio.cmbsdktoolkit.symbologies

import com.solvilio.cmbsdk.DataManSystem
import com.solvilio.cmbsdk.enums.DataManDeviceClass
import com.solvilio.cmbsdktoolkit.deviceproperties.DeviceType
import com.solvilio.cmbsdktoolkit.dmcc.DmccExecutor
import com.solvilio.cmbsdktoolkit.dmcc.model.DmCommand
import com.solvilio.cmbsdktoolkit.dmcc.model.NumericDmcc
import com.solvilio.cmbsdktoolkit.dmcc.model.TogglePayload
import com.solvilio.cmbsdktoolkit.dmcc.model.ToggleDmcc
import com.solvilio.cmbsdktoolkit.example.idle
import com.solvilio.cmbsdktoolkit.exceptions.DataManDisconnectedException
import com.solvilio.cmbsdktoolkit.symbologies.model.DynamicSetting
import com.solvilio.cmbsdktoolkit.symbologies.model.DynamicSubsettings
import com.solvilio.cmbsdktoolkit.symbologies.model.SymbologyCategory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {

    /**
     * The lambda reads this on every command, so flipping it mid-test disconnects the reader for
     * all later calls.
     */
    private var connected = true
    private val reader = DataManSystem(DataManDeviceClass.BluetoothReader) { connected }
    private val executor = DmccExecutor(reader)

    /**
     * A raw SET that bypasses the executor, so seeding does not depend on the code under test.
     */
    private fun set(key: String, value: String) = reader.sendCommandSync("SET $key $value", null, 0, false)

    /**
     * The item's name is the command's toString, which is why the tree assertion below expects
     * names such as "ToggleDmcc(dmccString=A)".
     */
    private fun item(command: DmCommand, subSettings: DynamicSubsettings? = null, device: DeviceType = DeviceType.DataMan) =
        DynamicSetting.Item(command.toString(), command, subSettings, device)

    @Test
    fun subsettingsAreAvailableWhenAWritableOrNestedEntryAnswers() {
        set("READ-ONLY", "ON")
        set("ANSWERS", "ON")
        // Read-only entries do not count toward availability even when the reader answers them.
        val readOnlyItem = item(ToggleDmcc("READ-ONLY").apply { readOnly = true })
        val silent = item(ToggleDmcc("SILENT"))
        val answers = item(ToggleDmcc("ANSWERS"))
        fun available(options: List<DynamicSetting.Item>?, codeSize: List<DynamicSetting.Item>? = null,
                      subtypes: List<DynamicSetting.Item>? = null) =
            DynamicSettingsBaseManager.hasSubsettingsAvailable(executor, DynamicSubsettings(options, codeSize, subtypes))

        // With every list null, nothing is available.
        assertFalse(available(null))
        // A read-only entry that answers plus an entry the reader never answers still gives
        // nothing.
        assertFalse(available(listOf(readOnlyItem, silent)))
        // One answering writable entry in any list is enough; here it sits in subtypes while
        // options has none.
        assertTrue(available(listOf(silent), null, listOf(answers)))
        // The code-size list counts in the same way.
        assertTrue(available(null, listOf(silent, answers)))
        val readOnlyWithSubsettings = item(ToggleDmcc("READ-ONLY").apply { readOnly = true },
            DynamicSubsettings(listOf(silent), null, null))
        // A read-only entry with its own subsettings counts, even though its nested entry never
        // answers.
        assertTrue(available(listOf(readOnlyWithSubsettings)))
    }

    @Test
    fun onlyHeadersAndItemsWithAPayloadAreKept() {
        val read = item(ToggleDmcc("A")).apply { command.payload = TogglePayload(true) }
        val unread = item(ToggleDmcc("B"))
        val header = DynamicSetting.Header("OPTIONS")
        // Headers are always kept; items are kept only once a value has been read into their
        // payload.
        assertEquals(listOf(header, read), listOf(header, read, unread).filter { SettingKeepFilter.isKept(it) })
        assertEquals(listOf(read), listOf(read, unread).filter { ItemPayloadFilter.hasPayload(it) })
    }

    /**
     * Returns the error the load reported, an Exception saying "no error" on success, or null if
     * the listener never fired.
     */
    private fun symbologyTreeLoaded(tree: MutableList<SymbologyCategory>): Exception? {
        var result: Exception? = null
        SymbologyTreeLoadTask(DmccExecutor(reader), tree, object : SymbologySettingsManager.SymbologySettingsListener {
            override fun onSymbologySettingsChanged(position: Int, error: Exception?) {}
            override fun onSymbologySettingTreeLoaded(symbologyTree: List<SymbologyCategory>, error: Exception?) {
                // A null error is wrapped so the caller can tell a successful load from no
                // callback at all.
                result = error ?: Exception("no error")
            }
        }).run()
        idle()
        return result
    }

    @Test
    fun tasksDropWhatADisconnectedReaderLeftUnreadAndReportTheDisconnect() {
        set("A", "ON")
        set("LIMITED", "5")
        set("LIMITED-RANGE", "1 9")
        val tree = mutableListOf(SymbologyCategory("C", mutableListOf(item(ToggleDmcc("A")), item(ToggleDmcc("B")))))
        assertEquals("no error", symbologyTreeLoaded(tree)!!.message)
        // B was never set, so it has no reply and is dropped from its category; only A remains.
        assertEquals(listOf("ToggleDmcc(dmccString=A)"), tree[0].symbologies.map { it.name })

        val limited = NumericDmcc("LIMITED", 0, 0)
        // A Universal item, whose limits the load task reads from the LIMITED-RANGE key.
        val settings = mutableListOf<DynamicSetting>(DynamicSetting.Header("OPTIONS"), item(limited, device = DeviceType.Universal))
        var loaded: Exception? = Exception("not called")
        val listener = object : DynamicSettingsManager.SettingsListener {
            override fun onSettingsValuesLoaded(error: Exception?) { loaded = error }
            override fun onSettingChanged(position: Int, error: Exception?) {}
        }
        SettingsValuesLoadTask(executor, settings, listener).run()
        idle()
        assertNull(loaded)
        // The "1 9" reply sets the limits, replacing the 0 and 0 the command started with.
        assertEquals(listOf(1, 9), listOf(limited.minimum, limited.maximum))

        connected = false
        val unread = mutableListOf(SymbologyCategory("C", mutableListOf(item(ToggleDmcc("A")))))
        // A load while disconnected reports DataManDisconnectedException and drops the item it
        // could not read.
        assertTrue(symbologyTreeLoaded(unread) is DataManDisconnectedException)
        assertTrue(unread[0].symbologies.isEmpty())
        // Adds an item with no payload, to be read again while disconnected.
        settings.add(item(ToggleDmcc("A")).apply { command.payload = null })
        SettingsValuesLoadTask(executor, settings, listener).run()
        idle()
        assertTrue(loaded is DataManDisconnectedException)
        // The unread item goes; the header and the item read before the disconnect stay.
        assertEquals(listOf(DynamicSetting.HEADER, DynamicSetting.ITEM_NUMERIC), settings.map { it.type })

        var changed: Pair<Int, Exception?>? = null
        // Position 3 goes unchanged to onSettingChanged together with the error, so the listener
        // can find the row that failed.
        SettingUpdateTask(executor, item(ToggleDmcc("A")), 3, TogglePayload(false), object : DynamicSettingsManager.SettingsListener {
            override fun onSettingsValuesLoaded(error: Exception?) {}
            override fun onSettingChanged(position: Int, error: Exception?) { changed = position to error }
        }).run()
        idle()
        assertEquals(3, changed!!.first)
        assertTrue(changed!!.second is DataManDisconnectedException)
    }
}
