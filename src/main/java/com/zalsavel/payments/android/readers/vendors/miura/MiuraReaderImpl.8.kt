package com.zalsavel.payments.android.readers.vendors.miura

import com.zalsavel.payments.android.payment.InstallmentOption
import com.zalsavel.payments.android.payment.TransactionApprovedPayload
import com.zalsavel.payments.android.payment.TransactionConfig
import com.zalsavel.payments.android.payment.TransactionFailureReason
import com.zalsavel.payments.android.payment.TransactionInfo
import com.zalsavel.payments.android.readers.configuration.ReaderConfigurator
import com.zalsavel.payments.android.readers.core.NamedCommand
import com.zalsavel.payments.android.readers.core.ParametrisedCommand
import com.zalsavel.payments.android.readers.core.ReaderCommand
import com.zalsavel.payments.android.readers.core.configuration.PinByPassSupported
import com.zalsavel.payments.android.readers.core.configuration.ReaderConfiguration
import com.zalsavel.payments.android.readers.core.configuration.ReaderSoftwareUpdate
import com.zalsavel.payments.android.readers.vendors.miura.command.RequestContainer
import com.zalsavel.payments.android.readers.vendors.miura.command.ResponseContainer
import com.zalsavel.payments.android.readers.vendors.miura.keyinject.KeyInjectionConfig
import com.zalsavel.payments.android.readers.vendors.miura.keyinject.MiuraKeyInjector
import java.util.UUID

class MiuraReaderImpl : MiuraReader {

    // Actions dispatched to the reader; toString gives a short name, plus the id where there is one.
    internal sealed class Action {
        /**
         * Actions without data are singleton objects, so a handler can match them with `is` or
         * `==`. The classes below do not override equals, so two instances with equal fields still
         * compare unequal. Compare their fields, not the actions.
         */
        object Connect : Action() {
            override fun toString(): String = "Connect"
        }

        object Disconnect : Action() {
            override fun toString(): String = "Disconnect"
        }

        object TransportReady : Action() {
            override fun toString(): String = "TransportReady"
        }

        object TransportDisconnected : Action() {
            override fun toString(): String = "TransportDisconnected"
        }

        object CommandTimeout : Action() {
            override fun toString(): String = "CommandTimeout"
        }

        object CommandNotSent : Action() {
            override fun toString(): String = "CommandNotSent"
        }

        /**
         * toString gives the action name only, and the command is never written out. Every other
         * action that carries data logs at most an id, never messages, commands, configs or byte
         * arrays. Adding a field does not change the log text unless toString is edited too.
         */
        class Request(val command: ReaderCommand) : Action() {
            override fun toString(): String = "Request"
        }

        /**
         * The sent RequestContainer travels together with its ResponseContainer, so a handler gets
         * both in one action.
         */
        class Response(val command: RequestContainer, val response: ResponseContainer) :
            Action() {
            override fun toString(): String = "Response"
        }

        object InvalidTransport : Action() {
            override fun toString(): String = "InvalidTransport"
        }

        object FetchKeyStatus : Action() {
            override fun toString(): String = "FetchKeyStatus"
        }

        object SetKeyIsValid : Action() {
            override fun toString(): String = "SetKeyIsValid"
        }

        /**
         * Unlike every other action here, this toString embeds a payload value, so the log text is
         * whatever the error's own toString gives.
         */
        class SetInjectionFailed(val error: MiuraKeyInjector.Error) : Action() {
            override fun toString(): String = "SetInjectionFailed[$error]"
        }

        class StartKeyInjection(val message: String, val config: KeyInjectionConfig) : Action() {
            override fun toString(): String = "StartKeyInjection"
        }

        class SetKeyInjectionBatch(
            val commands: List<ParametrisedCommand>,
            val config: KeyInjectionConfig
        ) : Action() {
            override fun toString(): String = "SetKeyInjectionBatch"
        }

        /**
         * This carries a ParametrisedCommand.Builder rather than a built command, as do
         * RequestCard, EmvTransactionStart and StartSwipeTransaction. The batch actions carry
         * finished ParametrisedCommand lists instead.
         */
        class RunKeyInjectionCommand(val command: ParametrisedCommand.Builder) : Action() {
            override fun toString(): String = "RunKeyInjectionCommand"
        }

        class SetKeyInjectionBatchResult(
            val results: List<ByteArray>,
            val config: KeyInjectionConfig
        ) : Action() {
            override fun toString(): String = "SetKeyInjectionBatchResult"
        }

        class ConfigurationStart(
            val message: String,
            val context: ReaderConfigurator.ConfigurationContext
        ) : Action() {
            override fun toString(): String = "ConfigurationStart"
        }

        /**
         * The context is a plain String here, while ConfigurationStart carries a
         * ReaderConfigurator.ConfigurationContext.
         */
        class ConfigurationBatch(val commands: List<ParametrisedCommand>, val context: String) :
            Action() {
            override fun toString(): String = "ConfigurationBatch"
        }

        /**
         * Each result is a raw ByteArray. ByteArray has no structural equals or readable toString,
         * so use contentEquals or contentToString when inspecting entries.
         */
        class ConfigurationBatchResult(val result: List<ByteArray>, val context: String) :
            Action() {
            override fun toString(): String = "ConfigurationBatchResult"
        }

        class FinishConfiguration(
            val namedCommands: Map<String, NamedCommand>,
            val softwareUpdate: ReaderSoftwareUpdate,
            val pinByPassSupport: PinByPassSupported
        ) : Action() {
            override fun toString(): String = "FinishConfiguration"
        }

        class ConfigurationFailed(val error: ReaderConfigurator.Error, val message: String) :
            Action() {
            override fun toString(): String = "ConfigurationFailed"
        }

        class ConfigurationDone(val configuration: ReaderConfiguration) : Action() {
            override fun toString(): String = "ConfigurationDone"
        }

        object SetNotConfiguredState : Action() {
            override fun toString(): String = "SetNotConfiguredState"
        }

        class SetReady(val message: String) : Action() {
            override fun toString(): String = "SetReady"
        }

        class SetWaitingForAmount(val message: String) : Action() {
            override fun toString(): String = "SetWaitingForAmount"
        }

        /**
         * The logged id is read from the transaction. The UUID-keyed actions store their id in a
         * field of their own.
         */
        class StartTransaction(val transaction: TransactionInfo) : Action() {
            override fun toString(): String = "StartTransaction[${transaction.id}]"
        }

        class TransactionApproved(
            val id: UUID,
            val payload: TransactionApprovedPayload
        ) : Action() {
            override fun toString(): String = "TransactionApproved[$id]"
        }

        class RequestCard(
            val transactionId: UUID,
            val command: ParametrisedCommand.Builder,
            val noResponse: Boolean
        ) : Action() {
            override fun toString(): String = "RequestCard[$transactionId]"
        }

        class RequestCardTimeout(
            val id: UUID,
            val reason: TransactionFailureReason
        ) : Action() {
            override fun toString(): String = "RequestCardTimeout[$id]"
        }

        class WaitForCard(val transactionId: UUID) : Action() {
            override fun toString(): String = "WaitForCard[$transactionId]"
        }

        class SetHasDescriptors(
            val transactionId: UUID,
            val descriptors: List<ByteArray>
        ) : Action() {
            override fun toString(): String = "SetHasDescriptors[$transactionId]"
        }

        class FailDescriptorsFetching(
            val transactionId: UUID,
            val reason: TransactionFailureReason
        ) : Action() {
            override fun toString(): String = "FailDescriptorsFetching[$transactionId]"
        }

        class SetGratuityValue(val transaction: TransactionInfo) : Action() {
            override fun toString(): String = "SetGratuityValue[${transaction.id}]"
        }

        class FailInstallment(
            val id: UUID,
            val reason: TransactionFailureReason
        ) : Action() {
            override fun toString(): String = "FailInstallment[$id]"
        }

        class SelectInstallment(val id: UUID, val option: InstallmentOption) : Action() {
            override fun toString(): String = "SelectInstallment[$id]"
        }

        class WaitForInstallment(
            val id: UUID,
            val options: List<InstallmentOption>,
            val message: String
        ) : Action() {
            override fun toString(): String = "WaitForInstallment[$id]"
        }

        class SetFinalAmount(val transaction: TransactionInfo) : Action() {
            override fun toString(): String = "SetFinalAmount[${transaction.id}]"
        }

        class ShowReadingCardMessage(
            val transactionId: UUID,
            val message: String,
            val cardEvent: ByteArray
        ) : Action() {
            override fun toString(): String = "ShowReadingCardMessage[$transactionId]"
        }

        class TransactionFetchSoftwareInfo(
            val transactionId: UUID,
            val events: List<ByteArray>
        ) : Action() {
            override fun toString(): String = "TransactionFetchSoftwareInfo[$transactionId]"
        }

        class TransactionFetchHardwareInfo(
            val transactionId: UUID,
            val events: List<ByteArray>
        ) : Action() {
            override fun toString(): String = "TransactionFetchHardwareInfo[$transactionId]"
        }

        class TransactionFetchBatteryInfo(
            val transactionId: UUID,
            val events: List<ByteArray>
        ) : Action() {
            override fun toString(): String = "TransactionFetchBatteryInfo[$transactionId]"
        }

        class EmvTransactionStart(
            val transactionId: UUID,
            val message: String,
            val command: ParametrisedCommand.Builder,
            val events: List<ByteArray>,
            val transactionConfig: TransactionConfig
        ) : Action() {
            override fun toString(): String = "EmvTransactionStart[$transactionId]"
        }

        class TransactionInitFail(
            val transactionId: UUID,
            val reason: TransactionFailureReason
        ) : Action() {
            override fun toString(): String = "TransactionInitFail[$transactionId]"
        }

        class StartSwipeTransaction(
            val transactionId: UUID,
            val command: ParametrisedCommand.Builder,
            val config: TransactionConfig
        ) : Action() {
            override fun toString(): String = "StartSwipeTransaction[$transactionId]"
        }

        class ShowAuthMessage(
            val transactionId: UUID,
            val message: String,
            val transactionConfig: TransactionConfig,
            val responses: List<ByteArray>
        ) : Action() {
            override fun toString(): String = "ShowAuthMessage[$transactionId]"
        }

        /**
         * This carries the same payload type as TransactionApproved, plus the TransactionConfig.
         */
        class SkipOnlineAuth(
            val id: UUID,
            val transactionConfig: TransactionConfig,
            val payload: TransactionApprovedPayload
        ) : Action() {
            override fun toString(): String = "SkipOnlineAuth[$id]"
        }
    }

}
