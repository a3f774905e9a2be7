package com.solvilio.cmbsdktoolkit.dmcc

/**
 * An object representing the result of a command request
 *
 *
 */
class CommandResult(
    /**
     * The error raised by the command, or null on success. Optional for Get commands
     */
    var error: Exception? = null,
    /**
     * Response payload. Optional for Set commands
     */
    var content: String = ""
) {

    /**
     * Computed once at construction, so assigning error afterwards does not update it.
     */
    val isSuccess: Boolean = (error == null)

    override fun toString(): String {
        return "Success: $isSuccess ; Response: ${if (isSuccess) content else error?.message}"
    }
}
