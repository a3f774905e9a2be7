/*
 * Hosts the toolkit's screens. On first creation it shows the Bluetooth pairing screen. When that
 * screen reports a connected reader, it swaps in the symbology settings for that reader. The
 * pairing fragment reports to this activity as its listener, and the paired and failed callbacks
 * do nothing here.
 */
package com.solvilio.cmbsdktoolkit.example

import android.bluetooth.BluetoothDevice
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.solvilio.cmbsdk.readerdevice.BluetoothReaderDevice
import com.solvilio.cmbsdktoolkit.bluetooth.BluetoothPairingFragment
import com.solvilio.cmbsdktoolkit.bluetooth.listener.BluetoothPairingFragmentListener
import com.solvilio.cmbsdktoolkit.symbologies.SymbologySettingsFragment

/**
 * The host app's part: shows the pairing screen, and the symbology settings of the reader it
 * connects.
 */
open class ExampleActivity : AppCompatActivity(), BluetoothPairingFragmentListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation, because after recreation the fragment manager restores the
        // fragment already in place, and replacing it would reset it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, BluetoothPairingFragment.newInstance(), BluetoothPairingFragment.TAG)
                .commit()
        }
    }

    override fun onBluetoothReaderDeviceConnected(readerDevice: BluetoothReaderDevice) {
        // Added to the back stack, so Back returns from the settings to the pairing screen.
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, SymbologySettingsFragment.newInstance(readerDevice), SymbologySettingsFragment.TAG)
            .addToBackStack(null)
            .commit()
    }

    override fun onBluetoothDevicePaired(device: BluetoothDevice) {}

    override fun onBluetoothDeviceConnectionFailed(error: Throwable) {}
}
