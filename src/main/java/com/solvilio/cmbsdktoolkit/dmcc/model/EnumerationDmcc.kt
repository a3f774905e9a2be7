/*
 * Enumeration command that carries its allowed label and value pairs and can find the pair
 * matching its current payload.
 */
package com.solvilio.cmbsdktoolkit.dmcc.model

data class EnumerationDmcc (
        val dmccString: String,
        val enumerationParamsRange: List<EnumerationParam>,
        ) : DmCommand(
    dmccString, DmccType.Enumeration
) {
    /**
     * Returns the first pair whose value equals the payload's number; a non-numeric payload or no
     * match gives null.
     */
    fun getSelectedEnumeration(): EnumerationParam? {
        for (param in enumerationParamsRange) {
            val payload = payload
            if (payload is NumericPayload) {
                if (param.value == payload.payloadValue) {
                    return param
                }
            }
        }
        return null
    }
}
