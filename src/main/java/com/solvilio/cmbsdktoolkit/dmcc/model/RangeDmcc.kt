/*
 * Range command with mutable minimum and maximum bounds, tagged with the Range type.
 */
package com.solvilio.cmbsdktoolkit.dmcc.model

data class RangeDmcc (
    val dmccString: String,
    var minimum: Int,
    var maximum: Int
    ) : DmCommand(dmccString, DmccType.Range)
