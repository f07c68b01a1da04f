package com.zalsavel.payments.android.readers.vendors.datecs

import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.payment.GratuityRequestType
import com.zalsavel.payments.android.payment.GratuityValueError
import com.zalsavel.payments.android.payment.InstallmentOption
import com.zalsavel.payments.android.payment.TransactionApprovedPayload
import com.zalsavel.payments.android.payment.TransactionConfig
import com.zalsavel.payments.android.payment.TransactionFailureReason
import com.zalsavel.payments.android.payment.TransactionInfo
import com.zalsavel.payments.android.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.zalsavel.payments.android.readers.configuration.ReaderConfigurator
import com.zalsavel.payments.android.readers.core.NamedCommand
import com.zalsavel.payments.android.readers.core.ParametrisedCommand
import com.zalsavel.payments.android.readers.core.ReaderCommand
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.core.configuration.PinByPassSupported
import com.zalsavel.payments.android.readers.core.configuration.ReaderConfiguration
import com.zalsavel.payments.android.readers.core.configuration.ReaderSoftwareUpdate
import com.zalsavel.payments.android.readers.core.update.ReaderUpdateStatus
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CroneCommand
import com.zalsavel.payments.android.readers.vendors.datecs.crone.toCroneCommand
import java.util.UUID

/**
 * One SequenceNumberImpl numbers all commands sent through this transport. State changes are
 * functions that return the current state when an action does not apply.
 */
final class DatecsReaderV1(
    private val transport: ReaderV1Transport,
    private val logger: Log,
    private val sequence: SequenceNumberImpl
) : DatecsReader {

    // State Machine

    sealed class Action {
        /**
         * Each toString returns a fixed name for logging and leaves out the payload, such as byte
         * responses and messages. A few variants append only a transaction id or an error.
         */
        internal object Connect : Action() {
            override fun toString(): String = "Connect"
        }

        internal object TransportReady : Action() {
            override fun toString(): String = "TransportReady"
        }

        /**
         * The sent request is kept with its response so the reply can be handled in light of the
         * command that caused it.
         */
        internal class Response(val request: CroneCommand, val response: CroneCommand) : Action() {
            override fun toString(): String = "Response"
        }

        internal class Request(val command: ReaderCommand) : Action() {
            override fun toString(): String = "Request"
        }

        internal object CommandTimeout: Action() {
            override fun toString(): String = "CommandTimeout"
        }

        internal object CommandNotSent: Action() {
            override fun toString(): String = "CommandNotSent"
        }

        internal object TransportDisconnected : Action() {
            override fun toString(): String = "TransportDisconnected"
        }

        internal object InvalidTransport : Action() {
            override fun toString(): String = "InvalidTransport"
        }

        internal object Disconnect : Action() {
            override fun toString(): String = "Disconnect"
        }

        internal class ConfigurationStart(val message: String, val context: ReaderConfigurator.ConfigurationContext) : Action() {
            override fun toString(): String = "ConfigurationStart"
        }

        internal class ConfigurationBatch(val commands: List<ParametrisedCommand>, val context: String) : Action() {
            override fun toString(): String = "ConfigurationBatch"
        }

        internal class ConfigurationBatchResult(val result: List<ByteArray>, val context: String) : Action() {
            override fun toString(): String = "ConfigurationBatchResult"
        }

        internal class FinishConfigurationCommand(
            val namedCommands: Map<String, NamedCommand>,
            val softwareUpdate: ReaderSoftwareUpdate,
            val pinByPassSupport: PinByPassSupported
        ) : Action() {
            override fun toString(): String = "FinishConfigurationCommand"
        }

        internal class ConfigurationFailed(val error: ReaderConfigurator.Error, val message: String) : Action() {
            override fun toString(): String = "ConfigurationFailed"
        }

        internal class ConfigurationDone(val configuration: ReaderConfiguration) : Action() {
            override fun toString(): String = "ConfigurationDone"
        }

        internal object SetNotConfiguredState : Action() {
            override fun toString(): String = "SetNotConfiguredState"
        }

        internal class UpdateDescriptorsBatch(val context: String, val commands: List<ParametrisedCommand>) : Action() {
            override fun toString(): String = "UpdateDescriptorsBatch"
        }

        internal class UpdateDescriptorsDone(val status: ReaderUpdateStatus) : Action() {
            override fun toString(): String = "UpdateDescriptorsDone"
        }

        internal class UpdateDescriptorsFailed(val error: ReaderConfigurator.Error, val message: String) : Action() {
            override fun toString(): String = "UpdateDescriptorsFailed [$error]"
        }

        internal class SetReady(val message: String) : Action() {
            override fun toString(): String = "SetReady"
        }

        internal class SetWaitingForAmount(val message: String) : Action() {
            override fun toString(): String = "SetWaitingForAmount"
        }

        internal class StartTransaction(val transaction: TransactionInfo) : Action() {
            override fun toString(): String = "StartTransaction[${transaction.id}]"
        }

        internal class TransactionApproved(val id: UUID, val payload: TransactionApprovedPayload) : Action() {
            override fun toString(): String = "TransactionApproved[$id]"
        }

        internal class DescriptorFetcherBatch(val commands: List<ParametrisedCommand>) : Action() {
            override fun toString(): String = "DescriptorFetcherBatch"
        }

        internal class SetHasDescriptors(val descriptors: List<ByteArray>) : Action() {
            override fun toString(): String = "SetHasDescriptors"
        }

        internal class DescriptorFetcherFailed(val reason: TransactionFailureReason) : Action() {
            override fun toString(): String = "DescriptorFetcherFailed"
        }

        internal class RequestGratuity(val transaction: TransactionInfo, val requestType: GratuityRequestType, val command: ParametrisedCommand.Builder) : Action() {
            override fun toString(): String = "RequestGratuity[${transaction.id}]"
        }

        internal class ShowGratuityErrorMessage(val id: UUID, val message: String, val error: GratuityValueError) : Action() {
            override fun toString(): String = "ShowGratuityErrorMessage[${id}]"
        }

        internal class FailGratuity(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString(): String = "FailGratuity[${id}]"
        }

        internal class SetGratuityValue(val transaction: TransactionInfo) : Action() {
            override fun toString(): String = "SetGratuityValue[${transaction.id}]"
        }

        internal class SetFinalAmount(val transaction: TransactionInfo) : Action() {
            override fun toString(): String = "SetFinalAmount[${transaction.id}]"
        }

        internal class SelectInstallment(val id: UUID, val option: InstallmentOption) : Action() {
            override fun toString(): String = "SelectInstallment[${id}]"
        }

        internal class WaitForInstallment(val id: UUID, val options: List<InstallmentOption>, val message: String): Action() {
            override fun toString(): String = "WaitForInstallment[${id}]"
        }

        internal class FailInstallment(val id: UUID, val reason: TransactionFailureReason): Action() {
            override fun toString(): String = "FailInstallment[${id}]"
        }

        internal class InitTransaction(val command: ParametrisedCommand.Builder, val context: String) : Action() {
            override fun toString(): String = "InitTransaction"
        }

        internal class InitTransactionFailed(val reason: TransactionFailureReason) : Action() {
            override fun toString(): String = "InitTransactionFailed"
        }

        /**
         * The raw reader responses travel with the action so the transaction config and bytes can
         * be used together for authorisation.
         */
        internal class RequestAuth(val id: UUID, val config: TransactionConfig, val response: List<ByteArray>): Action() {
            override fun toString(): String = "RequestAuth[${id}]"
        }

        internal class RequestValidation(val id: UUID, val config: TransactionConfig, val response: List<ByteArray>): Action() {
            override fun toString(): String = "RequestValidation[${id}]"
        }

        internal class UpdateTransaction(val transaction: TransactionInfo) : Action() {
            override fun toString(): String = "UpdateTransaction"
        }
    }

    /**
     * A status of 0 switches the shown message to InsertCard from either transaction state. Any
     * other status, or any other state, leaves the state unchanged.
     */
    private fun onTryOtherInterface(state: ReaderState, command: CroneCommand): ReaderState = when(state) {
        is DatecsReader.State -> when (state) {
            is DatecsReader.State.TransactionInitialized -> {
                // A non-zero status keeps the current state, so a failed notice never changes the
                // displayed message.
                if (command.status != 0) state
                else DatecsReader.State.TransactionMessageFromReader(state.info, state.stats, state.configuration, state.transaction, TransactionPaymentMessagesManager.MessageType.InsertCard, state.descriptors, state.context)
            }
            is DatecsReader.State.TransactionMessageFromReader -> {
                if (command.status != 0) state
                else DatecsReader.State.TransactionMessageFromReader(state.info, state.stats, state.configuration, state.transaction, TransactionPaymentMessagesManager.MessageType.InsertCard, state.descriptors, state.context)
            }
            else -> state
        }
        else -> state
    }

    /**
     * Unlike the InsertCard handler, this one acts only in TransactionInitialized. Once a reader
     * message is already shown, the UseAnotherCard notice is ignored.
     */
    private fun onTryOtherCard(state: ReaderState, command: CroneCommand): ReaderState = when(state) {
        is DatecsReader.State -> {
            when (state) {
                is DatecsReader.State.TransactionInitialized -> {
                    if (command.status != 0) state
                    else DatecsReader.State.TransactionMessageFromReader(state.info, state.stats, state.configuration, state.transaction, TransactionPaymentMessagesManager.MessageType.UseAnotherCard, state.descriptors, state.context)
                }
                else -> state
            }
        }
        else -> state
    }

    private fun onDeviceCvmRequired(state: ReaderState, command: CroneCommand): ReaderState = when(state) {
        is DatecsReader.State -> {
            when (state) {
                is DatecsReader.State.TransactionInitialized -> {
                    if (command.status != 0) state
                    else DatecsReader.State.TransactionMessageFromReader(state.info, state.stats, state.configuration, state.transaction, TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired, state.descriptors, state.context)
                }
                is DatecsReader.State.TransactionMessageFromReader -> {
                    // If OnDeviceCVMRequired is already shown, the same state instance is
                    // returned, so repeated notices do not create a new state. The other two
                    // handlers always build a new state on status 0.
                    if (command.status != 0 || state.message == TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired) state
                    else DatecsReader.State.TransactionMessageFromReader(state.info, state.stats, state.configuration, state.transaction, TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired, state.descriptors, state.context)
                }
                else -> state
            }
        }
        else -> state
    }
    
    /**
     * This extends AssertionError, which is an Error rather than an Exception, so a catch of
     * Exception does not stop it.
     */
    private class ActionNotSupportedError(state: ReaderState, action: Action)
        : AssertionError("Action $action is not supported in state $state")

    /**
     * The function must be inline because T is reified and checked at runtime. A command whose
     * state does not match is dropped with only a debug log, with no error raised to the caller.
     */
    private inline fun<reified T: ReaderState> doSendIfInState(state: ReaderState, command: ReaderCommand) {
        return when (state) {
            is T -> doSend(command)
            else -> logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
        }
    }

    private fun doSend(command: ReaderCommand) {
        // Each send takes a new value from sequence, so every frame gets its own number. Commands
        // dropped by doSendIfInState never reach this line and use no number.
        transport.command(ReaderV1Transport.Command.Send(command.toCroneCommand(sequence.nextValue())))
    }

    /**
     * Returns the receiver unchanged only while not connected; in any connected state the action
     * is treated as invalid and ActionNotSupportedError is thrown instead of producing a new
     * state.
     */
    private fun ReaderState.throwIfConnected(action: Action): ReaderState {
        if(isConnected())
            throw ActionNotSupportedError(this, action)
        else
            return this
    }

    /**
     * Every state other than these four counts as connected, including any ReaderState that is not
     * a DatecsReader.State. A newly added pre-connection state must be listed here, or
     * throwIfConnected will reject actions in it.
     */
    private fun ReaderState.isConnected() = this !is DatecsReader.State.Disconnecting
            && this !is DatecsReader.State.Disconnected
            && this !is DatecsReader.State.AttachedToTransport
            && this !is DatecsReader.State.Connecting
}
