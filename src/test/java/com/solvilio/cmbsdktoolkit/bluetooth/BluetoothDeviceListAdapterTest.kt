/*
 * Checks the device list adapter. The header row comes only with the first device, a device with
 * an address already listed is refused, and clearing empties the list, header included.
 */
package com.solvilio.cmbsdktoolkit.bluetooth

import android.bluetooth.BluetoothAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BluetoothDeviceListAdapterTest {

    @Test
    fun headerComesWithTheFirstDeviceAndPositionsCountIt() {
        val adapter = BluetoothDeviceListAdapter(object : BluetoothDeviceListAdapter.DeviceClickListener {
            override fun onDeviceClick(position: Int) {}
        })
        val bluetooth = BluetoothAdapter.getDefaultAdapter()
        val first = bluetooth.getRemoteDevice("00:11:22:33:44:55")
        val second = bluetooth.getRemoteDevice("00:11:22:33:44:66")
        // An empty list has no header either.
        assertEquals(0, adapter.itemCount)

        assertTrue(adapter.insertNewDevice(first))
        // An equal device for an address already listed is refused, and the call returns false.
        assertFalse(adapter.insertNewDevice(bluetooth.getRemoteDevice("00:11:22:33:44:55")))
        assertTrue(adapter.insertNewDevice(second))
        assertEquals(3, adapter.itemCount)
        // Type 0 is the header at position 0, and devices start at position 1, so getItem(1) is
        // the first device.
        assertEquals(listOf(0, 1, 1), (0..2).map { adapter.getItemViewType(it) })
        assertSame(first, adapter.getItem(1))
        assertSame(second, adapter.getItem(2))

        adapter.clearDevices()
        assertEquals(0, adapter.itemCount)
    }
}
