package com.solvilio.cmbsdktoolkit.dmcc

import com.solvilio.cmbsdktoolkit.dmcc.model.TogglePayload

/**
 * Extracts the Boolean return type for any command instantiating a TogglePayload type
 */
internal class TogglePayloadParser : PayloadParser {
    /**
     * Parses the result.content from a CommandResult type for a return of type [TogglePayload]
     * @param response of type [CommandResult]
     */
    override fun parse(response: CommandResult): DmccPayload? {
        if (response.isSuccess) {
            // The match is exact and case-sensitive. Only "ON" and "OFF" give a payload, and any
            // other reply, such as lowercase or padded text, gives null.
            return when (response.content) {
                DmccPayload.ON_STRING_REPRESENTATION -> TogglePayload(true)
                DmccPayload.OFF_STRING_REPRESENTATION -> TogglePayload(false)
                else -> null
            }
        }

        return null
    }
}
