/*
 * One parser per DMCC type maps a command result to its payload.
 */
package com.solvilio.cmbsdktoolkit.dmcc

/**
 * Turns the result of a GET command into the payload of its DMCC type, or null when there is none.
 */
internal interface PayloadParser {
    fun parse(response: CommandResult): DmccPayload?
}
