package com.solvilio.cmbsdktoolkit.symbologies

import com.solvilio.cmbsdktoolkit.symbologies.model.DynamicSetting

/**
 * Filters detail setting items that have no payload.
 */
internal object ItemPayloadFilter {
    /**
     * An item is false while its payload is null, for example when the read returned nothing.
     */
    fun hasPayload(it: DynamicSetting.Item) = it.command.payload != null
}
