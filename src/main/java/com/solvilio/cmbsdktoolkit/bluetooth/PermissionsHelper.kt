/*
 * Checks and requests, on behalf of a Fragment, the runtime permissions needed for Bluetooth
 * pairing, and reports each outcome through PermissionsHelperListener. requestNecessaryPermissions
 * either reports success, asks the listener to show a rationale, or starts the system request with
 * REQ_CODE. The fragment must then pass the system result to onRequestPermissionResult, which
 * reports success, a rationale or a denial dialog. Whether the device runs below API S decides
 * both the permission set and whether the Location or the Bluetooth variant of each dialog is
 * shown.
 */
package com.solvilio.cmbsdktoolkit.bluetooth

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

class PermissionsHelper(private val fragment: Fragment, private val permissionsHelperListener: PermissionsHelperListener) {
    /**
     * Below API S, Bluetooth scanning depends on fine location; from S on, the separate
     * BLUETOOTH_SCAN and BLUETOOTH_CONNECT permissions apply instead.
     */
    private val permissions: Array<String> = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    } else {
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    }

    private fun showDeniedDialog() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            permissionsHelperListener.showDeniedDialogLocation()
        } else {
            permissionsHelperListener.showDeniedDialogBluetooth()
        }
    }

    private fun showRationale() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            permissionsHelperListener.showRationaleLocation()
        } else {
            permissionsHelperListener.showRationaleBluetooth()
        }
    }

    /**
     * Returns true as soon as any one permission wants a rationale; a null array returns false.
     */
    private fun shouldShowRationale(notGrantedPermissions: Array<String>?): Boolean {
        if (notGrantedPermissions != null) {
            for (permission in notGrantedPermissions) {
                if (fragment.shouldShowRequestPermissionRationale(permission)) {
                    return true
                }
            }
        }
        return false
    }

    private fun getNotGrantedPermissions(): Array<String>? {
        // Returns null when the fragment is not attached to an activity, and callers treat null as
        // not granted.
        val activity: FragmentActivity = fragment.activity ?: return null
        val notGranted = ArrayList<String>()
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                notGranted.add(permission)
            }
        }
        return notGranted.toTypedArray()
    }

    interface PermissionsHelperListener {
        fun onPermissionsGranted()
        fun showRationaleLocation()
        fun showRationaleBluetooth()
        fun showDeniedDialogLocation()
        fun showDeniedDialogBluetooth()
    }

    fun requestNecessaryPermissions() {
        // Runtime permissions exist only from API M, so older devices count as granted straight
        // away.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            permissionsHelperListener.onPermissionsGranted()
            return
        }
        val notGrantedPermissions = getNotGrantedPermissions()
        // A detached fragment gives null here, which counts as not granted.
        // shouldShowRationale(null) is then false, so the flow falls through to
        // performRequestPermissions.
        val isGranted = notGrantedPermissions != null && notGrantedPermissions.isEmpty()
        if (isGranted) {
            permissionsHelperListener.onPermissionsGranted()
        } else if (shouldShowRationale(notGrantedPermissions)) {
            showRationale()
        } else {
            performRequestPermissions()
        }
    }

    /**
     * No request code is checked here, so the caller must forward only the results for REQ_CODE.
     */
    fun onRequestPermissionResult(permissions: Array<String>, grantResults: IntArray) {
        // Any entry equal to PERMISSION_DENIED or -2 counts as refused. An empty grantResults, from
        // an interrupted request, counts as refused too.
        val isGranted = grantResults.isNotEmpty() &&
            !grantResults.contains(PackageManager.PERMISSION_DENIED) && !grantResults.contains(-2)
        if (isGranted) {
            permissionsHelperListener.onPermissionsGranted()
        } else if (shouldShowRationale(permissions)) {
            showRationale()
        } else {
            showDeniedDialog()
        }
    }

    /**
     * Below API M nothing is requested and no callback follows, but requestNecessaryPermissions
     * has already reported success before reaching this point.
     */
    fun performRequestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fragment.requestPermissions(permissions, REQ_CODE)
        }
    }

    fun arePermissionsGranted(): Boolean {
        val notGrantedPermissions = getNotGrantedPermissions()
        return notGrantedPermissions != null && notGrantedPermissions.isEmpty()
    }

    companion object {
        const val REQ_CODE = 1001
    }
}
