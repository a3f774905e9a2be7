// Stand-in for the reader SDK's DataManSystem, which can't be had here: an in-memory reader that
// answers DMCC text. "SET <key> <value>" stores the value, "GET <key>" answers what was set,
// "CONFIG.SAVE" succeeds; anything else answers an error.
package com.solvilio.cmbsdk

import com.solvilio.cmbsdk.enums.DataManDeviceClass

class DataManSystem(val deviceClass: DataManDeviceClass, private val connected: () -> Boolean) {

    class DmccResponse(val error: Exception?, val payLoad: String)

    fun interface OnResponseReceivedListener {
        fun onResponseReceived(dataManSystem: DataManSystem, response: DmccResponse)
    }

    private val values = HashMap<String, String>()
    private var timeout = 0

    val isConnected: Boolean
        get() = connected()

    fun setTimeout(timeout: Int) {
        this.timeout = timeout
    }

    fun sendCommandSync(command: String, data: ByteArray?, timeout: Int, binary: Boolean): DmccResponse {
        if (!isConnected) return DmccResponse(Exception("Not connected"), "")
        val parts = command.split(" ", limit = 3)
        return when {
            parts[0] == "SET" && parts.size == 3 -> {
                values[parts[1]] = parts[2]
                DmccResponse(null, "")
            }
            parts[0] == "GET" && parts.size == 2 && parts[1] in values -> DmccResponse(null, values.getValue(parts[1]))
            command == "CONFIG.SAVE" -> DmccResponse(null, "")
            else -> DmccResponse(Exception("Command failed: $command"), "")
        }
    }

    fun sendCommand(command: String, listener: OnResponseReceivedListener?) {
        listener?.onResponseReceived(this, sendCommandSync(command, null, timeout, false))
    }
}
