/*
 * Drives the pairing screen end to end under Robolectric. Each test starts the example activity,
 * feeds Bluetooth broadcasts and shadow device states, and advances the main looper with idle. It
 * then reads the visible texts, the decoded on-screen code, and what RecordingExampleActivity
 * recorded as paired, connected and failed. Each test follows one path: pairing by code,
 * reconnecting to the last reader, advanced pairing through the device list, timeouts, failures or
 * refused permissions. The device helper builds a remote device with a name and a class, and
 * broadcast sends intents through the application so the screen's registered receiver gets them.
 */
package com.solvilio.cmbsdktoolkit.bluetooth

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Parcel
import android.provider.Settings
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuBuilder
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.datamatrix.DataMatrixReader
import com.solvilio.cmbsdk.enums.ConnectionState
import com.solvilio.cmbsdk.readerdevice.BluetoothReaderDevice
import com.solvilio.cmbsdktoolkit.R
import com.solvilio.cmbsdktoolkit.example.RecordingExampleActivity
import com.solvilio.cmbsdktoolkit.example.bluetoothPermissions
import com.solvilio.cmbsdktoolkit.example.grantBluetoothPermissions
import com.solvilio.cmbsdktoolkit.example.idle
import com.solvilio.cmbsdktoolkit.example.startExample
import com.solvilio.cmbsdktoolkit.symbologies.SymbologySettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BluetoothPairingFragmentTest {

    /**
     * The default adapter. Discovery and bonded devices set on its shadow are what the checks
     * read.
     */
    private val adapter = BluetoothAdapter.getDefaultAdapter()

    /**
     * The parcel holds a single Int, which createFromParcel reads back as the class, so the
     * position must be reset to 0 first. The tests below show that a phone or audio/video major
     * class is skipped, while the default peripheral class is accepted.
     */
    private fun device(address: String, name: String?, major: Int = BluetoothClass.Device.Major.PERIPHERAL) =
        adapter.getRemoteDevice(address).also {
            shadowOf(it).setName(name)
            val parcel = Parcel.obtain()
            parcel.writeInt(major)
            parcel.setDataPosition(0)
            shadowOf(it).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel))
            parcel.recycle()
        }

    /**
     * Sends through the application so registered receivers get the intent, then idles so the
     * delivery on the main looper runs.
     */
    private fun broadcast(intent: Intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent)
        idle()
    }

    private fun found(device: BluetoothDevice) =
        broadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))

    /**
     * Reports a bond that went from bonding to bonded, which makes the screen go on to store the
     * reader and connect.
     */
    private fun bonded(device: BluetoothDevice) = broadcast(
        Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
            .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
    )

    /**
     * Null when the view is hidden, so comparing the text also checks that the view is visible.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }

    /**
     * Visibility is asserted first, because performClick also works on hidden buttons and would
     * let a wrong state pass.
     */
    private fun Activity.click(id: Int) {
        assertEquals(View.VISIBLE, findViewById<View>(id).visibility)
        findViewById<Button>(id).performClick()
        idle()
    }

    /** Bottom button, Next, Next: the device list of advanced pairing. */
    private fun Activity.openDeviceList() {
        click(R.id.btnBottom)
        click(R.id.btnNext)
        click(R.id.btnNext)
    }

    /**
     * Under the test runner the list has no real size, so it is measured and laid out to 1000 by
     * 1000 before child rows exist to read or click.
     */
    private fun Activity.laidOutDeviceList() = findViewById<RecyclerView>(R.id.rvBTDevices).apply {
        measure(0, 0)
        layout(0, 0, 1000, 1000)
    }

    /**
     * Builds the options menu the way the framework does, create then prepare, and selects
     * refresh. The assert checks that the current state shows the refresh item.
     */
    private fun Activity.refresh() {
        val menu = MenuBuilder(this)
        onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)
        onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu)
        val item = menu.findItem(R.id.menu_refresh)
        assertTrue(item.isVisible)
        onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item)
        idle()
    }

    /**
     * Decodes the Data Matrix on screen with ZXing. PURE_BARCODE lets the reader assume the bitmap
     * holds nothing but the code.
     */
    private fun Activity.shownCode(): String {
        val bitmap = (findViewById<ImageView>(R.id.ivDataMatrix).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        return DataMatrixReader().decode(image, mapOf(DecodeHintType.PURE_BARCODE to true)).text
    }

    /** The reader the pairing screen holds: the one being connected, or the connected one. */
    private fun RecordingExampleActivity.heldReader() = BluetoothPairingFragment::class.java.getDeclaredField("bluetoothReader")
        .apply { isAccessible = true }.get(supportFragmentManager.findFragmentByTag(BluetoothPairingFragment.TAG)) as BluetoothReaderDevice

    private fun lastPaired() = BluetoothHelper.getLastPairedBluetoothDeviceAddress(RuntimeEnvironment.getApplication())

    /**
     * Makes the device bonded on the adapter and stores its address as the last paired one, which
     * is the state that makes start try to reconnect.
     */
    private fun pairedBefore(device: BluetoothDevice) {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(setOf(device))
        BluetoothHelper.setLastPairedBluetoothDevice(RuntimeEnvironment.getApplication(), device.address)
    }

    private fun RecordingExampleActivity.string(id: Int) = getString(id)

    @Test
    fun pairsTheReaderThatScansTheCodeAndHandsItToTheHost() {
        // Permissions are granted before start, so the screen begins scanning instead of asking
        // for them.
        grantBluetoothPermissions()
        val activity = startExample()
        assertEquals(activity.string(R.string.cmbtk_scan_code_to_pair), activity.text(R.id.tvTopText))
        assertTrue(adapter.isDiscovering)
        val code = activity.shownCode()
        // Only the prefix is checked. The rest is the pairing id, which a reader must carry as its
        // name to be picked.
        assertTrue(code.startsWith("~abc40001:"))
        val pairingId = code.removePrefix("~abc40001:")

        // Neither device counts: one has another name, and the other has the right name but a
        // phone class, so the screen stays on its scan text.
        found(device("00:11:22:33:44:01", "another reader"))
        found(device("00:11:22:33:44:02", pairingId, BluetoothClass.Device.Major.PHONE))
        assertEquals(activity.string(R.string.cmbtk_scan_code_to_pair), activity.text(R.id.tvTopText))

        val reader = device("00:11:22:33:44:03", pairingId)
        // With setCreatedBond(true), the shadow's createBond succeeds, so the bond state reads
        // bonded as soon as the screen asks to bond.
        shadowOf(reader).setCreatedBond(true)
        found(reader)
        assertEquals(activity.string(R.string.cmbtk_pairing), activity.text(R.id.tvPBText))
        assertEquals(BluetoothDevice.BOND_BONDED, reader.bondState)

        // The bonded broadcast stores the address, tells the host the device paired, and starts
        // connecting.
        bonded(reader)
        assertEquals(reader.address, lastPaired())
        assertEquals(listOf(reader), activity.paired)
        assertEquals(activity.string(R.string.cmbtk_connecting), activity.text(R.id.tvPBText))

        // Lets the delayed connect run. With the default options, the screen stops at success and
        // hands the reader to the host only after Next is pressed.
        idle(1000)
        assertEquals(activity.string(R.string.cmbtk_pairing_success), activity.text(R.id.tvTopText))
        assertTrue(activity.connected.isEmpty())
        activity.click(R.id.btnNext)
        assertEquals(ConnectionState.Connected, activity.connected.single().connectionState)
        assertEquals(reader.address, activity.connected.single().bluetoothDeviceAddress)
        assertTrue(activity.supportFragmentManager.findFragmentByTag(SymbologySettingsFragment.TAG) is SymbologySettingsFragment)
    }

    /**
     * Shows a pairing screen built with the given options in place of the default one, then runs a
     * full code pairing: found, bonded, and the delayed connect.
     */
    private fun pairWithOptions(connectAfterPairing: Boolean, awaitUserApproval: Boolean): RecordingExampleActivity {
        val activity = startExample()
        activity.supportFragmentManager.beginTransaction().replace(android.R.id.content,
            BluetoothPairingFragment.newInstance(connectAfterPairing, awaitUserApproval), BluetoothPairingFragment.TAG).commitNow()
        idle()
        val reader = device("00:11:22:33:44:0D", activity.shownCode().removePrefix("~abc40001:"))
        shadowOf(reader).setCreatedBond(true)
        found(reader)
        bonded(reader)
        idle(1000)
        return activity
    }

    @Test
    fun withoutAwaitingApprovalTheReaderGoesToTheHostAtOnceAndWithoutConnectingPairingStopsAtSuccess() {
        grantBluetoothPermissions()
        val atOnce = pairWithOptions(connectAfterPairing = true, awaitUserApproval = false)
        // Without awaiting approval, the connected reader reaches the host with no tap on Next.
        assertEquals(ConnectionState.Connected, atOnce.connected.single().connectionState)

        val withoutConnecting = pairWithOptions(connectAfterPairing = false, awaitUserApproval = true)
        // Without connecting, the screen stops at success, and the host hears only of the pairing.
        assertEquals(withoutConnecting.string(R.string.cmbtk_pairing_success), withoutConnecting.text(R.id.tvTopText))
        assertEquals(1, withoutConnecting.paired.size)
        assertTrue(withoutConnecting.connected.isEmpty())
    }

    @Test
    fun reconnectsToTheLastPairedReaderAndCancelLeadsToPreviousFailedWhoseRefreshTriesAgain() {
        grantBluetoothPermissions()
        val reader = device("00:11:22:33:44:04", "reader")
        // With a last paired reader still bonded, start tries to reconnect instead of discovering.
        pairedBefore(reader)
        val activity = startExample()
        assertFalse(adapter.isDiscovering)
        assertEquals(activity.string(R.string.cmbtk_connecting), activity.text(R.id.tvPBText))
        // Keeps the reader being connected, so its state can be checked after cancel.
        val pending = activity.heldReader()
        // The bottom button cancels the reconnect.
        activity.click(R.id.btnBottom)
        assertEquals(activity.string(R.string.cmbtk_connect_to_previous_failed), activity.text(R.id.tvTopText))
        idle(1000)
        assertEquals(ConnectionState.Disconnected, pending.connectionState)
        assertEquals(activity.string(R.string.cmbtk_pair_new_device), activity.text(R.id.btnBottom))

        // In the previous-failed state, refresh tries the last reader again. This time it connects
        // and is reported paired with no failure.
        activity.refresh()
        idle(1000)
        assertEquals(activity.string(R.string.cmbtk_pairing_success), activity.text(R.id.tvTopText))
        assertEquals(listOf(reader), activity.paired)
        assertTrue(activity.failures.isEmpty())
    }

    @Test
    fun failedReconnectShowsPreviousFailedWithoutTellingTheHost() {
        grantBluetoothPermissions()
        val reader = device("00:11:22:33:44:05", "reader")
        pairedBefore(reader)
        // The bond is gone although the address is stored, so the reconnect fails. Only the screen
        // changes, and the host gets no failure callback.
        shadowOf(reader).setBondState(BluetoothDevice.BOND_NONE)
        val activity = startExample()
        idle(1000)
        assertEquals(activity.string(R.string.cmbtk_connect_to_previous_failed), activity.text(R.id.tvTopText))
        assertTrue(activity.failures.isEmpty())
    }

    @Test
    fun withoutBluetoothTheLastPairedReaderIsNotFound() {
        grantBluetoothPermissions()
        BluetoothHelper.setLastPairedBluetoothDevice(RuntimeEnvironment.getApplication(), "00:11:22:33:44:0F")
        // The address is stored but Bluetooth is reported unsupported, so the lookup returns null.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertNull(BluetoothHelper.getLastPairedBTDeviceIfStillPaired(RuntimeEnvironment.getApplication()))
    }

    @Test
    fun advancedPairingListsFoundReadersAndBondsTheTappedOne() {
        grantBluetoothPermissions()
        val activity = startExample()
        // The bottom button opens advanced pairing with its own code. Each Next moves one step
        // towards the device list, where discovery runs.
        activity.click(R.id.btnBottom)
        assertEquals(activity.string(R.string.cmbtk_scan_code_pairing_mode), activity.text(R.id.tvTopText))
        assertEquals("0~abc3001e:true", activity.shownCode())
        activity.click(R.id.btnNext)
        assertEquals(activity.string(R.string.cmbtk_check_device_name), activity.text(R.id.tvTopText))
        activity.click(R.id.btnNext)
        assertEquals(activity.string(R.string.cmbtk_scanning), activity.text(R.id.tvDeviceListInfo))
        assertTrue(adapter.isDiscovering)

        val named = device("00:11:22:33:44:06", "reader one")
        // The classic type supplies the BT Classic part of the descriptor checked below.
        shadowOf(named).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
        found(named)
        found(device("00:11:22:33:44:07", null))
        found(device("00:11:22:33:44:08", "headset", BluetoothClass.Device.Major.AUDIO_VIDEO))
        val list = activity.laidOutDeviceList()
        // The header plus two rows: the unnamed device is kept and shown by its address, and the
        // audio/video device is left out.
        assertEquals(3, list.adapter!!.itemCount)
        assertEquals(activity.string(R.string.cmbtk_devices), (list.getChildAt(0) as TextView).text.toString())
        val first = list.getChildAt(1)
        assertEquals("reader one", first.findViewById<TextView>(R.id.deviceName).text.toString())
        assertEquals("BT Classic - Not Paired", first.findViewById<TextView>(R.id.deviceDescriptor).text.toString())
        assertEquals("00:11:22:33:44:07", list.getChildAt(2).findViewById<TextView>(R.id.deviceName).text.toString())

        // Tapping a device that is not bonded starts bonding.
        first.performClick()
        idle()
        assertEquals(activity.string(R.string.cmbtk_pairing), activity.text(R.id.tvPBText))
    }

    @Test
    fun tappingAReaderThatIsAlreadyBondedConnectsIt() {
        grantBluetoothPermissions()
        val activity = startExample()
        activity.openDeviceList()
        val reader = device("00:11:22:33:44:0E", "reader")
        // Already bonded, so the tap skips bonding, goes straight to connect, and still reports
        // the device as paired.
        shadowOf(reader).setBondState(BluetoothDevice.BOND_BONDED)
        found(reader)
        activity.laidOutDeviceList().getChildAt(1).performClick()
        idle(1000)
        assertEquals(activity.string(R.string.cmbtk_pairing_success), activity.text(R.id.tvTopText))
        assertEquals(listOf(reader), activity.paired)
    }

    @Test
    fun deviceListRefreshesShowsEmptyScansAndBackStepsBackOneScreen() {
        grantBluetoothPermissions()
        val activity = startExample()
        activity.openDeviceList()
        found(device("00:11:22:33:44:09", "reader"))
        val list = activity.findViewById<RecyclerView>(R.id.rvBTDevices)
        // The header and one device.
        assertEquals(2, list.adapter!!.itemCount)

        // Refresh clears the list, header included, and scans again.
        activity.refresh()
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(activity.string(R.string.cmbtk_scanning), activity.text(R.id.tvDeviceListInfo))
        // The refresh cancelled the running discovery: that finish restarts it, the next one ends the scan.
        broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        assertTrue(adapter.isDiscovering)
        broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        assertEquals(activity.string(R.string.cmbtk_no_bt_found), activity.text(R.id.tvDeviceListInfo))

        // Each Back steps one screen back through advanced pairing to the code scan, and the
        // activity stays open.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(activity.string(R.string.cmbtk_check_device_name), activity.text(R.id.tvTopText))
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(activity.string(R.string.cmbtk_scan_code_pairing_mode), activity.text(R.id.tvTopText))
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(activity.string(R.string.cmbtk_scan_code_to_pair), activity.text(R.id.tvTopText))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun scanWithoutMatchTimesOutAndRefreshScansAgain() {
        grantBluetoothPermissions()
        val activity = startExample()
        // After thirty seconds without a match, the scan times out: discovery stops and the screen
        // asks for a refresh.
        idle(30_000)
        assertEquals(activity.string(R.string.cmbtk_tap_refresh), activity.text(R.id.tvBelowText))
        assertFalse(adapter.isDiscovering)
        activity.refresh()
        // Refresh returns to the scanning text and restarts discovery.
        assertEquals(activity.string(R.string.cmbtk_select_advanced_pairing), activity.text(R.id.tvBelowText))
        assertTrue(adapter.isDiscovering)
    }

    @Test
    fun pairingWithoutBondFailsAfterTwentySecondsAndRetryStartsOver() {
        grantBluetoothPermissions()
        val activity = startExample()
        // The name matches but no bond is created. After twenty seconds pairing fails, and the
        // host gets the pairing-failed message.
        found(device("00:11:22:33:44:0A", activity.shownCode().removePrefix("~abc40001:")))
        idle(20_000)
        assertEquals(activity.string(R.string.cmbtk_connection_failed), activity.text(R.id.tvTopText))
        assertEquals(activity.string(R.string.cmbtk_pairing_failed), activity.text(R.id.tvBelowText))
        assertEquals(activity.string(R.string.cmbtk_pairing_failed), activity.failures.single().message)
        // Retry from the failed state goes back to the code scan.
        activity.click(R.id.btnBottom)
        assertEquals(activity.string(R.string.cmbtk_scan_code_to_pair), activity.text(R.id.tvTopText))
    }

    @Test
    fun connectionErrorFailsAndTellsTheHost() {
        grantBluetoothPermissions()
        val activity = startExample()
        val reader = device("00:11:22:33:44:0B", activity.shownCode().removePrefix("~abc40001:"))
        // The connect that follows the bonded broadcast fails here, and the failure passed to the
        // host carries the reader's address.
        found(reader)
        bonded(reader)
        idle(1000)
        assertEquals(activity.string(R.string.cmbtk_connection_failed), activity.text(R.id.tvTopText))
        assertTrue(activity.failures.single().message!!.contains(reader.address))
        assertTrue(activity.connected.isEmpty())
    }

    @Test
    fun bluetoothTurnedOffFailsAndTellsTheHost() {
        grantBluetoothPermissions()
        val activity = startExample()
        // Bluetooth turning off mid-scan is shown below the code and reported to the host with the
        // same text.
        broadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        assertEquals(activity.string(R.string.cmbtk_bt_disabled_err_message), activity.text(R.id.tvBelowText))
        assertEquals(activity.string(R.string.cmbtk_bt_disabled_err_message), activity.failures.single().message)
    }

    @Test
    fun pairNewDeviceDisconnectsForgetsTheReaderAndScansAgain() {
        grantBluetoothPermissions()
        val reader = device("00:11:22:33:44:0C", "reader")
        pairedBefore(reader)
        shadowOf(reader).setCreatedBond(true)
        val activity = startExample()
        // The stored reader reconnects on start and reaches success.
        idle(1000)
        assertEquals(activity.string(R.string.cmbtk_pairing_success), activity.text(R.id.tvTopText))
        val connected = activity.heldReader()
        assertEquals(ConnectionState.Connected, connected.connectionState)

        // Pair new device disconnects the reader, removes its bond, clears the stored address and
        // goes back to scanning.
        activity.click(R.id.btnBottom)
        assertEquals(ConnectionState.Disconnected, connected.connectionState)
        assertEquals(BluetoothDevice.BOND_NONE, reader.bondState)
        assertEquals("", lastPaired())
        assertEquals(activity.string(R.string.cmbtk_scan_code_to_pair), activity.text(R.id.tvTopText))
    }

    /** Refuses the pending request the way the system answers it, which ends that request. */
    private fun refuse(activity: RecordingExampleActivity) {
        // Takes the request the activity made. Its permissions must be exactly the Bluetooth set.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(bluetoothPermissions.toList(), request.requestedPermissions.toList())
        // Builds the answer intent that Activity reads, with every permission denied as -1. It
        // then passes that intent and the same request code to the private dispatch method, which
        // ends the request the way a real denial would.
        val answer = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(request.requestedPermissions.size) { -1 })
        Activity::class.java.getDeclaredMethod("dispatchRequestPermissionsResult", Int::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(activity, request.requestCode, answer)
        idle()
    }

    @Test
    fun refusedPermissionsShowTheRationaleWhoseGrantAsksAgainAndCancelFails() {
        val activity = startExample()
        // Because a rationale may be shown, the refusal leads to the rationale dialog.
        bluetoothPermissions.forEach { shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        refuse(activity)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.string(R.string.cmbtk_rationale_message_bluetooth), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Grant asks again, so a second refusal is needed. Cancel then fails, with the rationale
        // text as the host's failure.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        refuse(activity)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(activity.string(R.string.cmbtk_connection_failed), activity.text(R.id.tvTopText))
        assertEquals(activity.string(R.string.cmbtk_rationale_message_bluetooth), activity.failures.single().message)
    }

    @Test
    fun deniedPermissionsOfferThisAppsSettingsAndCancelFails() {
        val activity = startExample()
        // Without a rationale, the refusal counts as denied, and the dialog offers this app's
        // settings.
        refuse(activity)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The positive button opens the app details settings for this package.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        assertEquals("package:${activity.packageName}", started.data.toString())
        // Cancel on the same dialog reports the permissions-required message as the failure.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(activity.string(R.string.cmbtk_permissions_required_bluetooth), activity.failures.single().message)
    }
}
