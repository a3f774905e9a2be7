/*
 * Callback contract reporting Bluetooth enable/disable changes, discovered devices, discovery
 * completion and device bond-state changes to an implementer.
 */
package com.solvilio.cmbsdktoolkit.bluetooth.listener

import android.bluetooth.BluetoothDevice

/**
 * Defines either Bluetooth discovery or enable/disable progression.
 *
 */
interface BluetoothHelperListener {
    fun onEnabledBluetooth()

    fun onDisabledBluetooth()

    fun onFinishDiscovery()

    fun onBluetoothDeviceDiscovered(device: BluetoothDevice)

    /**
     * The new bond state comes first and the previous one second, both as plain Int values.
     */
    fun onBondStateChanged(bondState: Int, prevBondState: Int, bluetoothDevice: BluetoothDevice)
}
