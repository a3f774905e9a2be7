/*
 * Shared Robolectric helpers for the example tests: a recording subclass of ExampleActivity, the
 * Bluetooth permission set, and main-looper control. Each recording override appends what it hears
 * and then calls super, so the activity's own handling still runs. startExample turns the default
 * adapter on before building the activity, so the activity starts with Bluetooth already enabled.
 */
package com.solvilio.cmbsdktoolkit.example

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Looper
import com.solvilio.cmbsdk.readerdevice.BluetoothReaderDevice
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The example activity, recording what its listener hears. Tests start it as an app starts it.
 */
class RecordingExampleActivity : ExampleActivity() {
    /**
     * The lists fill in call order and nothing here clears them.
     */
    val paired = mutableListOf<BluetoothDevice>()
    val connected = mutableListOf<BluetoothReaderDevice>()
    val failures = mutableListOf<Throwable>()

    override fun onBluetoothDevicePaired(device: BluetoothDevice) {
        paired += device
        super.onBluetoothDevicePaired(device)
    }

    override fun onBluetoothReaderDeviceConnected(readerDevice: BluetoothReaderDevice) {
        connected += readerDevice
        super.onBluetoothReaderDeviceConnected(readerDevice)
    }

    override fun onBluetoothDeviceConnectionFailed(error: Throwable) {
        failures += error
        super.onBluetoothDeviceConnectionFailed(error)
    }
}

/**
 * Order matters: PermissionsHelperTest reads index 1 as the connect permission and compares
 * requested permissions with this exact order.
 */
val bluetoothPermissions = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

/**
 * Grants go to the application, so every activity and fragment in the test sees them.
 */
fun grantBluetoothPermissions() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*bluetoothPermissions)

fun startExample(): RecordingExampleActivity {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    // The idle after setup runs whatever the activity posted to the main looper while starting.
    return Robolectric.buildActivity(RecordingExampleActivity::class.java).setup().get().also { idle() }
}

/**
 * Advances the paused main looper's clock by millis and runs every task then due; the default 0
 * runs only work already due.
 */
fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
