/*
 * Carries a plain string payload and returns it unchanged as its value.
 */
package com.solvilio.cmbsdktoolkit.dmcc.model

import com.solvilio.cmbsdktoolkit.dmcc.DmccPayload

data class TextPayload(val payloadValue: String) : DmccPayload {
    override fun GetPayloadValue(): String {
        return payloadValue
    }
}
