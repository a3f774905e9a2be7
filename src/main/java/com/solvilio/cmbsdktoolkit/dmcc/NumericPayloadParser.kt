package com.solvilio.cmbsdktoolkit.dmcc

import com.solvilio.cmbsdktoolkit.dmcc.model.NumericPayload

/**
 * Extracts the Numeric return type for any command instantiating a NumericPayload type
 */
internal class NumericPayloadParser : PayloadParser {
    /**
     * Parses the result.content from a CommandResult type for a Numeric command result of type [NumericPayload]
     * @param response of type [CommandResult]
     */
    override fun parse(response: CommandResult): DmccPayload? {
        if (response.isSuccess) {
            // Content must be a plain integer such as "42". Anything else throws
            // NumberFormatException instead of returning null.
            return NumericPayload(response.content.toInt())
        }
        return null
    }
}
