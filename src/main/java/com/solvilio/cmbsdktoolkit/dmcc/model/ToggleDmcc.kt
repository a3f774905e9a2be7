/*
 * Wraps a DMCC command string as a command of the Toggle type.
 */
package com.solvilio.cmbsdktoolkit.dmcc.model

data class ToggleDmcc(val dmccString: String) : DmCommand(dmccString, DmccType.Toggle)
