// Stand-in for the reader SDK's BluetoothReaderDevice, which can't be had here: no radio link is
// made. connect() answers after a short delay on the main thread, failing when the Bluetooth
// device is not bonded.
package com.solvilio.cmbsdk.readerdevice

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.os.Handler
import android.os.Looper
import com.solvilio.cmbsdk.DataManSystem
import com.solvilio.cmbsdk.enums.ConnectionState
import com.solvilio.cmbsdk.enums.DataManDeviceClass

@SuppressLint("MissingPermission")
class BluetoothReaderDevice(private val bluetoothDevice: BluetoothDevice) : ReaderDevice() {

    var connectionState = ConnectionState.Disconnected
        private set

    val bluetoothDeviceAddress: String
        get() = bluetoothDevice.address

    override val dataManSystem = DataManSystem(DataManDeviceClass.BluetoothReader) {
        connectionState == ConnectionState.Connected
    }

    fun connect(listener: (ReaderDevice, Throwable?) -> Unit) {
        connectionState = ConnectionState.Connecting
        Handler(Looper.getMainLooper()).postDelayed({
            // A disconnect() in the meantime ends the attempt without an answer.
            if (connectionState != ConnectionState.Connecting) {
                return@postDelayed
            }
            if (bluetoothDevice.bondState == BluetoothDevice.BOND_BONDED) {
                connectionState = ConnectionState.Connected
                listener(this, null)
            } else {
                connectionState = ConnectionState.Disconnected
                listener(this, Exception("${bluetoothDevice.address} is not paired"))
            }
        }, CONNECT_DELAY_MS)
    }

    fun disconnect() {
        connectionState = ConnectionState.Disconnected
    }

    companion object {
        private const val CONNECT_DELAY_MS = 500L
    }
}
