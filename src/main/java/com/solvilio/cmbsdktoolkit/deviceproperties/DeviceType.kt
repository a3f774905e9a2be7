package com.solvilio.cmbsdktoolkit.deviceproperties

import com.solvilio.cmbsdk.enums.DataManDeviceClass
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Describes the different types of Reader Devices.
 *
 *
 */
@JsonClass(generateAdapter = false)
enum class DeviceType(val value: Int, val description: String) {
    /**
     * The JSON names equal description, so Moshi reads and writes these strings rather than value.
     */
    @Json(name = "DATAMAN")
    DataMan(0, "DATAMAN"), // Value of 0 represents DataMan devices

    @Json(name = "CAMERA")
    Camera(1, "CAMERA"), // Value of 1 is used as the integer representation of Camera Device type

    @Json(name = "UNIVERSAL")
    Universal(2, "UNIVERSAL")
    ;

    companion object {
        /**
         * Maps the Type of ReaderDevice as derived from the SDK to the corresponding DeviceType.
         *
         * @param deviceClass DataManDeviceClass native to the SDK to be translated into a DeviceType.
         * @return DeviceType - Either a DataMan or Camera Device type.
         */
        @JvmStatic
        fun getDeviceTypeFromDeviceClass(deviceClass: DataManDeviceClass): DeviceType {
            // Only PhoneCamera maps to Camera. Every other device class falls back to DataMan, so
            // Universal is never returned here.
            return when (deviceClass) {
                DataManDeviceClass.PhoneCamera -> Camera
                else -> DataMan
            }
        }
    }
}
