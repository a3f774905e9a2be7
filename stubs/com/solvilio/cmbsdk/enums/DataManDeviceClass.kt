// Stand-in for the reader SDK's DataManDeviceClass, which can't be had here.
package com.solvilio.cmbsdk.enums

enum class DataManDeviceClass {
    PhoneCamera,
    BluetoothReader
}
