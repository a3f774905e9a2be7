/*
 * Numeric command whose minimum and maximum both default to -1.
 */
package com.solvilio.cmbsdktoolkit.dmcc.model

data class NumericDmcc (
    val dmccString: String,
    var minimum: Int = -1,
    var maximum: Int = -1,
    ) : DmCommand(
    dmccString, DmccType.Numeric
)
