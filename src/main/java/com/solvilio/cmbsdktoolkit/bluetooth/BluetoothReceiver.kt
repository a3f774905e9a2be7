/*
 * Turns the four Bluetooth broadcasts that onReceive handles into typed callbacks for subclasses,
 * reading each intent's extras first. Other actions, or intents missing the required extras,
 * produce no callback.
 */
package com.solvilio.cmbsdktoolkit.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

abstract class BluetoothReceiver : BroadcastReceiver() {

    abstract fun onEnabledBluetooth()
    abstract fun onDisabledBluetooth()
    abstract fun onFinishDiscovering()
    abstract fun onActionFound(device: BluetoothDevice)
    abstract fun onBondStateChanged(
        bondState: Int,
        prevBondState: Int,
        bluetoothDevice: BluetoothDevice
    )

    /**
     * Missing state extras default to BOND_NONE; the callback is skipped when the intent carries
     * no device.
     */
    private fun dispatchBondStateChanged(intent: Intent) {
        val bondState = intent.getIntExtra(
            BluetoothDevice.EXTRA_BOND_STATE,
            BluetoothDevice.BOND_NONE
        )
        val prevBondState = intent.getIntExtra(
            BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
            BluetoothDevice.BOND_NONE
        )

        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)

        device?.let {
            onBondStateChanged(bondState, prevBondState, it)
        }
    }

    private fun dispatchActionFound(intent: Intent) {
        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        device?.let { onActionFound(it) }
    }

    /**
     * Only the final ON and OFF states produce callbacks; transitional states and a missing extra,
     * which yields the default, match neither branch and are ignored.
     */
    private fun dispatchStateChanged(intent: Intent) {
        val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -BluetoothAdapter.ERROR)
        when (state) {
            BluetoothAdapter.STATE_OFF -> onDisabledBluetooth()
            BluetoothAdapter.STATE_ON -> onEnabledBluetooth()
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            BluetoothAdapter.ACTION_STATE_CHANGED -> dispatchStateChanged(intent)
            // This broadcast needs no extras here, so it calls the subclass directly.
            BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> onFinishDiscovering()
            BluetoothDevice.ACTION_FOUND -> dispatchActionFound(intent)
            BluetoothDevice.ACTION_BOND_STATE_CHANGED -> dispatchBondStateChanged(intent)
        }
    }
}
