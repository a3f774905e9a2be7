/*
 * Holds a mutable on/off flag and reports it as the shared on or off string representation.
 */
package com.solvilio.cmbsdktoolkit.dmcc.model

import com.solvilio.cmbsdktoolkit.dmcc.DmccPayload

data class TogglePayload(var isEnabled: Boolean) : DmccPayload {
    override fun GetPayloadValue(): String {
        return if (this.isEnabled) DmccPayload.ON_STRING_REPRESENTATION else DmccPayload.OFF_STRING_REPRESENTATION
    }
}
