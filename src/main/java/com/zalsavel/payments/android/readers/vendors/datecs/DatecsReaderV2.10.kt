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
 * The reader state holder is kept as given and not copied, so changes to it are shared with
 * whoever passed it in.
 */
class DatecsReaderV2(private val state: State<ReaderState>) : DatecsReader {

    /**
     * Actions applied to the reader state; an action that a state does not support
     * is reported with [UnsupportedActionError].
     */
    sealed class Action {
        class InitTransaction(val command: ParametrisedCommand.Builder, val context : String) : Action() {

            /**
             * Actions are plain classes, not data classes. Without this override the text would be
             * the class name plus a hash code. The fields, such as the command builder and
             * context, are left out of the text.
             */
            override fun toString(): String {
                return "InitTransaction"
            }
        }

        class InitTransactionFailed(val reason: TransactionFailureReason) : Action() {

            override fun toString(): String {
                return "InitTransactionFailed"
            }
        }


        /**
         * None of the actions override equals, so two instances with the same id and fields are
         * still different actions.
         */
        class RequestAuth(val id: UUID, val config: TransactionConfig, val response: List<ByteArray>) : Action() {

            override fun toString(): String {
                // Only the transaction id is printed, never the response byte arrays. The list and
                // its arrays are stored as passed in, not copied.
                return "RequestAuth[$id]"
            }
        }

        /**
         * Like RequestAuth, the response bytes stay out of the text and are held by reference.
         */
        class RequestValidation(val id: UUID, val config: TransactionConfig, val response: List<ByteArray>) : Action() {

            override fun toString(): String {
                return "RequestValidation[$id]"
            }
        }


        class UpdateTransaction(val transaction: TransactionInfo) : Action() {

            override fun toString(): String {
                return "UpdateTransaction"
            }
        }

        class TransactionAuthorizerBatch(val id: UUID, val commands: List<ParametrisedCommand>, val transactionConfig: TransactionConfig) : Action() {

            override fun toString(): String {
                return "TransactionAuthorizerBatch[$id]"
            }
        }

        class TransactionAuthorizerBatchDone(val id: UUID) : Action() {

            override fun toString(): String {
                return "TransactionAuthorizerBatchDone[$id]"
            }
        }

        class TransactionAuthorizerRunCommand(val id: UUID, val command: ParametrisedCommand.Builder) : Action() {

            override fun toString(): String {
                return "TransactionAuthorizerRunCommand[$id]"
            }
        }

        class TransactionAuthorizerFailed(val id: UUID, val reason: TransactionFailureReason) : Action() {

            override fun toString(): String {
                return "TransactionAuthorizerFailed[$id]"
            }
        }

        class SetTransactionValidated(val id: UUID, val payload: TransactionApprovedPayload) : Action() {

            override fun toString(): String {
                return "SetTransactionValidated[$id]"
            }
        }

        class SetValidationFailed(val id: UUID, val reason: TransactionFailureReason) : Action() {

            override fun toString(): String {
                return "SetValidationFailed[$id]"
            }
        }


        class TransactionValidationRestart(val transaction: TransactionInfo) : Action() {

            override fun toString(): String {
                // This action has no id field of its own, so the text reads the id from the
                // transaction.
                return "TransactionValidationRestart[${transaction.id}]"
            }
        }

        /**
         * The message, merchant info and payload are kept out of the text; only the id shows.
         */
        class TransactionRequireSignature(val id: UUID, val message: String, val merchantInfo: MerchantInfo, val payload: TransactionApprovedPayload) : Action() {

            override fun toString(): String {
                return "TransactionRequireSignature[$id]"
            }
        }

        class TransactionSignatureCollected(val id: UUID, val signature: Signature) : Action() {

            override fun toString(): String {
                return "TransactionSignatureCollected[$id]"
            }
        }

        class TransactionSignatureUploaded(val id: UUID, val cardPaymentUUID: String) : Action() {

            override fun toString(): String {
                return "TransactionSignatureUploaded[$id]"
            }
        }

        class TransactionSignatureFailed(val id: UUID, val reason: TransactionFailureReason) : Action() {

            override fun toString(): String {
                return "TransactionSignatureFailed[$id]"
            }
        }


        class GetCardStatus(val transactionId: UUID) : Action() {

            override fun toString(): String {
                return "GetCardStatus[$transactionId]"
            }
        }


        class ShowRemoveCardMessage(val command: RemoveCardCommand.ShowRemoveCardMessage) : Action() {

            override fun toString(): String {
                return "ShowRemoveCardMessage"
            }
        }

        class RemoveCard(val transactionId: UUID) : Action() {

            override fun toString(): String {
                return "RemoveCard[$transactionId]"
            }
        }


        class ShowApprovedMessage(val transactionId: UUID, val message: String) : Action() {

            override fun toString(): String {
                return "ShowApprovedMessage[$transactionId]"
            }
        }

        class SetApprovedMessageShown(val transactionId: UUID) : Action() {

            override fun toString(): String {
                return "SetApprovedMessageShown[$transactionId]"
            }
        }

        class ShowThankYouMessage(val transactionId: UUID, val message: String) : Action() {

            override fun toString(): String {
                return "ShowThankYouMessage[$transactionId]"
            }
        }

        class ShowPaymentCanceledMessage(val transactionId: UUID, val message: String) : Action() {

            override fun toString(): String {
                return "ShowPaymentCanceledMessage[$transactionId]"
            }
        }


        class CompleteTransaction(val transactionId: UUID) : Action() {

            override fun toString(): String {
                return "CompleteTransaction[$transactionId]"
            }
        }

        class CancelTransaction(val transactionId: UUID, val reason: TransactionFailureReason) : Action() {

            override fun toString(): String {
                return "CancelTransaction[$transactionId]"
            }
        }

        /**
         * An object because it carries no data. Every use is the same instance, so an `is` or `==`
         * check on it always matches.
         */
        object StopTransaction : Action() {

            override fun toString(): String {
                return "StopTransaction"
            }
        }

        class SetUpdating(val message: String) : Action() {

            override fun toString(): String {
                return "SetUpdating"
            }
        }

        class UpdateRunCommand(val command: ParametrisedCommand.Builder) : Action() {

            override fun toString(): String {
                return "UpdateRunCommand"
            }
        }

        class UpdateSetInProgress(val commands: List<ParametrisedCommand>, val context: DatecsSoftwareUpdater.UpdateContext) : Action() {

            override fun toString(): String {
                return "UpdateSetInProgress"
            }
        }

        class UpdateSetFailed(val error: UpdateReaderError) : Action() {

            override fun toString(): String {
                return "UpdateSetFailed"
            }
        }

        /**
         * Like StopTransaction, this is a data-free singleton, and the same holds for
         * UpdateRestart, UpdateReconnect and UpdateRebootTimeout.
         */
        object UpdateSetBatch : Action() {

            override fun toString(): String {
                return "UpdateSetBatch"
            }
        }

        object UpdateRestart : Action() {

            override fun toString(): String {
                return "UpdateRestart"
            }
        }

        class UpdateSetRebooting(val command: ParametrisedCommand.Builder) : Action() {

            override fun toString(): String {
                return "UpdateSetRebooting"
            }
        }

        object UpdateReconnect : Action() {

            override fun toString(): String {
                return "UpdateReconnect"
            }
        }

        object UpdateRebootTimeout : Action() {

            override fun toString(): String {
                return "UpdateRebootTimeout"
            }
        }
    }


    /**
     * Extends AssertionError, so it is an Error rather than an Exception, and a catch of Exception
     * will not stop it. The message uses each action's toString, so the overrides below decide
     * what it shows.
     */
    private class UnsupportedActionError(state: ReaderState, action: Action) : AssertionError("Action $action is not supported in state $state")
    /**
     * Also an Error rather than an Exception. The message names the CroneCommand that arrived and
     * the state that did not expect it.
     */
    private class UnexpectedCommandError(state: ReaderState, command: CroneCommand) : AssertionError("Command $command is not expected in state $state")

}
