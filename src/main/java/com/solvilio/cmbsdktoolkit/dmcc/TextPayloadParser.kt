package com.solvilio.cmbsdktoolkit.dmcc

import com.solvilio.cmbsdktoolkit.dmcc.model.TextPayload

/**
 * Extracts the Text return type for any command instantiating a TextPayload type
 */
internal class TextPayloadParser : PayloadParser {
    /**
     * Parses the result.content from a CommandResult type for a return of type [TextPayload]
     * @param response of type [CommandResult]
     */
    override fun parse(response: CommandResult): DmccPayload? {
        // Content is passed through unparsed, so only a failed result gives null.
        return if (response.isSuccess) {
            TextPayload(response.content)
        } else {
            null
        }

    }
}
