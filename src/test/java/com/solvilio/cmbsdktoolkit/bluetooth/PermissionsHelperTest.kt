/*
 * Tests how PermissionsHelper turns permission results into listener callbacks, and when it asks
 * for the Bluetooth scan and connect permissions. Each callback appends a label to outcomes, so
 * one assertion checks both which callbacks fired and their order. attachedHelper first commits a
 * Fragment to a Robolectric activity, because the helper works through that fragment's activity,
 * whose package manager the tests shadow. A fragment that was never attached is covered
 * separately.
 */
package com.solvilio.cmbsdktoolkit.bluetooth

import android.content.pm.PackageManager
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.solvilio.cmbsdktoolkit.example.bluetoothPermissions
import com.solvilio.cmbsdktoolkit.example.grantBluetoothPermissions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionsHelperTest {

    /**
     * Filled in call order and never cleared, so each test's final assertion covers every callback
     * the test caused.
     */
    private val outcomes = mutableListOf<String>()

    private val listener = object : PermissionsHelper.PermissionsHelperListener {
        override fun onPermissionsGranted() { outcomes += "granted" }
        override fun showRationaleLocation() { outcomes += "rationale location" }
        override fun showRationaleBluetooth() { outcomes += "rationale" }
        override fun showDeniedDialogLocation() { outcomes += "denied location" }
        override fun showDeniedDialogBluetooth() { outcomes += "denied" }
    }

    private fun attachedHelper(): Pair<PermissionsHelper, Fragment> {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = Fragment()
        // commitNow attaches the fragment at once, so requireActivity works as soon as the helper
        // is built.
        activity.supportFragmentManager.beginTransaction().add(fragment, "probe").commitNow()
        return PermissionsHelper(fragment, listener) to fragment
    }

    @Test
    fun anyRefusalCountsAndTheRationaleDecidesWhichDialogShows() {
        val (helper, fragment) = attachedHelper()
        val granted = PackageManager.PERMISSION_GRANTED
        // An empty result array counts as a refusal and gives "denied", not "granted".
        helper.onRequestPermissionResult(bluetoothPermissions, intArrayOf())
        helper.onRequestPermissionResult(bluetoothPermissions, intArrayOf(granted, granted))
        // Any code other than PERMISSION_GRANTED counts as a refusal, not only PERMISSION_DENIED.
        helper.onRequestPermissionResult(bluetoothPermissions, intArrayOf(granted, -2))
        // With the rationale flag set for the connect permission, the same refusal now gives the
        // rationale callback instead of the denied dialog.
        shadowOf(fragment.requireActivity().packageManager)
            .setShouldShowRequestPermissionRationale(bluetoothPermissions[1], true)
        helper.onRequestPermissionResult(bluetoothPermissions, intArrayOf(granted, PackageManager.PERMISSION_DENIED))
        assertEquals(listOf("denied", "granted", "denied", "rationale"), outcomes)
    }

    @Test
    fun requestAsksOnlyWhileSomethingIsMissingAndADetachedFragmentHasNothingGranted() {
        val (helper, fragment) = attachedHelper()
        assertFalse(helper.arePermissionsGranted())
        // Checking whether permissions are granted asks for nothing by itself.
        assertEquals(null, shadowOf(fragment.requireActivity()).lastRequestedPermission)
        helper.requestNecessaryPermissions()
        assertEquals(bluetoothPermissions.toList(),
            shadowOf(fragment.requireActivity()).lastRequestedPermission.requestedPermissions.toList())
        grantBluetoothPermissions()
        assertTrue(helper.arePermissionsGranted())
        // Once everything is granted, a request reports granted straight away; outcomes holds only
        // that entry because the first request produced no callback.
        helper.requestNecessaryPermissions()
        assertEquals(listOf("granted"), outcomes)
        // A Fragment never added to an activity reports nothing granted instead of failing.
        assertFalse(PermissionsHelper(Fragment(), listener).arePermissionsGranted())
    }
}
