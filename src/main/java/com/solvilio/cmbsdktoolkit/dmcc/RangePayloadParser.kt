package com.solvilio.cmbsdktoolkit.dmcc

import com.solvilio.cmbsdktoolkit.dmcc.model.RangePayload

/**
 * Extracts the Range return type for any command instantiating a RangePayload type
 */
internal class RangePayloadParser : PayloadParser {
    /**
     * Parses the result.content from a CommandResult type for Range types of type [RangePayload]
     * Data object constructed from the "OFF 0 100". Here the min and max are represented as Int
     * values 0 and 100.
     * @param response of type [CommandResult]
     */
    override fun parse(response: CommandResult): DmccPayload? {
        var rangePayload: RangePayload? = null
        if (response.isSuccess) {
            // Expects at least three space-separated fields: "OFF 0 100" gives min 0 and max 100.
            // Fewer fields or non-integer bounds throw rather than return null.
            val components = response.content.split(" ")
            val isEnabled = components[0] == DmccPayload.ON_STRING_REPRESENTATION
            val min = components[1].toInt()
            val max = components[2].toInt()
            rangePayload = RangePayload(isEnabled, min, max)
        }
        return rangePayload
    }
}
