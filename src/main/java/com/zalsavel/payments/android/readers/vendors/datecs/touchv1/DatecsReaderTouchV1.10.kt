package com.zalsavel.payments.android.readers.vendors.datecs.touchv1

import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.payments.android.payment.GratuityRequestType
import com.zalsavel.payments.android.payment.GratuityValueError
import com.zalsavel.payments.android.payment.InstallmentOption
import com.zalsavel.payments.android.payment.MerchantInfo
import com.zalsavel.payments.android.payment.RemoveCardCommand
import com.zalsavel.payments.android.payment.Signature
import com.zalsavel.payments.android.payment.TransactionApprovedPayload
import com.zalsavel.payments.android.payment.TransactionConfig
import com.zalsavel.payments.android.payment.TransactionFailureReason
import com.zalsavel.payments.android.payment.TransactionInfo
import com.zalsavel.payments.android.payment.TransactionsInitializer
import com.zalsavel.payments.android.readers.core.ParametrisedCommand
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.core.update.UpdateReaderError
import com.zalsavel.payments.android.readers.vendors.datecs.DatecsReader
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CroneCommand
import com.zalsavel.payments.android.readers.vendors.datecs.update.DatecsSoftwareUpdater
import java.util.UUID

class DatecsReaderTouchV1(private val state: MutableState<ReaderState>) : DatecsReader {

    // Actions the reader's state machine can be sent
    sealed class Action {

        /**
         * Every action is a plain class or an object, never a data class, so equals is identity.
         * Two instances with the same id and fields are not equal. Because Action is sealed, an
         * exhaustive `when` over it must be extended for each new subtype.
         */
        class DescriptorFetcherFailed(
            val reason: TransactionFailureReason
        ) : Action() {

            override fun toString() = "DescriptorFetcherFailed"
        }

        class RequestGratuity(

            val transaction: TransactionInfo,
            val requestType: GratuityRequestType,
            val command: ParametrisedCommand.Builder
        ) : Action() {

            override fun toString() = "RequestGratuity[${transaction.id}]"
        }

        /**
         * The error text and GratuityValueError stay out of toString, which prints the id only.
         */
        class ShowGratuityErrorMessage(

            val id: UUID,
            val message: String,
            val error: GratuityValueError
        ) : Action() {

            override fun toString() = "ShowGratuityErrorMessage[$id]"
        }

        class FailGratuity(

            val id: UUID,
            val reason: TransactionFailureReason
        ) : Action() {

            override fun toString() = "FailGratuity[$id]"
        }

        class SetGratuityValue(

            val transaction: TransactionInfo
        ) : Action() {

            override fun toString() = "SetGratuityValue[${transaction.id}]"
        }

        class SetFinalAmount(

            val transaction: TransactionInfo
        ) : Action() {

            override fun toString() = "SetFinalAmount[${transaction.id}]"
        }

        class SelectInstallment(
            val id: UUID,
            val option: InstallmentOption
        ) :
            Action() {

            override fun toString() = "SelectInstallment[$id]"
        }

        /**
         * The installment options and the prompt are not printed, only the id.
         */
        class WaitForInstallment(
            val id: UUID,
            val options: List<InstallmentOption>,
            val message: String
        ) :
            Action() {
            override fun toString() = "WaitForInstallment[$id]"
        }

        class FailInstallment(
            val id: UUID,
            val reason: TransactionFailureReason
        ) :
            Action() {

            override fun toString() = "FailInstallment[$id]"
        }

        /**
         * toString names no transaction, because this action has no id field. The command and
         * context are left out.
         */
        class InitTransaction(
            val command: ParametrisedCommand.Builder,
            val context: String
        ) : Action() {

            override fun toString() = "InitTransaction"
        }

        class InitTransactionFailed(
            val reason: TransactionFailureReason
        ) : Action() {

            override fun toString() = "InitTransactionFailed"
        }


        /**
         * This action carries an id, but unlike most id-bearing actions its toString omits it. Log
         * lines therefore cannot tell two transactions' SelectExtApp actions apart.
         */
        class SelectExtApp(

            val id: UUID,
            val command: TransactionsInitializer.Command.SelectExtApp
        ) : Action() {

            override fun toString() = "SelectExtApp"
        }

        /**
         * toString shows only the id. The config and the raw response byte arrays never reach a
         * log line built from this action.
         */
        class RequestAuth(

            val id: UUID,
            val config: TransactionConfig,
            val response: List<ByteArray>
        ) : Action() {

            override fun toString() = "RequestAuth[$id]"
        }

        /**
         * As with RequestAuth, the response bytes stay out of toString.
         */
        class RequestValidation(
            val id: UUID,
            val config: TransactionConfig,
            val response: List<ByteArray>
        ) :
            Action() {

            override fun toString() = "RequestValidation[$id]"
        }

        class UpdateTransaction(
            val transaction: TransactionInfo
        ) : Action() {

            /**
             * toString does not include transaction.id, although SetGratuityValue and
             * SetFinalAmount print it for the same TransactionInfo type.
             */
            override fun toString() = "UpdateTransaction"
        }

        /**
         * The command list is a plain constructor parameter stored in the body property below.
         * toString leaves it out, so the log text stays one line however long the batch is.
         */
        class TransactionAuthorizerBatch(

            val id: UUID,
            commands: List<ParametrisedCommand>,
            val transactionConfig: TransactionConfig
        ) : Action() {

            val commands: List<ParametrisedCommand> = commands

            override fun toString() = "TransactionAuthorizerBatch[$id]"
        }

        class TransactionAuthorizerBatchDone(

            val id: UUID
        ) : Action() {
            override fun toString() = "TransactionAuthorizerBatchDone[$id]"
        }


        class TransactionAuthorizerRunCommand(
            val id: UUID,
            val command: ParametrisedCommand.Builder
        ) : Action() {
            override fun toString() = "TransactionAuthorizerRunCommand[$id]"
        }


        class TransactionAuthorizerFailed(

            val id: UUID,
            val reason: TransactionFailureReason
        ) : Action() {

            override fun toString() = "TransactionAuthorizerFailed[$id]"
        }

        class SetTransactionValidated(

            val id: UUID,
            val payload: TransactionApprovedPayload
        ) : Action() {

            override fun toString() = "SetTransactionValidated[$id]"
        }

        class SetValidationFailed(

            val id: UUID,
            val reason: TransactionFailureReason
        ) : Action() {
            override fun toString() = "SetValidationFailed[$id]"
        }

        class TransactionValidationRestart(
            val transaction: TransactionInfo
        ) : Action() {

            override fun toString() = "TransactionValidationRestart[${transaction.id}]"
        }

        /**
         * toString prints the id alone. The message, merchant info and approved payload are left
         * out.
         */
        class TransactionRequireSignature(

            val id: UUID,
            val message: String,
            val merchantInfo: MerchantInfo,
            val payload: TransactionApprovedPayload
        ) : Action() {

            override fun toString() = "TransactionRequireSignature[$id]"
        }

        /**
         * The collected signature is never part of toString, only the id.
         */
        class TransactionSignatureCollected(

            val id: UUID,
            val signature: Signature
        ) :
            Action() {
            override fun toString() = "TransactionSignatureCollected[$id]"
        }

        class TransactionSignatureUploaded(

            val id: UUID,
            val cardPaymentUUID: String
        ) :
            Action() {

            override fun toString() = "TransactionSignatureUploaded[$id]"
        }

        class TransactionSignatureFailed(

            val id: UUID,
            val reason: TransactionFailureReason
        ) : Action() {

            override fun toString() = "TransactionSignatureFailed[$id]"
        }

        class GetCardStatus(

            val transactionId: UUID
        ) : Action() {

            override fun toString() = "GetCardStatus[$transactionId]"
        }

        /**
         * The remove-card command is left out of toString, and this action carries no transaction
         * id.
         */
        class ShowRemoveCardMessage(

            val command: RemoveCardCommand.ShowRemoveCardMessage
        ) : Action() {

            override fun toString() = "ShowRemoveCardMessage"
        }

        class RemoveCard(

            val transactionId: UUID
        ) : Action() {

            override fun toString() = "RemoveCard[$transactionId]"
        }

        class ShowApprovedMessage(
            val transactionId: UUID,
            val message: String
        ) : Action() {

            override fun toString() = "ShowApprovedMessage[$transactionId]"
        }

        class SetApprovedMessageShown(

            val transactionId: UUID
        ) : Action() {

            override fun toString() = "SetApprovedMessageShown[$transactionId]"
        }

        class ShowThankYouMessage(
            val transactionId: UUID,
            val message: String
        ) : Action() {

            override fun toString() = "ShowThankYouMessage[$transactionId]"
        }

        class ShowPaymentCanceledMessage(
            val transactionId: UUID,
            val message: String
        ) : Action() {
            override fun toString() = "ShowPaymentCanceledMessage[$transactionId]"
        }

        class CompleteTransaction(
            val transactionId: UUID
        ) : Action() {
            override fun toString() = "CompleteTransaction[$transactionId]"
        }

        class CancelTransaction(
            val transactionId: UUID,
            val reason: TransactionFailureReason
        ) : Action() {
            override fun toString() = "CancelTransaction[$transactionId]"
        }

        /**
         * StopTransaction is a singleton with no payload, so matching it by == or `is` behaves the
         * same. The other object actions below work the same way.
         */
        object StopTransaction : Action() {
            override fun toString() = "StopTransaction"
        }


        class SetUpdating(
            val message: String
        ) : Action() {
            override fun toString() = "SetUpdating"
        }

        class UpdateRunCommand(
            val command: ParametrisedCommand.Builder
        ) : Action() {
            override fun toString() = "UpdateRunCommand"
        }

        /**
         * Neither the command list nor the update context appears in toString, only the action
         * name.
         */
        class UpdateSetInProgress(
            commands: List<ParametrisedCommand>,
            val context: DatecsSoftwareUpdater.UpdateContext
        ) :
            Action() {
            val commands: List<ParametrisedCommand> = commands

            override fun toString() = "UpdateSetInProgress"
        }

        class UpdateSetFailed(
            val error: UpdateReaderError
        ) : Action() {
            override fun toString() = "UpdateSetFailed"
        }

        object UpdateSetBatch : Action() {
            override fun toString() = "UpdateSetBatch"
        }

        object UpdateRestart : Action() {
            override fun toString() = "UpdateRestart"
        }

        class UpdateSetRebooting(
            val command: ParametrisedCommand.Builder
        ) : Action() {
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
     * AssertionError is an Error, not an Exception, so a handler that catches only Exception lets
     * this through. The message is built from the action's toString, which carries only a name
     * and, for most actions, an id.
     */
    private class ActionNotSupportedError(
        state: ReaderState,
        action: Action
    ) : AssertionError(
        "Action $action is not supported in state ${state}"
    )


    /**
     * Like ActionNotSupportedError, this extends Error, and its text depends on CroneCommand's own
     * toString.
     */
    private class UnexpectedCommandError(
        state: ReaderState,
        command: CroneCommand
    ) : AssertionError(
        "Command $command is not expected in state ${state}"
    )
}
