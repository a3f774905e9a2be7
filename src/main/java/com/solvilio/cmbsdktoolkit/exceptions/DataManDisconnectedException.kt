/*
 * Exception for a device that is not connected, with a default message.
 */
package com.solvilio.cmbsdktoolkit.exceptions

class DataManDisconnectedException(
    message: String = "Device is not connected"
) : Exception(message)
