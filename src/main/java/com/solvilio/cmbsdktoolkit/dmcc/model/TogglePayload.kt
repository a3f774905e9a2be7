package com.solvilio.cmbsdktoolkit.dmcc.model

import com.solvilio.cmbsdktoolkit.dmcc.DmccPayload

data class TogglePayload(var isEnabled: Boolean) : DmccPayload {
    override fun GetPayloadValue(): String {
        // Maps true to ON and false to OFF.
        return if (this.isEnabled) "ON" else "OFF"
    }
}
