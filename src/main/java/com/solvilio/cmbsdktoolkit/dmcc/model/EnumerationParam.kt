/*
 * Label and integer value of one enumeration choice, printed as its label.
 */
package com.solvilio.cmbsdktoolkit.dmcc.model

data class EnumerationParam(val label: String, val value: Int) {

    override fun toString(): String {
        return label
    }
}
