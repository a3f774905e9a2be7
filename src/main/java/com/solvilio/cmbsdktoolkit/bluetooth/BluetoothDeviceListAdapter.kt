/*
 * Backs a RecyclerView list of discovered Bluetooth devices shown under one section header.
 * Adapter position 0 is the header and positions 1..n map to devices[0..n-1], so every device
 * lookup subtracts one; with no devices the list shows nothing, header included. Devices arrive
 * one at a time through insertNewDevice, which skips duplicates and sends matching insert
 * notifications. Clicks on device rows reach the DeviceClickListener as adapter positions, which
 * getItem turns back into devices.
 */
package com.solvilio.cmbsdktoolkit.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import com.solvilio.cmbsdktoolkit.R

@SuppressLint("MissingPermission")
class BluetoothDeviceListAdapter(private val onDeviceClickListener: DeviceClickListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds only devices; the header row is not stored here but added by getItemCount and
     * getItemViewType.
     */
    private var devices = mutableListOf<BluetoothDevice>()

    /**
     * Returns true only for a new device. Example: the third distinct device lands at devices[2]
     * and is announced at adapter position 3, one past its list index because of the header.
     */
    fun insertNewDevice(device: BluetoothDevice): Boolean {
        if (!devices.contains(device)) {
            devices.add(device)
            if (devices.size == 1) {
                // first device also brings in the section header
                notifyItemRangeInserted(0, 2)
            } else {
                notifyItemInserted(devices.size)
            }
            return true
        }
        return false
    }

    /**
     * Replaces the list with a copy and sends no change notification, so the view shows the new
     * list only after a separate notify.
     */
    @JvmName("setFoundDevices")
    fun setDevices(foundDevices: List<BluetoothDevice>) {
        this.devices = foundDevices.toMutableList()
    }

    fun clearDevices() {
        // The count is read before clearing because afterwards getItemCount returns 0 and the
        // removal range would be empty.
        val itemCount = itemCount
        devices.clear()
        notifyItemRangeRemoved(0, itemCount)
    }

    /**
     * Takes an adapter position, not a list index: position 1 returns devices[0]. Callers must
     * pass a device row, since position 0 is the header and has no device.
     */
    fun getItem(position: Int): BluetoothDevice = devices[position - 1]

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(viewGroup.context)
        return if (viewType == 0) {
            val deviceListItemView = inflater.inflate(
                R.layout.cmbtk_bluetooth_connect_selector_section,
                viewGroup,
                false
            )
            DeviceListSectionViewHolder(deviceListItemView)
        } else {
            val deviceListItemView =
                inflater.inflate(R.layout.cmbtk_bluetooth_connect_selector_item, viewGroup, false)

            DeviceListItemViewHolder(deviceListItemView)
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == 0) {
            (viewHolder as? DeviceListSectionViewHolder)?.bindSection(
                R.string.cmbtk_devices
            )
        } else {
            val device = devices[position - 1]
            (viewHolder as? DeviceListItemViewHolder)?.bindDevice(device)
        }
    }

    /**
     * One extra item for the header once any device exists: 3 devices give 4 items, 0 devices give
     * 0.
     */
    override fun getItemCount(): Int = devices.size.let {
        if (it > 0) {
            it + 1
        } else {
            0
        }
    }

    override fun getItemViewType(position: Int): Int =
        if (position == 0 || position == devices.size + 1) {
            0
        } else {
            1
        }

    inner class DeviceListItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private fun getTypeName(type: Int): String =
            when (type) {
                BluetoothDevice.DEVICE_TYPE_CLASSIC -> "BT Classic"
                BluetoothDevice.DEVICE_TYPE_DUAL -> "Dual"
                BluetoothDevice.DEVICE_TYPE_LE -> "BLE"
                else -> "Type Unknown"
            }

        private fun getBondStateName(type: Int): String =
            when (type) {
                BluetoothDevice.BOND_BONDED -> "Paired"
                BluetoothDevice.BOND_BONDING -> "Pairing"
                BluetoothDevice.BOND_NONE -> "Not Paired"
                else -> "Pairing State Unknown"
            }

        /**
         * adapterPosition includes the header offset, so the listener's position suits getItem
         * rather than direct indexing into a device list.
         */
        private fun onItemClick(adapter: BluetoothDeviceListAdapter, viewHolder: DeviceListItemViewHolder, view: View) {
            adapter.onDeviceClickListener.onDeviceClick(viewHolder.adapterPosition)
        }

        init {
            itemView.setOnClickListener { view ->
                onItemClick(this@BluetoothDeviceListAdapter, this, view)
            }
        }

        /**
         * Shows the device name, or the MAC address when no name is known, plus a descriptor such
         * as "BLE - Paired" built from the two lookups above.
         */
        fun bindDevice(device: BluetoothDevice) {
            val deviceName: TextView? = itemView.findViewById(R.id.deviceName)
            val deviceDescriptor: TextView? = itemView.findViewById(R.id.deviceDescriptor)
            deviceName?.text = device.name ?: device.address

            val typeString = getTypeName(device.type)
            val bondString = getBondStateName(device.bondState)

            deviceDescriptor?.text = "$typeString - $bondString"
        }
    }


    inner class DeviceListSectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The title is set only if the section layout's root view is itself a TextView.
         */
        fun bindSection(@StringRes sectionTitle: Int) {
            (itemView as? TextView)?.setText(sectionTitle)
        }
    }

    interface DeviceClickListener {
        fun onDeviceClick(position: Int)
    }
}
