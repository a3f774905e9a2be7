/*
 * Feeds broadcasts straight into a BluetoothReceiver's onReceive and records which callback each
 * one reaches. This pins down how intents map to calls, which are dropped, and what defaults fill
 * missing extras.
 */
package com.solvilio.cmbsdktoolkit.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BluetoothReceiverTest {

    private val calls = mutableListOf<String>()

    /**
     * Each override appends a token, so the list order is the order of dispatch.
     */
    private val receiver = object : BluetoothReceiver() {
        override fun onEnabledBluetooth() { calls += "on" }
        override fun onDisabledBluetooth() { calls += "off" }
        override fun onFinishDiscovering() { calls += "finished" }
        override fun onActionFound(device: BluetoothDevice) { calls += "found ${device.address}" }
        override fun onBondStateChanged(bondState: Int, prevBondState: Int, bluetoothDevice: BluetoothDevice) {
            calls += "bond $bondState $prevBondState ${bluetoothDevice.address}"
        }
    }

    private fun receive(intent: Intent) = receiver.onReceive(RuntimeEnvironment.getApplication(), intent)

    @Test
    fun dispatchesTheFourBroadcastsAndDropsTheRest() {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        val stateChanged = BluetoothAdapter.ACTION_STATE_CHANGED
        // Only the ON and OFF states call back. Turning off and a missing state extra reach no
        // callback.
        receive(Intent(stateChanged).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        receive(Intent(stateChanged).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF))
        receive(Intent(stateChanged))
        receive(Intent(stateChanged).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        receive(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        // A found broadcast without a device is dropped.
        receive(Intent(BluetoothDevice.ACTION_FOUND))
        receive(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        // A bond change without a device is dropped. With a device but no states, both states
        // default to BOND_NONE, as the expected token shows.
        receive(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED))
        receive(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        // Discovery started has no callback and is ignored.
        receive(Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED))

        val none = BluetoothDevice.BOND_NONE
        assertEquals(listOf("on", "off", "finished", "found ${device.address}", "bond $none $none ${device.address}"), calls)
    }
}
