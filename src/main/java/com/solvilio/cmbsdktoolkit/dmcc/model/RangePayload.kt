/*
 * Payload for a range setting: an enabled flag plus minimum and maximum bounds.
 */
package com.solvilio.cmbsdktoolkit.dmcc.model

import com.solvilio.cmbsdktoolkit.dmcc.DmccPayload

data class RangePayload(val isEnabled: Boolean, val minimum: Int, val maximum: Int) : DmccPayload {
    override fun GetPayloadValue(): String {
        val enabled : String = if (isEnabled) DmccPayload.ON_STRING_REPRESENTATION else DmccPayload.OFF_STRING_REPRESENTATION
        // The text is the flag's on or off representation, then minimum and maximum, separated by
        // single spaces.
        return "$enabled $minimum $maximum"
    }
}
