package com.zalsavel.payments.android.readers.vendors.datecs

import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.payment.GratuityRequestType
import com.zalsavel.payments.android.payment.GratuityValueError
import com.zalsavel.payments.android.payment.InstallmentOption
import com.zalsavel.payments.android.payment.TransactionApprovedPayload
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
import com.zalsavel.payments.android.readers.storage.ChannelEncryption
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CroneCommand
import com.zalsavel.payments.android.readers.vendors.datecs.crone.toCroneCommand

import java.util.UUID

// How the reader state changes on incoming commands, checks that block actions and commands
// while the reader is connected, sending commands, and the action types the reader handles.
@ExperimentalUnsignedTypes
internal class DatecsReaderV2(
    private val transport: ReaderV2Transport,
    private val logger: Log,
    private val sequence: SequenceNumberImpl
) : DatecsReader {

    /**
     * A reader notice with a nonzero status is ignored and the state is returned unchanged.
     * Otherwise a started transaction, or one already showing a message, switches to the
     * InsertCard prompt. A repeat notice builds a fresh state even when InsertCard is already
     * shown.
     */
    private fun onTryOtherInterface(state: ReaderState, command: CroneCommand): ReaderState {
        if (command.status != 0) return state
        return when(state) {
            is DatecsReader.State.TransactionInitialized -> DatecsReader.State.TransactionMessageFromReader(
                state.info, state.stats, state.configuration, state.transaction,
                TransactionPaymentMessagesManager.MessageType.InsertCard, state.descriptors, state.context)
            is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.TransactionMessageFromReader(
                state.info, state.stats, state.configuration, state.transaction,
                TransactionPaymentMessagesManager.MessageType.InsertCard, state.descriptors,
                state.context)
            else -> state
        }
    }

    /**
     * Only a just-initialized transaction switches to UseAnotherCard. If a reader message is
     * already showing, it stays, so this notice never replaces it.
     */
    private fun onTryOtherCard(state: ReaderState, command: CroneCommand): ReaderState {
        if (command.status != 0) return state
        return when(state) {
            is DatecsReader.State.TransactionInitialized -> DatecsReader.State.TransactionMessageFromReader(
                state.info, state.stats, state.configuration, state.transaction,
                TransactionPaymentMessagesManager.MessageType.UseAnotherCard, state.descriptors, state.context)
            else -> state
        }
    }

    /**
     * Unlike the other handlers, any current message is replaced by OnDeviceCVMRequired. If that
     * prompt is already showing, the same state instance is returned, so a repeat notice causes no
     * state change.
     */
    private fun onDeviceCvmRequired(state: ReaderState, command: CroneCommand): ReaderState {
        if (command.status != 0) return state
        return when(state) {
            is DatecsReader.State.TransactionInitialized -> DatecsReader.State.TransactionMessageFromReader(
                state.info, state.stats, state.configuration, state.transaction,
                TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired, state.descriptors, state.context)
            is DatecsReader.State.TransactionMessageFromReader ->
                if (state.message != TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired) DatecsReader.State.TransactionMessageFromReader(
                    state.info, state.stats, state.configuration, state.transaction,
                    TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired, state.descriptors, state.context)
                else state
            else -> state
        }
    }

    /**
     * Inline and reified so that `state is T` can be checked at runtime. A command sent in the
     * wrong state is dropped with only a debug log. The caller gets no error and no result.
     */
    private inline fun <reified T : ReaderState> doSendIfInState(state: ReaderState, command: ReaderCommand) {
        if (state is T) {
            doSend(command)
        } else {
            logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
        }
    }

    /**
     * The sequence number is taken when the command is sent, so commands are numbered in send
     * order. A command dropped by doSendIfInState uses no number.
     */
    private fun doSend(command: ReaderCommand) {
        transport.command(ReaderV2Transport.Command.Send(command.toCroneCommand(sequence.nextValue())))
    }

    /**
     * Returns the state unchanged so a handler can use the call as its result. It throws an
     * AssertionError, an Error rather than an Exception, so `catch (e: Exception)` does not stop
     * it.
     */
    private fun throwIfConnected(state: ReaderState, action: Action): ReaderState {
        if (state.isConnected()) throw UnsupportedActionError(state, action)
        return state
    }

    /**
     * Same rule for commands arriving from the reader: a command is accepted here only while the
     * reader is not connected.
     */
    private fun throwIfConnected(state: ReaderState, command: CroneCommand): ReaderState {
        if (state.isConnected()) throw UnexpectedCommandError(state, command)
        return state
    }

    // Any state outside the disconnected, connecting and sleeping ones counts as connected
    private fun ReaderState.isConnected(): Boolean
            = this !is DatecsReader.State.Disconnecting
            && this !is DatecsReader.State.Disconnected
            && this !is DatecsReader.State.AttachedToTransport
            && this !is DatecsReader.State.FallingInSleep
            && this !is DatecsReader.State.Connecting
            && this !is DatecsReader.State.Sleeping
            && this !is DatecsReader.State.DeepSleep
            && this !is DatecsReader.State.AwaitingAwake

    private class UnsupportedActionError(state: ReaderState, action: Action)
        : AssertionError("Action $action is not supported in state $state")

    private class UnexpectedCommandError(state: ReaderState, command: CroneCommand)
        : AssertionError("Command $command is not expected in state $state")

    /**
     * The toString overrides show only the action name plus, for transaction actions, the id.
     * Payloads such as byte arrays, encryption, commands and responses stay out of log and error
     * text, including the UnsupportedActionError message.
     */
    sealed class Action {
        /**
         * No toString override, so this and SetWaitingForAmount print the default class name and
         * hash, not their message.
         */
        class SetReady(val message: String) : Action()
        class SetWaitingForAmount(val message: String) : Action()
        class StartTransaction(val transaction: TransactionInfo) : Action() {
            override fun toString() = "StartTransaction[${transaction.id}]"
        }
        class TransactionApproved(val id: UUID, val payload: TransactionApprovedPayload) : Action() {
            override fun toString() = "TransactionApproved[${id}]"
        }
        object Connect : Action() {
            override fun toString() = "Connect"
        }
        object Connected : Action() {
            override fun toString() = "Connected"
        }
        /**
         * The cnData bytes are left out of toString on purpose, like the other ByteArray payloads.
         */
        class AwaitingRx(val cnData: ByteArray): Action() {
            override fun toString() = "AwaitingRx"
        }
        object WakeUp : Action() {
            override fun toString() = "WakeUp"
        }
        class SendWakeupChain(val data: ByteArray) : Action() {
            override fun toString() = "SendWakeupChain"
        }
        object Disconnect : Action() {
            override fun toString() = "Disconnect"
        }
        object DisconnectTransport : Action() {
            override fun toString() = "DisconnectTransport"
        }
        class Request(val command: ReaderCommand) : Action() {
            override fun toString() = "Request"
        }
        class Response(val request: CroneCommand, val response: CroneCommand) : Action() {
            override fun toString() = "Response"
        }
        /**
         * toString leaves the ChannelEncryption value out of log and assertion messages.
         */
        class SetEncryption(val encryption: ChannelEncryption) : Action() {
            override fun toString() = "SetEncryption"
        }
        object SetKeyIsInvalid : Action() {
            override fun toString() = "SetKeyIsInvalid"
        }
        object CommandTimeout : Action() {
            override fun toString() = "CommandTimeout"
        }
        object CommandNotSent : Action() {
            override fun toString() = "CommandNotSent"
        }
        object CheckSleep : Action() {
            override fun toString() = "CheckSleep"
        }
        /**
         * toString says "StartConfiguration", not the class name. Search logs for that text.
         */
        class ConfigurationStart(val message:String, val context: ReaderConfigurator.ConfigurationContext) : Action() {
            override fun toString() = "StartConfiguration"
        }
        class ConfigurationBatch(val commands: List<ParametrisedCommand>, val context: String) : Action() {
            override fun toString() = "ConfigurationBatch"
        }
        class ConfigurationBatchResult(val result: List<ByteArray>, val context: String) : Action() {
            override fun toString() = "ConfigurationBatchResult"
        }
        /**
         * toString omits the named commands, software update and PIN bypass values. A log line
         * shows only that configuration finished.
         */
        class FinishConfigurationCommand(val namedCommands: Map<String, NamedCommand>, val softwareUpdate: ReaderSoftwareUpdate, val pinByPassSupport: PinByPassSupported) : Action() {
            override fun toString() = "FinishConfigurationCommand"
        }
        class ConfigurationFailed(val error: ReaderConfigurator.Error, val message: String) : Action() {
            override fun toString() = "ConfigurationFailed"
        }
        class ConfigurationDone(val configuration: ReaderConfiguration) : Action() {
            override fun toString() = "ConfigurationDone"
        }
        object SetNotConfiguredState : Action() {
            override fun toString() = "SetNotConfiguredState"
        }
        class UpdateDescriptorsBatch(val context: String, val commands: List<ParametrisedCommand>) : Action() {
            override fun toString() = "UpdateDescriptorsBatch"
        }
        class UpdateDescriptorsDone(val status: ReaderUpdateStatus) : Action() {
            override fun toString() = "UpdateDescriptorsDone"
        }
        class UpdateDescriptorsFailed(val error: ReaderConfigurator.Error, val message: String) : Action() {
            override fun toString() = "UpdateDescriptorsFailed"
        }
        class DescriptorFetcherBatch(val commands: List<ParametrisedCommand>) : Action() {
            override fun toString() = "DescriptorFetcherBatch"
        }
        class SetHasDescriptors(val descriptors: List<ByteArray>) : Action() {
            override fun toString() = "SetHasDescriptors"
        }
        class DescriptorFetcherFailed(val reason: TransactionFailureReason) : Action() {
            override fun toString() = "DescriptorFetcherFailed"
        }
        class RequestGratuity(val transaction: TransactionInfo, val requestType: GratuityRequestType, val command: ParametrisedCommand.Builder) : Action() {
            override fun toString() = "RequestGratuity[${transaction.id}]"
        }
        class ShowGratuityErrorMessage(val id: UUID, val message: String, val error: GratuityValueError) : Action() {
            override fun toString() = "ShowGratuityErrorMessage[${id}]"
        }
        class FailGratuity(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString() = "FailGratuity[${id}]"
        }
        class SetGratuityValue(val transaction: TransactionInfo) : Action() {
            override fun toString() = "SetGratuityValue[${transaction.id}]"
        }
        class SetFinalAmount(val transaction: TransactionInfo) : Action() {
            override fun toString() = "SetFinalAmount[${transaction.id}]"
        }
        class SelectInstallment(val id: UUID, val option: InstallmentOption) : Action() {
            override fun toString() = "SelectInstallment[${id}]"
        }
        class WaitForInstallment(val id: UUID, val options: List<InstallmentOption>, val message: String) : Action() {
            override fun toString() = "WaitForInstallment[${id}]"
        }
        class FailInstallment(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString() = "FailInstallment[${id}]"
        }
    }


}
