/*
 * Checks how symbology settings JSON becomes typed command objects and category trees. `command`
 * decodes one command object with DmCommandAdapter alone. `tree` builds a Moshi holding that
 * adapter and a SymbologyCategoryAdapter bound to one device class, then reads a JSON array as a
 * list of categories. The tests cover decoding for each command type, filtering of the bundled
 * settings tree by device class, settingsGroup labels on nested entries, and rejection of missing
 * or null required keys.
 */
package com.solvilio.cmbsdktoolkit.symbologies

import com.solvilio.cmbsdk.enums.DataManDeviceClass
import com.solvilio.cmbsdktoolkit.R
import com.solvilio.cmbsdktoolkit.deviceproperties.DeviceType
import com.solvilio.cmbsdktoolkit.dmcc.model.DmCommandAdapter
import com.solvilio.cmbsdktoolkit.dmcc.model.EnumerationDmcc
import com.solvilio.cmbsdktoolkit.dmcc.model.EnumerationParam
import com.solvilio.cmbsdktoolkit.dmcc.model.NumericDmcc
import com.solvilio.cmbsdktoolkit.dmcc.model.RangeDmcc
import com.solvilio.cmbsdktoolkit.dmcc.model.TextDmcc
import com.solvilio.cmbsdktoolkit.dmcc.model.ToggleDmcc
import com.solvilio.cmbsdktoolkit.symbologies.model.SymbologyCategory
import com.solvilio.cmbsdktoolkit.symbologies.model.SymbologyCategoryAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SymbologyTreeTest {

    /**
     * Wraps the JSON text in an okio Buffer so the adapter can read it without a Moshi instance;
     * the result is nullable, hence the `!!` and casts in the tests.
     */
    private fun command(json: String) = DmCommandAdapter().fromJson(JsonReader.of(Buffer().writeUtf8(json)))

    /** Reads a tree as SymbologySettingsManager does, for a reader of the given class. */
    private fun tree(deviceClass: DataManDeviceClass, json: String): List<SymbologyCategory> {
        // The category adapter is built for one device class, so every call makes a fresh Moshi
        // instance, with DmCommandAdapter registered alongside it.
        val moshi = Moshi.Builder().add(DmCommandAdapter()).add(SymbologyCategoryAdapter(deviceClass)).build()
        // A parameterized type token is needed because a plain Class cannot carry the element
        // type; the result is cast back because `adapter<Any>` erases it.
        val type = Types.newParameterizedType(MutableList::class.java, SymbologyCategory::class.java)
        @Suppress("UNCHECKED_CAST")
        return moshi.adapter<Any>(type).fromJson(json) as List<SymbologyCategory>
    }

    @Test
    fun commandsAreReadByTheirType() {
        val toggle = command("""{"Type": "TOGGLE", "Dmcc": "SYMBOL.QR", "ReadOnly": true}""")
        assertEquals(ToggleDmcc("SYMBOL.QR"), toggle)
        // readOnly is asserted on its own because the equality above compares against a ToggleDmcc
        // built from the Dmcc name only.
        assertTrue(toggle!!.readOnly)
        // ParameterRange entries are expected to map in order to EnumerationParam(label, value),
        // giving "Any" to 0 and "Square" to 1.
        val enumeration = command("""{"Type": "ENUM", "Dmcc": "E", "ParameterRange": [{"ParamLabel": "Any", "ParamDmccValue": 0},
            {"ParamLabel": "Square", "ParamDmccValue": 1}]}""") as EnumerationDmcc
        assertEquals(listOf(EnumerationParam("Any", 0), EnumerationParam("Square", 1)), enumeration.enumerationParamsRange)
        val numeric = command("""{"Type": "NUMERIC", "Dmcc": "N", "Minimum": 1, "Maximum": 10}""") as NumericDmcc
        // A numeric command with no ReadOnly key is expected to read as false.
        assertEquals(listOf(1, 10, false), listOf(numeric.minimum, numeric.maximum, numeric.readOnly))
        val range = command("""{"Type": "RANGE", "Dmcc": "R", "Minimum": 2, "Maximum": 48}""") as RangeDmcc
        assertEquals(listOf(2, 48), listOf(range.minimum, range.maximum))
        assertEquals(TextDmcc("T"), command("""{"Type": "TEXT", "Dmcc": "T"}"""))
        // With no Type key the adapter must throw; only RuntimeException is asserted, so any
        // subclass passes.
        assertThrows(RuntimeException::class.java) { command("""{"Dmcc": "T"}""") }
    }

    @Test
    fun theTreeKeepsTheEntriesOfTheReadersDeviceClassAndStampsSubsettingGroups() {
        // Reads the raw resource shipped with the app, so the expectations below follow that
        // file's content and order.
        val json = RuntimeEnvironment.getApplication().resources.openRawResource(R.raw.symbology_settings_tree)
            .bufferedReader().use { it.readText() }
        // For a Bluetooth reader, both categories are kept in file order, and the first holds Data
        // Matrix and QR Code.
        val reader = tree(DataManDeviceClass.BluetoothReader, json)
        assertEquals(listOf("2D Symbologies", "1D Symbologies"), reader.map { it.name })
        assertEquals(listOf("Data Matrix", "QR Code"), reader[0].symbologies.map { it.name })
        // For the phone camera, the first category holds Data Matrix and Aztec Code instead. Data
        // Matrix's options list is present but empty, and no entry targets DataMan.
        val camera = tree(DataManDeviceClass.PhoneCamera, json)
        assertEquals(listOf("Data Matrix", "Aztec Code"), camera[0].symbologies.map { it.name })
        assertTrue(camera[0].symbologies[0].subSettings!!.options!!.isEmpty())
        assertTrue(camera.flatMap { it.symbologies }.all { it.device != DeviceType.DataMan })

        // Code 39 is the first symbology of the second category. Its options are each labelled
        // "OPTIONS", and its code-size entries "CODE SIZE".
        val code39 = reader[1].symbologies[0].subSettings!!
        assertEquals(listOf("OPTIONS", "OPTIONS"), code39.options!!.map { it.settingsGroup })
        assertEquals(listOf("CODE SIZE"), code39.codeSize!!.map { it.settingsGroup })
        val upcEan = reader[1].symbologies[1].subSettings!!
        assertEquals(listOf("ENABLED CODES", "ENABLED CODES"), upcEan.subtypes!!.map { it.settingsGroup })
        // Labelling reaches deeper levels: the options of the second UPC/EAN subtype carry
        // "OPTIONS" too.
        assertEquals(listOf("OPTIONS"), upcEan.subtypes!![1].subSettings!!.options!!.map { it.settingsGroup })
        // A symbology at category level gets no settingsGroup; only entries under subSettings are
        // labelled.
        assertNull(reader[1].symbologies[0].settingsGroup)
    }

    @Test
    fun missingOrNullRequiredKeysAreRejected() {
        // A minimal valid item. The category beside it also carries an unknown "Extra" key, which
        // must be tolerated.
        val item = """{"SettingName": "QR", "Command": {"Type": "TOGGLE", "Dmcc": "Q"}, "Device": "DATAMAN"}"""
        assertEquals(1, tree(DataManDeviceClass.BluetoothReader, """[{"Category": "C", "Symbologies": [$item], "Extra": 1}]""")[0].symbologies.size)
        // The three failing cases are Category absent, Category null, and an item without Command.
        // Each JSON string is passed as the assertion message, so a failure names its case.
        for (json in listOf("""[{"Symbologies": []}]""", """[{"Category": null, "Symbologies": []}]""",
                """[{"Category": "C", "Symbologies": [{"SettingName": "QR", "Device": "DATAMAN"}]}]""")) {
            assertThrows(json, JsonDataException::class.java) { tree(DataManDeviceClass.BluetoothReader, json) }
        }
    }
}
