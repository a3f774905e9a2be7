/*
 * Payload holding one integer, sent as its decimal text, so 42 becomes "42".
 */
package com.solvilio.cmbsdktoolkit.dmcc.model

import com.solvilio.cmbsdktoolkit.dmcc.DmccPayload

data class NumericPayload(val payloadValue: Int) : DmccPayload {
    override fun GetPayloadValue(): String {
        return payloadValue.toString()
    }
}
