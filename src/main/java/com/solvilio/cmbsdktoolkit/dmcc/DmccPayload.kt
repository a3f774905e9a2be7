package com.solvilio.cmbsdktoolkit.dmcc

/**
 * Value of a DMCC command.
 */
interface DmccPayload {
    fun GetPayloadValue(): String

    companion object {
        /**
         * Wire strings for toggle states, matched exactly by the parsers.
         */
        const val ON_STRING_REPRESENTATION = "ON"
        const val OFF_STRING_REPRESENTATION = "OFF"
    }
}
