/*
 * Serves as a Moshi @FromJson hook for a parsed list of setting items for one device class. It
 * drops items meant for other devices, then stamps each remaining item's sub-setting entries with
 * their group's key.
 */
package com.solvilio.cmbsdktoolkit.symbologies.model

import com.solvilio.cmbsdk.enums.DataManDeviceClass
import com.solvilio.cmbsdktoolkit.deviceproperties.DeviceType
import com.squareup.moshi.FromJson

class SymbologyCategoryAdapter(private val deviceClass: DataManDeviceClass) {

    private fun isForDevice(setting: DynamicSetting.Item): Boolean {
        // Universal items pass for any device; others must match the type derived from
        // deviceClass.
        return (setting.device == DeviceType.Universal ||
                setting.device == DeviceType.getDeviceTypeFromDeviceClass(deviceClass))
    }

    @FromJson
    fun fromJson(settings: MutableList<DynamicSetting.Item>) : MutableList<DynamicSetting.Item> {
        // filter out symbologies not for current device
        settings.retainAll { isForDevice(it) }
        for (symbology in settings) {
            // update settingsGroup values to match top-level keys
            symbology.subSettings?.options?.run{ forEach { it.settingsGroup = DynamicSubsettings.OPTIONS_KEY }}
            symbology.subSettings?.codeSize?.run{ forEach { it.settingsGroup = DynamicSubsettings.CODE_SIZE_KEY }}
            symbology.subSettings?.subtypes?.run{ forEach { it.settingsGroup = DynamicSubsettings.SUBTYPES_KEY }}
        }
        // The same list object, mutated in place, is returned.
        return settings
    }
}
