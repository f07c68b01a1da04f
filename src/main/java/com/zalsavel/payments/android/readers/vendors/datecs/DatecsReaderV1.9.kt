package com.zalsavel.payments.android.readers.vendors.datecs

import com.zalsavel.android.commons.state.State
import com.zalsavel.payments.android.payment.MerchantInfo
import com.zalsavel.payments.android.payment.RemoveCardCommand
import com.zalsavel.payments.android.payment.Signature
import com.zalsavel.payments.android.payment.TransactionApprovedPayload
import com.zalsavel.payments.android.payment.TransactionConfig
import com.zalsavel.payments.android.payment.TransactionFailureReason
import com.zalsavel.payments.android.payment.TransactionInfo
import com.zalsavel.payments.android.readers.core.ParametrisedCommand
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.core.update.UpdateReaderError
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CroneCommand
import com.zalsavel.payments.android.readers.vendors.datecs.update.DatecsSoftwareUpdater
import java.util.UUID

/**
 * The reader state is passed in by the caller, not created here.
 */
internal class DatecsReaderV1(
    private val state: State<ReaderState>
) : DatecsReader {

    /**
     * ### State transition actions
     */
    sealed class Action {
        /**
         * Each action's toString prints only its name and, where there is one, the transaction id.
         * Commands, payloads, signatures, merchant info and message text never appear in an
         * action's string form, and new actions follow the same pattern.
         */
        class TransactionAuthorizerBatch(val id: UUID, val commands: List<ParametrisedCommand>, val transactionConfig: TransactionConfig) : Action() {
            override fun toString() = "TransactionAuthorizerBatch[$id]"
        }

        class TransactionAuthorizerBatchDone(val id: UUID) : Action() {
            override fun toString() = "TransactionAuthorizerBatchDone[$id]"
        }

        /**
         * Carries a ParametrisedCommand.Builder rather than a ready command, unlike the list of
         * built commands in the batch.
         */
        class TransactionAuthorizerRunCommand(val id: UUID, val command: ParametrisedCommand.Builder) : Action() {
            override fun toString() = "TransactionAuthorizerRunCommand[$id]"
        }

        class TransactionAuthorizerFailed(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString() = "TransactionAuthorizerFailed[$id]"
        }

        class SetTransactionValidated(val id: UUID, val payload: TransactionApprovedPayload) : Action() {
            override fun toString() = "SetTransactionValidated[$id]"
        }

        class SetValidationFailed(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString() = "SetValidationFailed[$id]"
        }

        /**
         * Takes the whole TransactionInfo rather than an id, but its string form still shows only
         * transaction.id.
         */
        class TransactionValidationRestart(val transaction: TransactionInfo) : Action() {
            override fun toString() = "TransactionValidationRestart[${transaction.id}]"
        }

        class TransactionRequireSignature(val id: UUID, val message: String, val merchantInfo: MerchantInfo, val payload: TransactionApprovedPayload) : Action() {
            override fun toString(): String = "TransactionRequireSignature[$id]"
        }

        class TransactionSignatureCollected(val id: UUID, val signature: Signature) : Action() {
            override fun toString(): String = "TransactionSignatureCollected[$id]"
        }

        class TransactionSignatureUploaded(val id: UUID, val cardPaymentUUID: String) : Action() {
            override fun toString(): String = "TransactionSignatureUploaded[$id]"
        }

        class TransactionSignatureFailed(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString(): String = "TransactionSignatureFailed[$id]"
        }

        class GetCardStatus(val transactionId: UUID) : Action() {
            override fun toString(): String = "GetCardStatus[$transactionId]"
        }

        /**
         * This is the only transaction action whose string form shows no transaction id.
         */
        class ShowRemoveCardMessage(val command: RemoveCardCommand.ShowRemoveCardMessage) : Action() {
            override fun toString() = "ShowRemoveCardMessage"
        }

        class RemoveCard(val transactionId: UUID) : Action() {
            override fun toString() = "RemoveCard[$transactionId]"
        }

        class ShowApprovedMessage(val transactionId: UUID, val message: String) : Action() {
            override fun toString() = "ShowApprovedMessage[$transactionId]"
        }

        class SetApprovedMessageShown(val transactionId: UUID) : Action() {
            override fun toString(): String = "SetApprovedMessageShown[$transactionId]"
        }

        class ShowThankYouMessage(val transactionId: UUID, val message: String) : Action() {
            override fun toString() = "ShowThankYouMessage[$transactionId]"
        }

        class ShowPaymentCanceledMessage(val transactionId: UUID, val message: String) : Action() {
            override fun toString() = "ShowPaymentCanceledMessage[$transactionId]"
        }

        class CompleteTransaction(val transactionId: UUID) : Action() {
            override fun toString() = "CompleteTransaction[$transactionId]"
        }

        class CancelTransaction(val transactionId: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString() = "CancelTransaction[$transactionId]"
        }

        /**
         * Actions without parameters are singletons and compare by identity. The other actions are
         * plain classes, not data classes, so two instances with the same id are never equal.
         */
        object StopTransaction : Action() {
            override fun toString() = "StopTransaction"
        }

        class SetUpdating(val message: String) : Action() {
            override fun toString() = "SetUpdating"
        }

        class UpdateRunCommand(val command: ParametrisedCommand.Builder) : Action() {
            override fun toString() = "UpdateRunCommand"
        }

        class UpdateSetInProgress(val commands: List<ParametrisedCommand>, val context: DatecsSoftwareUpdater.UpdateContext) : Action() {
            override fun toString() = "UpdateSetInProgress"
        }

        class UpdateSetFailed(val error: UpdateReaderError) : Action() {
            override fun toString() = "UpdateSetFailed"
        }

        object UpdateSetBatch : Action() {
            override fun toString() = "UpdateSetBatch"
        }

        object UpdateRestart : Action() {
            override fun toString() = "UpdateRestart"
        }

        /**
         * The command may be null, so handling this action has to allow for there being none.
         */
        class UpdateSetRebooting(val command: ParametrisedCommand.Builder?) : Action() {
            override fun toString() = "UpdateSetRebooting"
        }

        object UpdateReconnect : Action() {
            override fun toString() = "UpdateReconnect"
        }

        object UpdateRebootTimeout : Action() {
            override fun toString() = "UpdateRebootTimeout"
        }
    }

    /**
     * Both errors extend AssertionError, which is a java.lang.Error, so handlers that catch only
     * Exception will not stop them. The message holds the state and the action's toString, which
     * is only a name and an id.
     */
    private class ActionNotSupportedError(state: ReaderState, action: Action) : AssertionError("Action $action is not supported in state $state")
    private class UnexpectedCommandError(state: ReaderState, command: CroneCommand) : AssertionError("Command $command is not expected in state $state")
}
