package com.solvilio.cmbsdktoolkit.symbologies

import com.solvilio.cmbsdktoolkit.symbologies.model.DynamicSetting

/**
 * Filters detail setting items that should be kept.
 */
internal object SettingKeepFilter {
    /**
     * Headers are always kept. Items are kept only once a payload has been read.
     */
    fun isKept(it: DynamicSetting) =
            it is DynamicSetting.Header ||
                    it is DynamicSetting.Item && it.command.payload != null
}
