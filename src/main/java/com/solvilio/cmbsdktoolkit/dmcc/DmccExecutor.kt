package com.solvilio.cmbsdktoolkit.dmcc

import com.solvilio.cmbsdk.DataManSystem
import com.solvilio.cmbsdktoolkit.dmcc.model.DmCommand
import com.solvilio.cmbsdktoolkit.dmcc.model.DmccType
import com.solvilio.cmbsdktoolkit.dmcc.model.NumericDmcc
import com.solvilio.cmbsdktoolkit.dmcc.model.RangeDmcc
import com.solvilio.cmbsdktoolkit.exceptions.DataManDisconnectedException
import java.lang.ref.WeakReference

/**
 * Executor for DMCC commands that uses [DataManSystem] for command transmission.
 */
open class DmccExecutor(dataManSystem: DataManSystem) {
    /**
     * Held weakly so this executor does not keep the DataManSystem alive. Once it is collected,
     * every call reports disconnection.
     */
    private val dataManSystemRef = WeakReference(dataManSystem)

    /**
     * Synchronously executes a provided DMCC command for some payload of type [DmccPayload]
     */
    internal open fun executeCommand(commandText: String): CommandResult {
        val dataManSystem = dataManSystemRef.get()

        // A collected system and a disconnected one both give DataManDisconnectedException inside
        // the result instead of throwing it.
        return if (dataManSystem != null) {
            if (dataManSystem.isConnected) {
                try {
                    // Blocks the caller until the reply arrives or the 5000 timeout passes. Any
                    // exception thrown here is returned in the result, not propagated.
                    val response = dataManSystem.sendCommandSync(commandText, null, 5000, false)
                    CommandResult(response.error, response.payLoad)
                } catch (exception: Exception) {
                    CommandResult(exception)
                }
            } else {
                CommandResult(DataManDisconnectedException())
            }
        } else {
            CommandResult(DataManDisconnectedException())
        }
    }

    /**
     * Asynchronously executes a provided DMCC command on some payload of type [DmccPayload]
     *
     * @commandText: The DMCC command to send to the DataMan device
     * @responseReceivedListener: A Listener notified upon command result
     */
    fun executeAsyncCommand(
        commandText: String,
        responseReceivedListener: DataManSystem.OnResponseReceivedListener?
    ) {
        val dataManSystem = dataManSystemRef.get()
        dataManSystem?.let {
            // Unlike the synchronous path, a missing or disconnected system throws here, and the
            // listener is never called.
            if (!it.isConnected) {
                throw DataManDisconnectedException()
            }
            it.sendCommand(commandText, responseReceivedListener)
        } ?: throw DataManDisconnectedException()
    }

    /**
     * Executes a provided [DmCommand] with a strongly typed value argument to be applied.
     *
     * @param command: The command to be set.
     * @param newPayload: The value to be applied.
     *
     * @return [CommandResult] containing the success state of the synchronously executed command.
     */
    fun executeSet(command: DmCommand, newPayload: DmccPayload): CommandResult {
        return executeCommand(command.buildCommandSetString(newPayload))
    }

    /**
     * Retrieves the value for a provided [DmCommand] and returns an instance of [DmccPayload] as
     * described by the DMCC Type presented by the command.
     *
     * @return the value from a get command
     */
    fun executeGet(
        command: DmCommand
    ): DmccPayload? {
        val commandText: String = command.commandGetString
        val result: CommandResult = executeCommand(commandText)
        // Disconnection is rethrown so callers can tell it apart from a failed command, which
        // gives a null payload.
        if(result.error is DataManDisconnectedException) {
            throw result.error as DataManDisconnectedException
        }
        return when (command.commandType) {
            DmccType.Toggle -> TogglePayloadParser().parse(result)
            DmccType.Numeric -> NumericPayloadParser().parse(result)
            DmccType.Range -> RangePayloadParser().parse(result)
            // Enumeration values arrive as integers, so they share the numeric parser.
            DmccType.Enumeration -> NumericPayloadParser().parse(result)
            DmccType.Text -> TextPayloadParser().parse(result)
        }
    }

    /**
     * For certain Dmcc commands - the valid set of values extends from some commandGetString + '-RANGE'
     * which provides a minimum and maximum number.
     */
    fun setCommandMinMaxRangeValues(command: DmCommand) {
        // Queries the same key with a -RANGE suffix. A reply of "1 100" sets minimum 1 and maximum
        // 100.
        val commandText = command.commandGetString + "-RANGE"
        val commandResult = executeCommand(commandText)
        // On failure, or for other command types, the bounds stay unchanged. A non-numeric or
        // single-field reply throws.
        if (commandResult.isSuccess) {
            val rangeValues = commandResult.content.split(" ")
            if (command is RangeDmcc) {
                command.minimum = rangeValues[0].toInt()
                command.maximum = rangeValues[1].toInt()
            } else if (command is NumericDmcc) {
                command.minimum = rangeValues[0].toInt()
                command.maximum = rangeValues[1].toInt()
            }
        }
    }

    /**
     * Saves the current device configuration.
     */
    fun saveConfig(): CommandResult {
        val commandText = "CONFIG.SAVE"
        return executeCommand(commandText)
    }

    companion object {
        private val className: String = DmccExecutor::class.java.canonicalName
            ?: DmccExecutor::class.java.simpleName
    }
}
