/*
 * Tests DmccExecutor against a Bluetooth reader connected under Robolectric: typed GET parsing,
 * SET serialisation, range-limit lookup, raw and async commands, and the disconnected case. Before
 * each test, connectReader bonds a device by address, connects it and advances the main looper one
 * second, so the executor wraps a connected DataManSystem. Values are seeded as plain text with
 * the set helper and read back through typed commands, so each test sees the wire format on both
 * sides.
 */
package com.solvilio.cmbsdktoolkit.dmcc

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import com.solvilio.cmbsdk.DataManSystem
import com.solvilio.cmbsdk.readerdevice.BluetoothReaderDevice
import com.solvilio.cmbsdk.readerdevice.ReaderDevice
import com.solvilio.cmbsdktoolkit.dmcc.model.EnumerationDmcc
import com.solvilio.cmbsdktoolkit.dmcc.model.EnumerationParam
import com.solvilio.cmbsdktoolkit.dmcc.model.NumericDmcc
import com.solvilio.cmbsdktoolkit.dmcc.model.NumericPayload
import com.solvilio.cmbsdktoolkit.dmcc.model.RangeDmcc
import com.solvilio.cmbsdktoolkit.dmcc.model.RangePayload
import com.solvilio.cmbsdktoolkit.dmcc.model.TextDmcc
import com.solvilio.cmbsdktoolkit.dmcc.model.TextPayload
import com.solvilio.cmbsdktoolkit.dmcc.model.ToggleDmcc
import com.solvilio.cmbsdktoolkit.dmcc.model.TogglePayload
import com.solvilio.cmbsdktoolkit.example.idle
import com.solvilio.cmbsdktoolkit.exceptions.DataManDisconnectedException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DmccExecutorTest {

    private lateinit var reader: BluetoothReaderDevice
    private lateinit var executor: DmccExecutor

    @Before
    fun connectReader() {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        // Built from the application context, because no activity is involved here.
        reader = ReaderDevice.getBluetoothReaderDevice(RuntimeEnvironment.getApplication(), device) as BluetoothReaderDevice
        reader.connect { _, _ -> }
        // Advances the looper clock so the connection finishes before the executor is created.
        idle(1000)
        executor = DmccExecutor(reader.dataManSystem)
    }

    /**
     * TextDmcc sends the string unchanged, so any key can be seeded with its raw form whatever
     * type later reads it.
     */
    private fun set(key: String, value: String) = executor.executeSet(TextDmcc(key), TextPayload(value))

    @Test
    fun getParsesTheReplyOfEachTypeAndAFailedReplyGivesNull() {
        set("T", "ON")
        set("N", "42")
        set("E", "2")
        set("R", "ON 1 10")
        set("X", "some text")
        set("BAD", "maybe")
        // The text "ON" parses to a true toggle.
        assertEquals(TogglePayload(true), executor.executeGet(ToggleDmcc("T")))
        assertEquals(NumericPayload(42), executor.executeGet(NumericDmcc("N")))
        // An enumeration reply parses to its number, 2, not to the label "two" from the parameter
        // list.
        assertEquals(NumericPayload(2), executor.executeGet(EnumerationDmcc("E", listOf(EnumerationParam("two", 2)))))
        // "ON 1 10" splits into enabled true, minimum 1 and maximum 10; the 0, 0 limits given to
        // RangeDmcc play no part in parsing.
        assertEquals(RangePayload(true, 1, 10), executor.executeGet(RangeDmcc("R", 0, 0)))
        assertEquals(TextPayload("some text"), executor.executeGet(TextDmcc("X")))
        // A reply the type cannot parse ("maybe" for a toggle) gives null, as does a key that was
        // never set.
        assertNull(executor.executeGet(ToggleDmcc("BAD")))
        assertNull(executor.executeGet(NumericDmcc("UNSET")))
    }

    @Test
    fun setSendsThePayloadAndRangeLimitsComeFromTheRangeKey() {
        // A false toggle is written as OFF, as the raw GET below shows.
        assertTrue(executor.executeSet(ToggleDmcc("T"), TogglePayload(false)).isSuccess)
        // A range payload is written as flag, minimum and maximum separated by spaces: false, 3, 7
        // becomes "OFF 3 7".
        assertTrue(executor.executeSet(RangeDmcc("R", 0, 0), RangePayload(false, 3, 7)).isSuccess)
        assertEquals("OFF", executor.executeCommand("GET T").content)
        assertEquals("OFF 3 7", executor.executeCommand("GET R").content)
        // A raw command the reader rejects comes back as a result that is not a success.
        assertFalse(executor.executeCommand("RESET").isSuccess)

        set("N-RANGE", "1 100")
        set("R-RANGE", "5 50")
        val numeric = NumericDmcc("N")
        val range = RangeDmcc("R", 0, 0)
        val unanswered = NumericDmcc("U", 2, 3)
        // Each command's limits are read from its -RANGE key: N gets 1 and 100, R gets 5 and 50,
        // and U, whose range key was never set, keeps its own 2 and 3.
        listOf(numeric, range, unanswered).forEach { executor.setCommandMinMaxRangeValues(it) }
        assertEquals(listOf(1, 100, 5, 50, 2, 3),
            listOf(numeric.minimum, numeric.maximum, range.minimum, range.maximum, unanswered.minimum, unanswered.maximum))
        executor.saveConfig()
        assertTrue(executor.executeCommand("CONFIG.SAVE").isSuccess)

        var reply: DataManSystem.DmccResponse? = null
        // The callback has already run when the call returns, since reply is read right after
        // without idling.
        executor.executeAsyncCommand("GET N-RANGE") { _, response -> reply = response }
        assertEquals("1 100", reply!!.payLoad)
    }

    @Test
    fun aDisconnectedReaderGivesDataManDisconnectedException() {
        // After a disconnect, get and the async command throw DataManDisconnectedException.
        reader.disconnect()
        assertThrows(DataManDisconnectedException::class.java) { executor.executeGet(ToggleDmcc("T")) }
        assertThrows(DataManDisconnectedException::class.java) { executor.executeAsyncCommand("GET T", null) }
        // executeSet does not throw; the exception comes back inside a failed result instead.
        val result = executor.executeSet(ToggleDmcc("T"), TogglePayload(true))
        assertFalse(result.isSuccess)
        assertTrue(result.error is DataManDisconnectedException)
    }
}
