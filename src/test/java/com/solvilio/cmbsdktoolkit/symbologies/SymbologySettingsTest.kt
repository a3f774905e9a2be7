/*
 * Drives the example activity's symbology settings screens end to end: a connected reader is
 * seeded with values, handed to the activity, and the tests read rows, press switches and edit
 * fields, then poll the reader for what was written. Loads and writes finish asynchronously, so
 * waitFor alternates looper idling with short sleeps until a condition holds. The tall h2000dp
 * qualifier and the fixed measure and layout in rows() let the RecyclerView bind every row at
 * once, so no row is missing from childCount. Subsettings open as child fragments tagged
 * DynamicSettingsFragment.TAG, one more level for each tap.
 */
package com.solvilio.cmbsdktoolkit.symbologies

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.solvilio.cmbsdk.readerdevice.BluetoothReaderDevice
import com.solvilio.cmbsdk.readerdevice.ReaderDevice
import com.solvilio.cmbsdktoolkit.R
import com.solvilio.cmbsdktoolkit.bluetooth.BluetoothPairingFragment
import com.solvilio.cmbsdktoolkit.example.RecordingExampleActivity
import com.solvilio.cmbsdktoolkit.example.idle
import com.solvilio.cmbsdktoolkit.example.startExample
import com.solvilio.cmbsdktoolkit.util.CustomTextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class SymbologySettingsTest {

    private lateinit var activity: RecordingExampleActivity
    private lateinit var reader: BluetoothReaderDevice

    /** Connects a reader through the stand-in and sets the values it holds. */
    private fun connectReader(vararg values: Pair<String, String>) {
        // startExample enables Bluetooth and builds the activity, which then serves as the
        // reader's context.
        activity = startExample()
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        reader = ReaderDevice.getBluetoothReaderDevice(activity, device) as BluetoothReaderDevice
        reader.connect { _, _ -> }
        // The connection must finish before the seeding SETs are sent.
        idle(1000)
        values.forEach { (key, value) -> reader.dataManSystem.sendCommandSync("SET $key $value", null, 0, false) }
    }

    /** Hands a reader holding these values to the example, as pairing does, and waits for the list. */
    private fun showSettings(vararg values: Pair<String, String>): SymbologySettingsFragment {
        connectReader(*values)
        // Calls the connected callback directly, as pairing does; the activity answers by showing
        // SymbologySettingsFragment.
        activity.onBluetoothReaderDeviceConnected(reader)
        idle()
        val fragment = activity.supportFragmentManager.findFragmentByTag(SymbologySettingsFragment.TAG) as SymbologySettingsFragment
        // The progress bar is hidden once the settings have loaded and the rows can be read.
        waitFor { fragment.requireView().findViewById<View>(R.id.progressBar).visibility == View.GONE }
        return fragment
    }

    private fun waitFor(condition: () -> Boolean) {
        // At most 500 rounds of idling and about 10 ms of sleep, roughly five seconds, before the
        // test fails.
        repeat(500) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not reached")
    }

    /**
     * Reads the raw value the reader now holds, independent of what the screen shows.
     */
    private fun get(key: String) = reader.dataManSystem.sendCommandSync("GET $key", null, 0, false).payLoad

    private fun Fragment.rows(): List<View> {
        val list = requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Forces an exact 1000 by 5000 pixel size so the list lays out its children without being
        // drawn in a window.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 5000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Setting rows carry txtSettingName and section headers carry txtHeader; either gives the
     * row's label.
     */
    private fun View.label() = ((findViewById<TextView>(R.id.txtSettingName) ?: findViewById(R.id.txtHeader)) as TextView).text.toString()

    /**
     * single fails if no row, or more than one row, has that name.
     */
    private fun Fragment.row(name: String) = rows().single { it.findViewById<TextView>(R.id.txtSettingName)?.text == name }

    private fun View.switch() = findViewById<SwitchCompat>(R.id.settingSwitch)

    private fun View.subsettingsShown() = findViewById<ImageButton>(R.id.btnSubsettings).visibility == View.VISIBLE

    private fun press(switch: SwitchCompat) {
        switch.isPressed = true
        switch.performClick()
        switch.isPressed = false
    }

    private fun Fragment.openSubsettings(name: String): DynamicSettingsFragment {
        // The subsettings button adds the child screen to this fragment's childFragmentManager.
        row(name).findViewById<ImageButton>(R.id.btnSubsettings).performClick()
        idle()
        val child = childFragmentManager.findFragmentByTag(DynamicSettingsFragment.TAG) as DynamicSettingsFragment
        waitFor { child.requireView().findViewById<View>(R.id.progressBar).visibility == View.GONE }
        return child
    }

    private fun CustomTextInputLayout.edit(value: String) {
        // In this layout child 0 is the helper text and child 1 is the EditText.
        val input = getChildAt(1) as EditText
        assertTrue(input.requestFocus())
        input.setText(value)
        // The tests rely on losing focus to submit the value, so clearing focus is what sends it.
        input.clearFocus()
        idle()
    }

    private fun CustomTextInputLayout.helper() = (getChildAt(0) as TextView).text.toString()

    @Test
    fun listsTheAnsweringSymbologiesOfThisReaderUnderTheirCategories() {
        val fragment = showSettings("SYMBOL.AZTEC" to "ON", "SYMBOL.C39" to "ON", "SYMBOL.C128" to "OFF")
        val rows = fragment.rows()
        // Aztec answers ON yet gets no row; only the 1D header with Code 39 and Code 128 appears.
        assertEquals(listOf("1D Symbologies", "Code 39", "Code 128"), rows.map { it.label() })
        // The header is skipped, so the switches follow the seeded ON and OFF.
        assertEquals(listOf(true, false), rows.drop(1).map { it.switch().isChecked })
        assertEquals(activity.getString(R.string.cmbtk_settings_symbology), activity.supportActionBar!!.title)
    }

    @Test
    fun aDisconnectedReaderGivesAToastAndGoesBack() {
        connectReader()
        reader.disconnect()
        activity.onBluetoothReaderDeviceConnected(reader)
        // Loading fails on the disconnected reader, and the settings fragment is removed.
        waitFor { activity.supportFragmentManager.findFragmentByTag(SymbologySettingsFragment.TAG) == null }
        assertEquals("Device is not connected", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun switchesSetTheReaderButTheLastEnabledSymbologyStaysOn() {
        val fragment = showSettings("SYMBOL.C39" to "ON", "SYMBOL.C128" to "OFF")
        press(fragment.row("Code 128").switch())
        waitFor { get("SYMBOL.C128") == "ON" }
        press(fragment.row("Code 39").switch())
        waitFor { get("SYMBOL.C39") == "OFF" }

        // With Code 39 now off, Code 128 is the only enabled symbology.
        val last = fragment.row("Code 128").switch()
        press(last)
        idle()
        // Turning off the last enabled symbology is refused: the switch snaps back and a warning
        // dialog shows.
        assertTrue(last.isChecked)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.cmbtk_settings_symbology_enabled_symbologies_warning),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The short wait gives any stray write time to land, so the ON read afterwards shows that
        // nothing was sent.
        Thread.sleep(100)
        idle()
        assertEquals("ON", get("SYMBOL.C128"))
    }

    @Test
    fun subsettingsButtonShowsForEnabledSymbologiesWhoseSubsettingsAnswer() {
        val fragment = showSettings(
            "SYMBOL.C39" to "ON", "C39.CHECK" to "ON",
            "SYMBOL.C128" to "ON",
            "SYMBOL.DATAMATRIX" to "OFF", "DATAMATRIX.SHAPE" to "1"
        )
        // Code 39 is enabled and C39.CHECK answers; Code 128 is enabled but has no answering
        // subsetting; Data Matrix has an answering shape but is disabled.
        assertTrue(fragment.row("Code 39").subsettingsShown())
        assertFalse(fragment.row("Code 128").subsettingsShown())
        assertFalse(fragment.row("Data Matrix").subsettingsShown())

        // Enabling Data Matrix brings its button back, and its subsettings then list Shape.
        press(fragment.row("Data Matrix").switch())
        waitFor { fragment.row("Data Matrix").subsettingsShown() }
        fragment.openSubsettings("Data Matrix").row("Shape")
    }

    @Test
    fun subsettingsShowTheirSectionsWithTheReadersValues() {
        val fragment = showSettings("SYMBOL.C39" to "ON", "C39.CHECK" to "OFF", "C39.QUIET-ZONE" to "5",
            "C39.CODESIZE" to "ON 2 20")
        val child = fragment.openSubsettings("Code 39")
        val rows = child.rows()
        // Subsettings are grouped under OPTIONS and CODE SIZE headers, in that order.
        assertEquals(listOf("OPTIONS", "Check digit", "Quiet zone", "CODE SIZE", "Code length"), rows.map { it.label() })
        assertFalse(rows[1].switch().isChecked)
        val quietZone = rows[2].findViewById<CustomTextInputLayout>(R.id.edtSettingValue)
        assertEquals("5", quietZone.text)
        // No C39.QUIET-ZONE-RANGE is seeded, so the limits 1 and 10 are not read from the reader.
        assertEquals(activity.getString(R.string.cmbtk_setting_range_label, 1, 10), quietZone.helper())
        assertTrue(rows[4].switch().isChecked)
        // "ON 2 20" fills the switch, the minimum field and the maximum field.
        assertEquals("2", rows[4].findViewById<CustomTextInputLayout>(R.id.edtMinValue).text)
        assertEquals("20", rows[4].findViewById<CustomTextInputLayout>(R.id.edtMaxValue).text)
        assertEquals("Code 39", activity.supportActionBar!!.title)

        press(rows[1].switch())
        waitFor { get("C39.CHECK") == "ON" }
        // Back closes the child screen and restores the symbology title.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertNull(fragment.childFragmentManager.findFragmentByTag(DynamicSettingsFragment.TAG))
        assertEquals(activity.getString(R.string.cmbtk_settings_symbology), activity.supportActionBar!!.title)
    }

    @Test
    fun numericValuesInsideTheirRangeReachTheReaderAndOthersRevertWithAWarning() {
        val fragment = showSettings("SYMBOL.C39" to "ON", "C39.QUIET-ZONE" to "5")
        val child = fragment.openSubsettings("Code 39")
        child.row("Quiet zone").findViewById<CustomTextInputLayout>(R.id.edtSettingValue).edit("7")
        waitFor { get("C39.QUIET-ZONE") == "7" }

        val input = child.row("Quiet zone").findViewById<CustomTextInputLayout>(R.id.edtSettingValue)
        // 11 lies outside 1 to 10, so a toast shows, the field reverts to 7 and the reader keeps
        // 7.
        input.edit("11")
        assertEquals(activity.getString(R.string.cmbtk_setting_range_warning), ShadowToast.getTextOfLatestToast())
        assertEquals("7", input.text)
        assertEquals("7", get("C39.QUIET-ZONE"))
    }

    @Test
    fun aRangeEditSendsTheSwitchMinimumAndMaximumAsOneValue() {
        val fragment = showSettings("SYMBOL.C39" to "ON", "C39.CODESIZE" to "ON 2 20")
        val child = fragment.openSubsettings("Code 39")
        // Changing only the maximum sends all three parts together: "ON 2 20" becomes "ON 2 30".
        child.row("Code length").findViewById<CustomTextInputLayout>(R.id.edtMaxValue).edit("30")
        waitFor { get("C39.CODESIZE") == "ON 2 30" }

        // A minimum of 31 above the maximum of 30 is rejected with a warning, and nothing is
        // written.
        child.row("Code length").findViewById<CustomTextInputLayout>(R.id.edtMinValue).edit("31")
        assertEquals(activity.getString(R.string.cmbtk_setting_min_max_range_warning), ShadowToast.getTextOfLatestToast())
        assertEquals("ON 2 30", get("C39.CODESIZE"))
    }

    @Test
    fun theLastEnabledCodeStaysOnAndNestedSubsettingsOpenAnotherLevel() {
        val fragment = showSettings("SYMBOL.UPC-EAN" to "ON", "UPC-EAN.UPC-A" to "OFF", "UPC-EAN.EAN-13" to "ON",
            "EAN-13.ADD-ON" to "OFF")
        val codes = fragment.openSubsettings("UPC/EAN")
        // UPC/EAN lists its codes under an ENABLED CODES header rather than OPTIONS.
        assertEquals(listOf("ENABLED CODES", "UPC-A", "EAN-13"), codes.rows().map { it.label() })
        val ean13 = codes.row("EAN-13").switch()
        // EAN-13 is the only enabled code, so turning it off is refused just as for the last
        // symbology.
        press(ean13)
        idle()
        assertTrue(ean13.isChecked)
        assertEquals(activity.getString(R.string.cmbtk_settings_enabled_codes_warning),
            (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals("ON", get("UPC-EAN.EAN-13"))

        // The nested screen opens from the codes screen's own childFragmentManager, one level
        // deeper.
        val nested = codes.openSubsettings("EAN-13")
        assertEquals(listOf("OPTIONS", "Add-on"), nested.rows().map { it.label() })
    }

    @Test
    fun universalSettingsTakeTheirLimitsFromTheReader() {
        val fragment = showSettings("SYMBOL.DATAMATRIX" to "ON", "DATAMATRIX.MIN-SIZE" to "12",
            "DATAMATRIX.MIN-SIZE-RANGE" to "10 144", "SYMBOL.C128" to "ON", "C128.CODESIZE" to "ON 4 30",
            "C128.CODESIZE-RANGE" to "1 80")
        val size = fragment.openSubsettings("Data Matrix").row("Minimum size").findViewById<CustomTextInputLayout>(R.id.edtSettingValue)
        // Data Matrix's limits come from DATAMATRIX.MIN-SIZE-RANGE, "10 144".
        assertEquals(activity.getString(R.string.cmbtk_setting_range_label, 10, 144), size.helper())
        // Closes the Data Matrix screen before Code 128's is opened.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        val length = fragment.openSubsettings("Code 128").row("Code length")
        // The maximum field runs from the current minimum, 4 from "ON 4 30", up to the reader's
        // limit of 80 from "1 80".
        assertEquals(activity.getString(R.string.cmbtk_setting_range_label, 4, 80),
            length.findViewById<CustomTextInputLayout>(R.id.edtMaxValue).helper())
    }

    @Test
    fun theEnumSelectorMarksTheCurrentLabelAndAPickSetsTheReader() {
        val fragment = showSettings("SYMBOL.DATAMATRIX" to "ON", "DATAMATRIX.SHAPE" to "1")
        val child = fragment.openSubsettings("Data Matrix")
        val shape = child.row("Shape")
        // Value 1 is shown by its label, Square.
        assertEquals("Square", shape.findViewById<TextView>(R.id.txtSettingDescription).text.toString())
        shape.performClick()
        idle()

        val selector = child.childFragmentManager.findFragmentByTag(DynamicSettingEnumSelectorFragment.TAG)!!
        val list = selector.requireView() as ListView
        assertEquals(listOf("Any", "Square", "Rectangle"), (0 until list.count).map { list.adapter.getItem(it).toString() })
        // Positions line up with the values here: 1 is Square, and picking position 2 writes "2".
        assertEquals(1, list.checkedItemPosition)
        list.performItemClick(null, 2, 2)
        waitFor { get("DATAMATRIX.SHAPE") == "2" && child.row("Shape").findViewById<TextView>(R.id.txtSettingDescription).text == "Rectangle" }
        // The selector closes itself once a pick is made.
        assertNull(child.childFragmentManager.findFragmentByTag(DynamicSettingEnumSelectorFragment.TAG))
    }

    @Test
    fun recreatedWithoutItsReaderTheSettingsScreenLeavesForPairing() {
        val fragment = showSettings("SYMBOL.DATAMATRIX" to "ON", "DATAMATRIX.SHAPE" to "1")
        fragment.openSubsettings("Data Matrix").row("Shape").performClick()
        idle()
        // The activity is recreated while the enum selector is open, and the new activity has no
        // reader.
        activity.recreate()
        idle()
        // recreate yields a new activity instance, found through the lifecycle monitor as the only
        // resumed one.
        val recreated = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single() as RecordingExampleActivity
        assertNull(recreated.supportFragmentManager.findFragmentByTag(SymbologySettingsFragment.TAG))
        // Without a reader, the settings screen gives way to pairing.
        assertTrue(recreated.supportFragmentManager.findFragmentByTag(BluetoothPairingFragment.TAG) is BluetoothPairingFragment)
    }
}
