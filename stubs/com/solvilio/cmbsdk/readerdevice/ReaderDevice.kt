// Stand-in for the reader SDK's ReaderDevice, which can't be had here.
package com.solvilio.cmbsdk.readerdevice

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.solvilio.cmbsdk.DataManSystem

abstract class ReaderDevice {
    abstract val dataManSystem: DataManSystem

    companion object {
        @JvmStatic
        fun getBluetoothReaderDevice(context: Context, bluetoothDevice: BluetoothDevice): ReaderDevice =
            BluetoothReaderDevice(bluetoothDevice)
    }
}
