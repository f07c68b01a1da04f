package com.zalsavel.payments.android.readers.vendors.datecs.touchv1

import com.zalsavel.payments.android.payment.RemoveCardState
import com.zalsavel.payments.android.payment.TransactionAuthorizerState
import com.zalsavel.payments.android.payment.TransactionReaderStates
import com.zalsavel.payments.android.payment.TransactionSignatureCollectorState
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.vendors.datecs.DatecsReader

// Reducers that map actions onto the next reader state.
class DatecsReaderTouchV1 : DatecsReader {

    /**
     * A canceled authorization skips the command batch and goes straight to validation. The cancel
     * event's raw data becomes the only collected entry.
     */
    private fun ReaderState.reduce(request: Action.TransactionAuthorizerBatch): ReaderState = when {
        this is State.TransactionAuthCanceled && transaction.id == request.id -> {
            State.TransactionValidating(
                info,
                stats,
                configuration,
                transaction,
                request.transactionConfig,
                listOf(event.rawData())
            )
        }
        this is State.TransactionAuthRequired && transaction.id == request.id -> {
            // A new batch starts with empty results and events. These are filled as commands run.
            State.TransactionAuthBatch(
                info,
                stats,
                configuration,
                transaction,
                request.transactionConfig,
                request.commands,
                emptyList(),
                emptyList()
            )
        }
        else -> this
    }

    /**
     * Running a command from a fresh batch or from standby moves to waiting and carries the
     * commands, results and events collected so far. Any other state is passed to
     * throwIfConnected.
     */
    private fun ReaderState.reduce(request: Action.TransactionAuthorizerRunCommand): ReaderState = when (this) {
        is State.TransactionAuthBatch -> {
            State.TransactionAuthBatchWaiting(info, stats, configuration, transaction, transactionConfig, commands, results, events, request.command)
        }
        is State.TransactionAuthBatchStandby -> {
            State.TransactionAuthBatchWaiting(info, stats, configuration, transaction, transactionConfig, commands, results, events, request.command)
        }
        else -> throwIfConnected(request)
    }

    private fun ReaderState.reduce(request: Action.TransactionAuthorizerFailed): ReaderState = when {
        // A failure for another transaction, or one that arrives outside authorization, leaves the
        // state untouched, so a late failure cannot end the current payment.
        this !is TransactionAuthorizerState || transaction.id != request.id -> {
            this
        }
        // && binds tighter than ||, so this reads (TransactionAuthRequired && isTxStopped) ||
        // TransactionAuthCanceled. Either case declines at once. Every other authorizer state for
        // this transaction goes to TransactionCanceling instead.
        this is State.TransactionAuthRequired && (isTxStopped) || this is State.TransactionAuthCanceled -> {
            State.TransactionDeclined(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                request.reason
            )
        }
        else -> {
            State.TransactionCanceling(
                info,
                stats,
                configuration,
                transaction,
                request.reason,
                true,
                null
            )
        }
    }

    /**
     * A repeated batch-done, or one arriving during online PIN entry, is a no-op instead of going
     * to throwIfConnected.
     */
    private fun ReaderState.reduce(request: Action.TransactionAuthorizerBatchDone): ReaderState = when (this) {
        is State.TransactionAuthBatch -> {
            State.TransactionAuthBatchDone(info, stats, configuration, transaction, transactionConfig)
        }
        is State.TransactionAuthBatchStandby -> {
            State.TransactionAuthBatchDone(info, stats, configuration, transaction, transactionConfig)
        }
        is State.OnlinePinEntrance,
        is State.TransactionAuthBatchDone -> this
        else -> throwIfConnected(request)
    }

    private fun ReaderState.reduce(request: Action.GetCardStatus): ReaderState = when {
        // Only an approved state for the same transaction starts the card-status check. Any other
        // action is ignored.
        this !is TransactionReaderStates.Approved || transaction.id != request.transactionId -> {
            this
        }
        else -> {
            State.WaitingCardStatus(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                payload
            )
        }
    }

    private fun ReaderState.reduce(request: Action.ShowRemoveCardMessage): ReaderState = when {
        // The remove-card message is shown only while the card status for this transaction is
        // known.
        this is RemoveCardState.CardStatus && transaction.id == request.command.transactionId -> {
            State.ShowingRemoveCardMessage(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                payload,
                request.command
            )
        }
        else -> {
            this
        }
    }

    private fun ReaderState.reduce(request: Action.RemoveCard): ReaderState = when {
        this is State.CardPresentStatus && transaction.id == request.transactionId -> {
            State.CardIsRemoved(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                payload
            )
        }
        // This branch must stay ahead of the next one. The next branch accepts any Approved state
        // without checking the id, so it relies on this one to filter out other transactions
        // first.
        this is TransactionReaderStates.Approved && transaction.id != request.transactionId -> {
            this
        }
        this is TransactionReaderStates.Approved -> {
            State.CardIsRemoved(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                payload
            )
        }
        this is State.RemoveCardMessageShown && transaction.id == request.transactionId -> {
            State.CardIsRemoved(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                payload
            )
        }
        else -> {
            this
        }
    }

    private fun ReaderState.reduce(request: Action.ShowApprovedMessage): ReaderState = when {
        this is State.CardIsRemoved && transaction.id == request.transactionId -> {
            State.DisplayApprovedMessage(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                payload,
                request.message
            )
        }
        else -> {
            this
        }
    }

    private fun ReaderState.reduce(request: Action.SetApprovedMessageShown): ReaderState = when {
        this is State.ShowingApprovedMessage && transaction.id == request.transactionId -> {
            State.ApprovedMessageShown(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                payload
            )
        }
        // Removing the card can lead straight to ApprovedMessageShown, without going through the
        // approved-message display.
        this is State.CardIsRemoved && transaction.id == request.transactionId -> {
            State.ApprovedMessageShown(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                payload
            )
        }
        else -> {
            this
        }
    }

    private fun ReaderState.reduce(request: Action.TransactionRequireSignature): ReaderState = when (this) {
        is State.TransactionValidated -> {
            // Signature collection begins only after validation. The merchant info, payload and
            // message all come from the request.
            State.SignatureCollecting(info, stats, configuration, transaction, transactionConfig, request.merchantInfo, request.payload, request.message)
        }
        else -> throwIfConnected(request)
    }

    private fun ReaderState.reduce(request: Action.TransactionSignatureCollected): ReaderState = when {
        this is State.SignatureCollecting && transaction.id == request.id -> {
            State.SignatureCollected(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                merchantInfo,
                payload,
                request.signature
            )
        }
        else -> {
            this
        }
    }

    private fun ReaderState.reduce(request: Action.TransactionSignatureUploaded): ReaderState = when {
        this is State.SignatureCollected && transaction.id == request.id -> {
            // The uploaded state keeps the cardPaymentUUID so the following approval step can
            // refer to it.
            State.SignatureUploaded(info, stats, configuration, transaction, transactionConfig, merchantInfo, payload, request.cardPaymentUUID)
        }
        else -> {
            this
        }
    }

    private fun ReaderState.reduce(request: Action.TransactionSignatureFailed): ReaderState = when {
        // A signature failure declines the transaction from any signature-collector state, as long
        // as the id matches.
        this is TransactionSignatureCollectorState && transaction.id == request.id -> {
            State.TransactionDeclined(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                request.reason
            )
        }
        else -> {
            this
        }
    }

    private fun ReaderState.reduce(request: Action.SetValidationFailed): ReaderState = when {
        this is State.TransactionValidating && transaction.id == request.id -> {
            State.TransactionDeclined(info, stats, configuration, transaction, transactionConfig, request.reason)
        }
        else -> {
            this
        }
    }

    private fun ReaderState.reduce(request: Action.SetTransactionValidated): ReaderState = when {
        this is State.TransactionValidating && transaction.id == request.id -> {
            State.TransactionValidated(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                request.payload
            )
        }
        else -> {
            this
        }
    }

    private fun ReaderState.reduce(request: Action.TransactionValidationRestart): ReaderState = when {
        this is State.TransactionValidating && transaction.id == request.transaction.id -> {
            // Restarting validation returns to HasFinalAmount with the request's transaction and
            // drops transactionConfig. The next batch request supplies it again.
            State.HasFinalAmount(
                info,
                stats,
                configuration,
                request.transaction
            )
        }
        else -> {
            this
        }
    }

    private fun ReaderState.reduce(request: Action.ShowPaymentCanceledMessage): ReaderState = when {
        this is State.TransactionDeclined && transaction.id == request.transactionId -> {
            // When showFailureMessage is false, the state jumps straight to
            // PaymentCanceledMessageShown, and request.message is not used.
            if (showFailureMessage) {
                State.ShowingPaymentCanceledMessage(
                    info,
                    stats,
                    configuration,
                    transaction,
                    reason,
                    request.message
                )
            } else {
                State.PaymentCanceledMessageShown(
                    info,
                    stats,
                    configuration,
                    transaction,
                    reason
                )
            }
        }
        else -> this
    }

    private fun ReaderState.reduce(request: Action.ShowThankYouMessage): ReaderState = when {
        this is State.ApprovedMessageShown && transaction.id == request.transactionId -> {
            State.ShowingThankYouMessage(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                payload,
                request.message
            )
        }
        else -> {
            this
        }
    }

    /**
     * Approval is accepted either without a signature (from TransactionValidated) or after the
     * signature upload. In both cases the request's payload replaces any payload held before.
     */
    private fun ReaderState.reduce(request: Action.TransactionApproved): ReaderState = when (this) {
        is State.TransactionValidated -> {
            State.TransactionApproved(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                request.payload
            )
        }
        is State.SignatureUploaded -> {
            State.TransactionApproved(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                request.payload
            )
        }
        else -> {
            throwIfConnected(request)
        }
    }
}
