/*
 * Command types, each with a numeric code and the text matched against JSON Type.
 */
package com.solvilio.cmbsdktoolkit.dmcc.model

enum class DmccType(val value: Int, val description: String) {
    Toggle(0,"TOGGLE"),
    Enumeration(1, "ENUM"),
    Numeric(2, "NUMERIC"),
    Range(3, "RANGE"),
    Text(4, "TEXT"),
}
