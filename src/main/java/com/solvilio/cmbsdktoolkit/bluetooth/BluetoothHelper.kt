/*
 * Drives Bluetooth device discovery for a fragment-based screen and keeps the last paired device's
 * address in private shared preferences. The caller registers the internal receiver with
 * registerBluetoothStateChanged before scanning, so that state, found-device, bond and
 * discovery-finished broadcasts reach the BluetoothHelperListener, and unregisters it when done.
 * startDiscovery checks permissions, location on older Android versions and adapter state before
 * scanning. It restarts a running scan by cancelling it and relaunching from the
 * discovery-finished broadcast through the restartDiscovery flag.
 */
package com.solvilio.cmbsdktoolkit.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.fragment.app.Fragment
import com.solvilio.cmbsdktoolkit.R
import com.solvilio.cmbsdktoolkit.bluetooth.listener.BluetoothHelperListener

@SuppressLint("MissingPermission")
class BluetoothHelper(private val listener: BluetoothHelperListener?) {

    companion object {
        private val TAG = BluetoothHelper::class.java.name
        /**
         * Request code for the enable-Bluetooth activity; the fragment given to startDiscovery
         * gets the result under this code.
         */
        const val REQUEST_ENABLE_BT = 1002
        const val KITE_UUID_PREFIX = "~abc40001:"

        private fun getPreferences(context: Context?): SharedPreferences? {
            return context?.getSharedPreferences("cmbsdktoolkit_prefs", Context.MODE_PRIVATE)
        }

        /**
         * Writes under the same key the getters below read; apply saves asynchronously, and a null
         * context does nothing.
         */
        @JvmStatic
        fun setLastPairedBluetoothDevice(context: Context?, lastPairedMac: String) =
            getPreferences(context)?.edit()?.putString("last_paired_kite", lastPairedMac)?.apply()

        @JvmStatic
        fun getLastPairedBluetoothDeviceAddress(context: Context?): String? {
            // Returns null only for a null context; otherwise the stored address, or the default
            // when none was saved.
            return getPreferences(context)?.getString("last_paired_kite", "")
        }

        @JvmStatic
        fun getLastPairedBTDeviceIfStillPaired(context: Context?): BluetoothDevice? {
            // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S). Before that,
            // bonded devices can be read without it. Without the permission, or without Bluetooth,
            // this returns null.
            if (context != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.BLUETOOTH_CONNECT
                ) == PackageManager.PERMISSION_GRANTED)
            ) {
                val lastPairedDevice = getLastPairedBluetoothDeviceAddress(context)

                // A missing adapter counts as having no bonded devices, so the result is null.
                for (device in BluetoothAdapter.getDefaultAdapter()?.bondedDevices ?: emptySet()) {
                    if (device.address == lastPairedDevice) {
                        return device
                    }
                }
            }
            return null
        }

        /**
         * Removes the bond of the stored device only while it is still bonded; any Exception from
         * the lookup or the reflective call is caught and ignored, so failure is silent.
         */
        internal fun unpairLastPairedBluetoothDevice(context: Context?) {
            @Suppress("TooGenericExceptionCaught")
            try {
                val lastPairedDevice = getLastPairedBTDeviceIfStillPaired(context)
                lastPairedDevice?.let {
                    // removeBond is hidden API, so it is called via reflection
                    val removeBondMethod = it.javaClass.getMethod("removeBond")
                    removeBondMethod.invoke(it)
                }
            } catch (e: Exception) {
            }
        }
    }

    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    /**
     * Set when startDiscovery cancels a scan in progress; the receiver consumes it once to start a
     * new scan instead of reporting the finish.
     */
    private var restartDiscovery = false

    /**
     * Does nothing if there is no adapter, it is already on, or no fragment is given.
     */
    private fun requestBluetoothEnable(fragment: Fragment?) {
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled && fragment != null) {
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                fragment.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
            }
        }
    }

    private fun showLocationOffDialog(context: Context) {
        val builder = AlertDialog.Builder(context)
        val alert = builder.setMessage(R.string.cmbtk_location_off_warning)
            .setPositiveButton(R.string.cmbtk_go_to_settings) { dialog, id ->
                openLocationSettings(context, dialog, id)
            }
            .setNegativeButton(R.string.cmbtk_dialog_close, null)
        alert.show()
    }

    /**
     * Treated as off when no LocationManager is available.
     */
    private fun isLocationEnabled(context: Context): Boolean {
        val locationManager = ContextCompat.getSystemService(context, LocationManager::class.java)
        locationManager?.let {
            return LocationManagerCompat.isLocationEnabled(it)
        }
        return false
    }

    private fun openLocationSettings(context: Context, dialog: DialogInterface, id: Int) {
        context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    /**
     * Forwards each broadcast callback to the listener, except that a discovery finish is
     * swallowed and turned into a new scan while restartDiscovery is set.
     */
    private val mBluetoothReceiver: BluetoothReceiver =
        object : BluetoothReceiver() {
            override fun onEnabledBluetooth() {
                listener?.onEnabledBluetooth()
            }

            override fun onDisabledBluetooth() {
                listener?.onDisabledBluetooth()
            }

            override fun onFinishDiscovering() {
                // Clearing the flag before restarting makes the next finish reach the listener
                // normally.
                if (restartDiscovery) {
                    restartDiscovery = false
                    bluetoothAdapter?.startDiscovery()
                } else {
                    listener?.onFinishDiscovery()
                }
            }

            override fun onActionFound(device: BluetoothDevice) {
                listener?.onBluetoothDeviceDiscovered(device)
            }

            override fun onBondStateChanged(
                bondState: Int,
                prevBondState: Int,
                bluetoothDevice: BluetoothDevice
            ) {
                listener?.onBondStateChanged(bondState, prevBondState, bluetoothDevice)
            }
        }

    fun getBondedDevices(): Set<BluetoothDevice>? {
        return bluetoothAdapter?.bondedDevices
    }

    fun registerBluetoothStateChanged(context: Context) {
        val filter = IntentFilter()
        // The four actions are added only when a listener exists; with a null listener the
        // receiver is registered with an empty filter and gets none of these broadcasts.
        listener?.let {
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            filter.addAction(BluetoothDevice.ACTION_FOUND)
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        }
        context.registerReceiver(mBluetoothReceiver, filter)
    }

    fun unregisterBluetoothStateChanged(context: Context?) {
        context?.unregisterReceiver(mBluetoothReceiver)
    }

    /**
     * The permission flag comes from the caller and is not checked here; when it is false nothing
     * is cancelled.
     */
    fun stopDiscovery(arePermissionsGranted: Boolean) {
        if (arePermissionsGranted) {
            bluetoothAdapter?.cancelDiscovery()
        }
    }

    /**
     * Checks run in order: permissions, then location services below Android 12, then adapter
     * state. A disabled adapter triggers the enable request and returns without scanning, so
     * scanning starts only on a later call.
     */
    fun startDiscovery(fragment: Fragment, arePermissionsGranted: Boolean) {
        if (!arePermissionsGranted) {
            return
        }

        if (bluetoothAdapter != null) {
            // Before Android 12, finding nearby devices depends on location services being on, so
            // a dialog offering the location settings is shown instead.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S) &&
                !isLocationEnabled(fragment.requireContext())) {
                showLocationOffDialog(fragment.requireContext())
                return
            }
            if (!bluetoothAdapter.isEnabled) {
                requestBluetoothEnable(fragment)
            } else {
                // We have everything we need to start discovery...

                if (bluetoothAdapter.isDiscovering) {
                    // We are already running discovery, so the very first thing we need to do is to stop it (so that we can start fresh with a new full discovery).
                    bluetoothAdapter.cancelDiscovery()
                    // Set a flag to let the ACTION_DISCOVERY_FINISHED registered receiver know that we should restart discovery after finish.  Otherwise, it will be reported to the listener as a finished discovery.
                    restartDiscovery = true
                } else {
                    bluetoothAdapter.startDiscovery()
                }
            }
        }
    }
}
