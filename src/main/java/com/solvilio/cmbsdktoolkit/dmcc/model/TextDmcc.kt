/*
 * Wraps a DMCC command string as a command of the Text type.
 */
package com.solvilio.cmbsdktoolkit.dmcc.model

data class TextDmcc(val dmccString: String) : DmCommand(dmccString, DmccType.Text)
