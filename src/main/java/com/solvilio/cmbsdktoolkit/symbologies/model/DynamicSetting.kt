/*
 * Models settings list entries as either a titled header or an item parsed from JSON, and each
 * entry carries an Int view type. An Item's type is derived once, at construction, from its
 * command's commandType. A Header's type is always HEADER.
 */
package com.solvilio.cmbsdktoolkit.symbologies.model

import com.solvilio.cmbsdktoolkit.deviceproperties.DeviceType
import com.solvilio.cmbsdktoolkit.dmcc.model.DmCommand
import com.solvilio.cmbsdktoolkit.dmcc.model.DmccType
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

sealed class DynamicSetting(val type: Int) {

    @JsonClass(generateAdapter = true)
    data class Item(
        @Json(name = "SettingName") val name: String,
        @Json(name = "Command") val command: DmCommand,
        @Json(name = "SubSettings") val subSettings: DynamicSubsettings?,
        @Json(name = "Device") val device: DeviceType,

		@Transient var showSubsettings: Boolean? = null,
		@Transient var settingsGroup: String? = null,            // Group/Decoder the setting belongs to

    ) : DynamicSetting(
        when (command.commandType) {
            /**
             * Because the when is used as an expression, it must cover every DmccType. For
             * example, a Toggle command gives type 1.
             */
            DmccType.Toggle -> ITEM_TOGGLE
            DmccType.Enumeration -> ITEM_ENUM
            DmccType.Numeric -> ITEM_NUMERIC
            DmccType.Range -> ITEM_RANGE
            DmccType.Text -> ITEM_TEXT
        }
    )

    data class Header(val title: String) : DynamicSetting(HEADER)

    companion object {
        // The constants are distinct, so view types never collide. Only HEADER (0) gets its own
        // layout in the adapter.
        const val HEADER = 0
        const val ITEM_TOGGLE = 1
        const val ITEM_ENUM= 2
        const val ITEM_NUMERIC = 3
        const val ITEM_RANGE = 4
        const val ITEM_TEXT = 5
    }
}
