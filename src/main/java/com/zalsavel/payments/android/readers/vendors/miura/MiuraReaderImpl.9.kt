package com.zalsavel.payments.android.readers.vendors.miura

import com.zalsavel.android.commons.state.State
import com.zalsavel.payments.android.payment.MerchantInfo
import com.zalsavel.payments.android.payment.Signature
import com.zalsavel.payments.android.payment.TransactionApprovedPayload
import com.zalsavel.payments.android.payment.TransactionConfig
import com.zalsavel.payments.android.payment.TransactionFailureReason
import com.zalsavel.payments.android.payment.TransactionInfo
import com.zalsavel.payments.android.readers.core.ParametrisedCommand
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.vendors.miura.command.ResponseContainer
import java.util.UUID

/**
 * Consumes the Action messages declared below and tracks progress in a ReaderState.
 */
class MiuraReaderImpl : MiuraReader {

    private val state: State<ReaderState>

    /**
     * Each subclass's toString prints only the type name and the transaction id, never commands,
     * response bytes, payloads, signatures or messages, so UnsupportedActionError's text stays
     * short and carries none of that data. Keep this pattern when adding a case. Sealed, so a
     * `when` over Action must cover every case.
     */
    sealed class Action {

        class TransactionAuthorizerBatch(val id: UUID, val commands: List<ParametrisedCommand>, val transactionConfig: TransactionConfig) : Action() {

            override fun toString(): String = "TransactionAuthorizerBatch[$id]"
        }

        class TransactionAuthorizerBatchDone(val id: UUID) : Action() {

            override fun toString(): String = "TransactionAuthorizerBatchDone[$id]"
        }

        // Carries a ParametrisedCommand.Builder rather than a built command, unlike
        // TransactionAuthorizerBatch and RunOnlinePinCommand.
        class TransactionAuthorizerRunCommand(val id: UUID, val command: ParametrisedCommand.Builder) : Action() {

            override fun toString(): String = "TransactionAuthorizerRunCommand[$id]"
        }

        class TransactionAuthorizerFailed(val id: UUID, val reason: TransactionFailureReason) : Action() {

            override fun toString(): String = "TransactionAuthorizerFailed[$id]"
        }

        // Same fields as TransactionAuthorizerBatch; only the type tells the two apart.
        class CheckOnlinePin(val id: UUID, val commands: List<ParametrisedCommand>, val transactionConfig: TransactionConfig) : Action() {

            override fun toString(): String = "CheckOnlinePin[$id]"
        }

        // The response byte arrays are held as given and are left out of toString.
        class RunOnlinePinCommand(val id: UUID, val command: ParametrisedCommand, val responses: List<ByteArray>) : Action() {

            override fun toString(): String = "RunOnlinePinCommand[$id]"
        }

        class OnlinePinDone(val id: UUID, val responses: List<ByteArray>) : Action() {

            override fun toString(): String = "OnlinePinDone[$id]"
        }

        class SetTransactionValidated(val id: UUID, val payload: TransactionApprovedPayload) : Action() {

            override fun toString(): String = "SetTransactionValidated[$id]"
        }

        class SetValidationFailed(val id: UUID, val reason: TransactionFailureReason) : Action() {

            override fun toString(): String = "SetValidationFailed[$id]"
        }

        // Takes the whole TransactionInfo rather than an id; toString reads transaction.id, so it
        // logs in the same form as the other cases.
        class TransactionValidationRestart(val transaction: TransactionInfo) : Action() {

            override fun toString(): String = "TransactionValidationRestart[${transaction.id}]"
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

        // From here on the id field is named transactionId rather than id, but toString output
        // keeps the same shape.
        class ShowApprovedMessage(val transactionId: UUID, val message: String) : Action() {

            override fun toString(): String = "ShowApprovedMessage[$transactionId]"
        }

        class SetApprovedMessageShown(val transactionId: UUID) : Action() {

            override fun toString(): String = "SetApprovedMessageShown[$transactionId]"
        }

        class GetCardStatus(val transactionId: UUID) : Action() {

            override fun toString(): String = "GetCardStatus[$transactionId]"
        }

        class ShowRemoveCardMessage(val transactionId: UUID, val message: String) : Action() {

            override fun toString(): String = "ShowRemoveCardMessage[$transactionId]"
        }

        class RemoveCard(val transactionId: UUID) : Action() {

            override fun toString(): String = "RemoveCard[$transactionId]"
        }

        class ShowThankYouMessage(val transactionId: UUID, val message: String) : Action() {

            override fun toString(): String = "ShowThankYouMessage[$transactionId]"
        }

        class ShowPaymentCanceledMessage(val transactionId: UUID, val message: String) : Action() {

            override fun toString(): String = "ShowPaymentCanceledMessage[$transactionId]"
        }

        class CompleteTransaction(val transactionId: UUID) : Action() {

            override fun toString(): String = "CompleteTransaction[$transactionId]"
        }

        class CancelTransaction(val transactionId: UUID, val reason: TransactionFailureReason) : Action() {

            override fun toString(): String = "CancelTransaction[$transactionId]"
        }

        // Declared as objects because they carry no data; every use shares one instance and names
        // no transaction.
        object StopTransaction : Action() {

            override fun toString(): String = "StopTransaction"
        }

        object WaitingAbortTimeout : Action() {

            override fun toString(): String = "WaitingAbortTimeout"
        }
    }

    // Raised when an action arrives in a state that cannot handle it
    private class UnsupportedActionError(state: ReaderState, action: Action) : AssertionError(
        "Action $action is not supported in state $state"
    )

    // Raised when a reader response arrives in a state that does not expect it
    private class UnexpectedResponseError(state: ReaderState, container: ResponseContainer) : AssertionError(
        "Response $container is not expected in state $state"
    )
}
