package com.solvilio.cmbsdktoolkit.bluetooth.listener

import android.bluetooth.BluetoothDevice
import com.solvilio.cmbsdk.readerdevice.BluetoothReaderDevice

/**
 * Defines a Fragment listener that is notified of any Bluetooth connection events.
 */
interface BluetoothPairingFragmentListener {
    fun onBluetoothReaderDeviceConnected(readerDevice: BluetoothReaderDevice)

    fun onBluetoothDevicePaired(device: BluetoothDevice)

    /**
     * Connection failures arrive here as the raised Throwable, instead of through the connected
     * callback.
     */
    fun onBluetoothDeviceConnectionFailed(error: Throwable)
}
