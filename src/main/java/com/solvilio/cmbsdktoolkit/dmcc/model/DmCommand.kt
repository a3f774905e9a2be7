/*
 * Base model for one device command: it stores the command key, its type, an optional payload and
 * a read-only flag, and builds the GET string and SET strings from that key.
 */
package com.solvilio.cmbsdktoolkit.dmcc.model

import com.solvilio.cmbsdktoolkit.dmcc.DmccPayload

abstract class DmCommand (
    private val dmcc : String,
    val commandType: DmccType,
    var payload: DmccPayload? = null,
    var readOnly: Boolean = false
) {
    val commandGetString: String
        get() {
            return "GET $dmcc"
        }

    fun buildCommandSetString(payloadToSet: DmccPayload): String {
        return "SET $dmcc ${payloadToSet.GetPayloadValue()}"
    }

    /**
     * Equality and hash use only the runtime class and the key, so payload and read-only flag
     * never affect set or map lookups.
     */
    override fun equals(other: Any?): Boolean
    {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DmCommand

        if (dmcc != other.dmcc) return false

        return true
    }

    override fun hashCode(): Int
    {
        return dmcc.hashCode()
    }

}
