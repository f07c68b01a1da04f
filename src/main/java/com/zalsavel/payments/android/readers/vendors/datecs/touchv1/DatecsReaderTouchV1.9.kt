package com.zalsavel.payments.android.readers.vendors.datecs.touchv1

import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.payment.GratuityManager
import com.zalsavel.payments.android.payment.TransactionApprovedPayload
import com.zalsavel.payments.android.payment.TransactionInfo
import com.zalsavel.payments.android.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.zalsavel.payments.android.readers.configuration.ReaderConfigurator
import com.zalsavel.payments.android.readers.copy
import com.zalsavel.payments.android.readers.core.CardPresenceState
import com.zalsavel.payments.android.readers.core.NamedCommand
import com.zalsavel.payments.android.readers.core.ParametrisedCommand
import com.zalsavel.payments.android.readers.core.ReaderCommand
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.core.configuration.PinByPassSupported
import com.zalsavel.payments.android.readers.core.configuration.ReaderConfiguration
import com.zalsavel.payments.android.readers.core.configuration.ReaderSoftwareUpdate
import com.zalsavel.payments.android.readers.core.update.ReaderUpdateStatus
import com.zalsavel.payments.android.readers.vendors.datecs.DatecsReader
import com.zalsavel.payments.android.readers.vendors.datecs.SequenceNumberImpl
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CroneCommand
import com.zalsavel.payments.android.readers.vendors.datecs.crone.toCroneCommand
import com.zalsavel.payments.android.readers.vendors.datecs.crone.toGratuityAmount
import java.util.UUID

internal class DatecsReaderTouchV1(
    private val transport: ReaderTouchV1Transport,
    private val logger: Log,
    private val sequence: SequenceNumberImpl
) : DatecsReader {

    /**
     * Derives from AssertionError, which is an Error and not an Exception, so a catch (e:
     * Exception) block will not stop it.
     */
    private class ActionNotSupportedError(state: ReaderState, action: Action) :
        AssertionError("Action $action is not supported in state $state")


    private fun onCaptureGratuity(s: ReaderState, response: CroneCommand): ReaderState {
        return if (s is DatecsReader.State.WaitingForGratuity) {
            // The amount is parsed only when status is 0. Every other status reports a gratuity of
            // 0 together with a non-Ok status.
            val gratuity = if (response.status == 0) response.toGratuityAmount() else 0L
            // Status 9 maps to Timeout and 18 to Canceled. Any other non-zero value becomes
            // GeneralError, so a new reader status code falls into GeneralError until it is mapped
            // here.
            val status = when (response.status) {
                0 -> GratuityManager.GratuityStatus.Ok
                9 -> GratuityManager.GratuityStatus.Timeout
                18 -> GratuityManager.GratuityStatus.Canceled

                else -> GratuityManager.GratuityStatus.GeneralError
            }
            DatecsReader.State.GratuityProvided(
                s.info,
                s.stats,
                s.configuration,
                s.transaction,
                s.requestType,
                gratuity,
                status
            )
        } else if (s is DatecsReader.State.CancelingGratuityRequest) {
            // A gratuity response that arrives after cancelling has begun is not used as a
            // gratuity. The transaction is declined with the reason stored when cancelling
            // started.
            DatecsReader.State.TransactionDeclined(
                s.info,
                s.stats,
                s.configuration,
                s.transaction,
                null,
                s.reason
            )
        } else {
            // In any other state a gratuity response is ignored.
            s
        }
    }

    /**
     * Only the card presence in stats changes. Every other field is copied as it is, and the
     * response content is not read. States not listed keep their previous presence value.
     */
    private fun onCardRemoved(s: ReaderState, response: CroneCommand): ReaderState {
        return if (s is DatecsReader.State.CardPresentStatus) {
            DatecsReader.State.CardPresentStatus(
                s.info,
                s.stats.copy(CardPresenceState.NotPresented),
                s.configuration,
                s.transaction,
                s.transactionConfig,
                s.payload
            )
        } else if (s is DatecsReader.State.Ready) {
            DatecsReader.State.Ready(
                s.info,
                s.stats.copy(CardPresenceState.NotPresented),
                s.configuration
            )
        } else if (s is DatecsReader.State.WaitingForAmount) {
            DatecsReader.State.WaitingForAmount(
                s.info,
                s.stats.copy(CardPresenceState.NotPresented),
                s.configuration
            )
        } else if (s is DatecsReader.State.TransactionInitializing) {
            DatecsReader.State.TransactionInitializing(
                s.info,
                s.stats.copy(CardPresenceState.NotPresented),
                s.configuration,
                s.transaction,
                s.descriptors,
                s.context,
                s.command,
                s.scheduledFailure
            )
        } else if (s is DatecsReader.State.ShowingRemoveCardMessage) {
            DatecsReader.State.ShowingRemoveCardMessage(
                s.info,
                s.stats.copy(CardPresenceState.NotPresented),
                s.configuration,
                s.transaction,
                s.transactionConfig,
                s.payload,
                s.command
            )
        } else if (s is DatecsReader.State.RemoveCardMessageShown) {
            DatecsReader.State.RemoveCardMessageShown(
                s.info,
                s.stats.copy(CardPresenceState.NotPresented),
                s.configuration,
                s.transaction,
                s.transactionConfig,
                s.payload
            )
        } else if (s is DatecsReader.State.TransactionMessageFromReader) {
            DatecsReader.State.TransactionMessageFromReader(
                s.info,
                s.stats.copy(CardPresenceState.NotPresented),
                s.configuration,
                s.transaction,
                s.message,
                s.descriptors,
                s.context
            )
        } else {
            s
        }
    }

    private fun onInitBarcodeScanner(
        s: DatecsReader.State.EnableBarcodeScanner,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState {
        // Only the response whose sequence matches the command sent from this state is handled.
        // Any other response leaves the state unchanged.
        return if (command?.sequence == response.sequence) {
            // An invalid response or a non-zero status ends the connection instead of going on to
            // configuration.
            if (!response.isValid || response.status != 0) {
                DatecsReader.State.Disconnecting
            } else {
                DatecsReader.State.ConfigurationStarting(s.info, s.message, s.configurationContext)
            }
        } else {
            s
        }
    }

    /**
     * A non-zero status leaves the state unchanged. Both listed states switch to the InsertCard
     * message, replacing any message already shown.
     */
    private fun onTryOtherInterface(s: ReaderState, response: CroneCommand): ReaderState {
        if (response.status != 0) return s
        return if (s is DatecsReader.State.TransactionInitialized) {
            DatecsReader.State.TransactionMessageFromReader(
                s.info,
                s.stats,
                s.configuration,
                s.transaction,
                TransactionPaymentMessagesManager.MessageType.InsertCard,
                s.descriptors,
                s.context
            )
        } else if (s is DatecsReader.State.TransactionMessageFromReader) {
            DatecsReader.State.TransactionMessageFromReader(
                s.info,
                s.stats,
                s.configuration,
                s.transaction,
                TransactionPaymentMessagesManager.MessageType.InsertCard,
                s.descriptors,
                s.context
            )
        } else {
            s
        }
    }

    /**
     * Unlike onTryOtherInterface, only TransactionInitialized moves to UseAnotherCard. A state
     * that already shows a message keeps it.
     */
    private fun onTryOtherCard(s: ReaderState, response: CroneCommand): ReaderState {
        if (response.status != 0) return s
        return if (s is DatecsReader.State.TransactionInitialized) {
            DatecsReader.State.TransactionMessageFromReader(
                s.info,
                s.stats,
                s.configuration,
                s.transaction,
                TransactionPaymentMessagesManager.MessageType.UseAnotherCard,
                s.descriptors,
                s.context
            )
        } else {
            s
        }
    }

    /**
     * A non-zero status leaves the state unchanged.
     */
    private fun onDeviceCvmRequired(s: ReaderState, response: CroneCommand): ReaderState {
        if (response.status != 0) return s
        return if (s is DatecsReader.State.TransactionInitialized) {
            DatecsReader.State.TransactionMessageFromReader(
                s.info,
                s.stats,
                s.configuration,
                s.transaction,
                TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired,
                s.descriptors,
                s.context
            )
        } else if (s is DatecsReader.State.TransactionMessageFromReader) {
            // If this message is already shown, the same instance is returned, so a repeated
            // notice produces no new state object.
            if (s.message != TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired)
                DatecsReader.State.TransactionMessageFromReader(
                    s.info,
                    s.stats,
                    s.configuration,
                    s.transaction,
                    TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired,
                    s.descriptors,
                    s.context
                ) else s
        } else s
    }

    /**
     * The check uses the reified type T. When it fails, the command is only logged and no sequence
     * number is used.
     */
    private inline fun <reified T : ReaderState> doSendIfInState(s: ReaderState, command: ReaderCommand) {
        if (s is T) doSend(command) else logger.d("Command: $command was dropped. Condition is not met.")
    }

    /**
     * Each send takes a new sequence number. Responses are matched against it, as
     * onInitBarcodeScanner does.
     */
    private fun doSend(command: ReaderCommand) {
        transport.command(ReaderTouchV1Transport.Command.Send(command.toCroneCommand(sequence.nextValue())))
    }

    /**
     * Used for actions that are only valid before a connection exists. It returns s unchanged in
     * those states and throws in every other state.
     */
    private fun throwIfConnected(s: ReaderState, action: Action): ReaderState {
        return if (isConnected(s)) throw ActionNotSupportedError(s, action) else s
    }

    /**
     * Every state other than these four counts as connected, so a new state type is treated as
     * connected by default.
     */
    private fun isConnected(s: ReaderState): Boolean {
        return s !is DatecsReader.State.Disconnecting
                && s !is DatecsReader.State.Disconnected
                && s !is DatecsReader.State.AttachedToTransport
                && s !is DatecsReader.State.Connecting
    }

    /**
     * Each toString returns a fixed name. Payload contents stay out of logs, except the
     * transaction id in StartTransaction and TransactionApproved and the error in
     * UpdateDescriptorsFailed.
     */
    sealed class Action {
        object Connect : Action() {
            override fun toString(): String {
                return "Connect"
            }
        }

        object TransportReady : Action() {
            override fun toString(): String {
                return "TransportReady"
            }
        }

        /**
         * Carries the sent command together with its reply, so handlers can compare their sequence
         * numbers.
         */
        class Response(val request: CroneCommand, val response: CroneCommand) : Action() {
            override fun toString(): String {
                return "Response"
            }
        }

        class Request(val command: ReaderCommand) : Action() {
            override fun toString(): String {
                return "Request"
            }
        }

        object CommandTimeout : Action() {
            override fun toString(): String {
                return "CommandTimeout"
            }
        }

        object CommandNotSent : Action() {
            override fun toString(): String {
                return "CommandNotSent"
            }
        }

        object TransportDisconnected : Action() {
            override fun toString(): String {
                return "TransportDisconnected"
            }
        }

        object InvalidTransport : Action() {
            override fun toString(): String {
                return "InvalidTransport"
            }
        }

        object Disconnect : Action() {
            override fun toString(): String {
                return "Disconnect"
            }
        }

        class ConfigurationStart(val message: String, val context: ReaderConfigurator.ConfigurationContext) : Action() {
            override fun toString(): String {
                return "ConfigurationStart"
            }
        }

        class ConfigurationBatch(val commands: List<ParametrisedCommand>, val context: String) : Action() {
            override fun toString(): String {
                return "ConfigurationBatch"
            }
        }

        class ConfigurationBatchResult(val result: List<ByteArray>, val context: String) : Action() {
            override fun toString(): String {
                return "ConfigurationBatchResult"
            }
        }

        class FinishConfigurationCommand(
            val namedCommands: Map<String, NamedCommand>,
            val softwareUpdate: ReaderSoftwareUpdate,
            val pinByPassSupport: PinByPassSupported
        ) : Action() {
            override fun toString(): String {
                return "FinishConfigurationCommand"
            }
        }

        class ConfigurationFailed(val error: ReaderConfigurator.Error, val message: String) : Action() {
            override fun toString(): String {
                return "ConfigurationFailed"
            }
        }

        class ConfigurationDone(val configuration: ReaderConfiguration) : Action() {
            override fun toString(): String {
                return "ConfigurationDone"
            }
        }

        object SetNotConfiguredState : Action() {
            override fun toString(): String {
                return "SetNotConfiguredState"
            }
        }

        class UpdateDescriptorsBatch(val context: String, val commands: List<ParametrisedCommand>) : Action() {
            override fun toString(): String {
                return "UpdateDescriptorsBatch"
            }
        }

        class UpdateDescriptorsDone(val status: ReaderUpdateStatus) : Action() {
            override fun toString(): String {
                return "UpdateDescriptorsDone"
            }
        }

        class UpdateDescriptorsFailed(val error: ReaderConfigurator.Error, val message: String) : Action() {
            override fun toString(): String {
                return "UpdateDescriptorsFailed [$error]"
            }
        }

        class SetReady(val message: String) : Action() {
            override fun toString(): String {
                return "SetReady"
            }
        }

        class SetWaitingForAmount(val message: String) : Action() {
            override fun toString(): String {
                return "SetWaitingForAmount"
            }
        }

        class StartTransaction(val transaction: TransactionInfo) : Action() {
            override fun toString(): String {
                return "StartTransaction[${transaction.id}]"
            }
        }

        class TransactionApproved(val id: UUID, val payload: TransactionApprovedPayload) : Action() {
            override fun toString(): String {
                return "TransactionApproved[$id]"
            }
        }

        class DescriptorFetcherBatch(val commands: List<ParametrisedCommand>) : Action() {
            override fun toString(): String {
                return "DescriptorFetcherBatch"
            }
        }

        class SetHasDescriptors(val descriptors: List<ByteArray>) : Action() {
            override fun toString(): String {
                return "SetHasDescriptors"
            }
        }
    }
}
