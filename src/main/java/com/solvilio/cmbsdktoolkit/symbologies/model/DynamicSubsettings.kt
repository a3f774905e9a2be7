/*
 * Holds the three optional groups of sub-settings for a symbology; each is a nullable item list
 * tied to a JSON key from the companion constants.
 */
package com.solvilio.cmbsdktoolkit.symbologies.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DynamicSubsettings(
    @Json(name = OPTIONS_KEY) val options: List<DynamicSetting.Item>?,
    @Json(name = CODE_SIZE_KEY) val codeSize: List<DynamicSetting.Item>?,
    @Json(name = SUBTYPES_KEY) val subtypes: List<DynamicSetting.Item>?) {
    companion object {
        internal const val OPTIONS_KEY = "OPTIONS"
        internal const val CODE_SIZE_KEY = "CODE SIZE"
        /**
         * The subtypes list is stored under this key, which differs from the property name.
         */
        internal const val SUBTYPES_KEY = "ENABLED CODES"
    }
}
