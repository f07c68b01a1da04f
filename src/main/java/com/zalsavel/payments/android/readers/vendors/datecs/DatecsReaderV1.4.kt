package com.zalsavel.payments.android.readers.vendors.datecs

import com.zalsavel.payments.android.payment.RemoveCardState
import com.zalsavel.payments.android.payment.TransactionReaderStates
import com.zalsavel.payments.android.payment.TransactionSignatureCollectorState
import com.zalsavel.payments.android.readers.core.ReaderState

/**
 * Reducers for the card reader's transaction flow. Each takes the current state and one action and
 * returns the next state. Most return the state unchanged when the action's transaction id differs
 * from the current transaction, so a late action from an earlier transaction cannot move the
 * current one.
 */
class DatecsReaderV1 : DatecsReader {

    /**
     * Card status is only requested after approval, and only for the same transaction. In any
     * other state the action is ignored.
     */
    private fun reduce(state: ReaderState, action: Action.GetCardStatus): ReaderState {
        return when (state) {
            is TransactionReaderStates.Approved -> if (state.transaction.id == action.transactionId) {
                State.WaitingCardStatus(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        state.transactionConfig,
                        state.payload

                )
            } else state
            else -> state
        }

    }

    /**
     * The remove-card message needs a card status state. The command is stored in the new state
     * together with the transaction data.
     */
    private fun reduce(state: ReaderState, action: Action.ShowRemoveCardMessage): ReaderState {
        return when (state) {
            is RemoveCardState.CardStatus ->
                if (state.transaction.id == action.command.transactionId) {
                    State.ShowingRemoveCardMessage(
                            state.info,
                            state.stats,
                            state.configuration,
                            state.transaction,
                            state.transactionConfig,
                            state.payload,
                            action.command
                    )
                } else state
            else -> state
        }
    }

    /**
     * The card can be reported removed from three points: while its status is being checked, right
     * after approval, or after the remove-card message. Any of these leads to CardIsRemoved.
     */
    private fun reduce(state: ReaderState, action: Action.RemoveCard): ReaderState {
        return when (state) {
            is State.CardPresentStatus ->
                if (state.transaction.id == action.transactionId) {
                    State.CardIsRemoved(
                            state.info,
                            state.stats,
                            state.configuration,
                            state.transaction,
                            state.transactionConfig,
                            state.payload
                    )
                } else state
            is TransactionReaderStates.Approved ->
                if (state.transaction.id == action.transactionId) {
                    State.CardIsRemoved(
                            state.info,
                            state.stats,
                            state.configuration,
                            state.transaction,
                            state.transactionConfig,
                            state.payload
                    )
                } else state
            is State.RemoveCardMessageShown ->
                if (state.transaction.id == action.transactionId) {
                    State.CardIsRemoved(
                            state.info,
                            state.stats,
                            state.configuration,
                            state.transaction,
                            state.transactionConfig,
                            state.payload
                    )
                } else state
            else -> state
        }
    }

    /**
     * The approved message is only shown once the card has been removed.
     */
    private fun reduce(state: ReaderState, action: Action.ShowApprovedMessage): ReaderState {
        return when (state) {
            is State.CardIsRemoved ->
                if (state.transaction.id == action.transactionId) {
                    State.DisplayApprovedMessage(
                            state.info,
                            state.stats,
                            state.configuration,
                            state.transaction,
                            state.transactionConfig,
                            state.payload,
                            action.message
                    )
                } else state
            else -> state
        }
    }

    /**
     * This is also accepted straight from CardIsRemoved, so the approved message step can be
     * skipped and the flow can still reach the thank-you message.
     */
    private fun reduce(state: ReaderState, action: Action.SetApprovedMessageShown): ReaderState {
        return when (state) {
            is State.ShowingApprovedMessage ->
                if (state.transaction.id == action.transactionId) {
                    State.ApprovedMessageShown(
                            state.info,
                            state.stats,
                            state.configuration,
                            state.transaction,
                            state.transactionConfig,
                            state.payload
                    )
                } else state
            is State.CardIsRemoved ->
                if (state.transaction.id == action.transactionId)
                    State.ApprovedMessageShown(
                            state.info,
                            state.stats,
                            state.configuration,
                            state.transaction,
                            state.transactionConfig,
                            state.payload
                    )
                else state
            else -> state
        }
    }

    /**
     * Unlike most reducers here, this does not compare transaction ids. Any TransactionValidated
     * state moves to collecting a signature.
     */
    private fun reduce(state: ReaderState, action: Action.TransactionRequireSignature): ReaderState {
        return when (state) {
            is State.TransactionValidated ->
                State.SignatureCollecting(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        state.transactionConfig,
                        action.merchantInfo,
                        action.payload,
                        action.message
                )
            else -> throwIfConnected(state, action)
        }
    }

    /**
     * Only a signature for the transaction being collected is stored. The merchant info and
     * payload come from the collecting state.
     */
    private fun reduce(state: ReaderState, action: Action.TransactionSignatureCollected): ReaderState {
        return when (state) {
            is State.SignatureCollecting -> if (state.transaction.id == action.id) {
                State.SignatureCollected(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        state.transactionConfig,
                        state.merchantInfo,
                        state.payload,
                        action.signature
                )
            } else state
            else -> state
        }
    }

    /**
     * The cardPaymentUUID from the upload is kept in the next state. The signature itself is not
     * carried forward.
     */
    private fun reduce(state: ReaderState, action: Action.TransactionSignatureUploaded): ReaderState {
        return when (state) {
            is State.SignatureCollected -> if (state.transaction.id == action.id) {
                State.SignatureUploaded(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        state.transactionConfig,
                        state.merchantInfo,
                        state.payload,
                        action.cardPaymentUUID
                )
            } else state
            else -> state
        }
    }

    /**
     * This matches any signature-collector state, so a failure while collecting, after collecting
     * or after uploading declines the transaction in the same way.
     */
    private fun reduce(state: ReaderState, action: Action.TransactionSignatureFailed): ReaderState {
        return when (state) {
            is TransactionSignatureCollectorState -> if (state.transaction.id == action.id) {
                State.TransactionDeclined(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        state.transactionConfig,
                        action.reason
                )
            } else state
            else -> state
        }
    }

    /**
     * A failed validation declines the transaction and keeps the transaction config.
     */
    private fun reduce(state: ReaderState, action: Action.SetValidationFailed): ReaderState {
        return when (state) {
            is State.TransactionValidating -> if (state.transaction.id == action.id) {
                State.TransactionDeclined(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        state.transactionConfig,
                        action.reason
                )
            } else state
            else -> state
        }
    }

    /**
     * The validation payload from the action replaces any earlier payload.
     */
    private fun reduce(state: ReaderState, action: Action.SetTransactionValidated): ReaderState {
        return when (state) {
            is State.TransactionValidating -> if (state.transaction.id == action.id) {
                State.TransactionValidated(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        state.transactionConfig,
                        action.payload
                )
            } else state
            else -> state
        }
    }

    /**
     * Validation goes back to HasFinalAmount using the transaction carried by the action, not the
     * stored one. The transaction config and payload of the current attempt are dropped.
     */
    private fun reduce(state: ReaderState, action: Action.TransactionValidationRestart): ReaderState {
        return when (state) {
            is State.TransactionValidating ->
                if (state.transaction.id == action.transaction.id) {
                    // The transaction from the action replaces the stored one, even though the two
                    // were only compared by id.
                    val transaction = action.transaction
                    State.HasFinalAmount(
                            state.info,
                            state.stats,
                            state.configuration,
                            transaction
                    )
                } else state
            else -> state
        }
    }

    private fun reduce(state: ReaderState, action: Action.ShowPaymentCanceledMessage): ReaderState {
        return when (state) {
            is State.TransactionDeclined -> {
                if (state.transaction.id == action.transactionId) {
                    // When showFailureMessage is false, no cancel message is shown and the state
                    // goes straight to the "shown" state. Either way, CompleteTransaction can then
                    // finish the transaction.
                    if (state.showFailureMessage) {
                        State.ShowingPaymentCanceledMessage(
                                state.info,
                                state.stats,
                                state.configuration,
                                state.transaction,
                                state.reason,
                                action.message
                        )
                    } else {
                        State.PaymentCanceledMessageShown(
                                state.info,
                                state.stats,
                                state.configuration,
                                state.transaction,
                                state.reason
                        )
                    }
                } else state
            }
            else -> state
        }
    }

    /**
     * The thank-you message follows only after the approved message has been shown.
     */
    private fun reduce(state: ReaderState, action: Action.ShowThankYouMessage): ReaderState {
        return when (state) {
            is State.ApprovedMessageShown ->
                if (state.transaction.id == action.transactionId) {
                    State.ShowingThankYouMessage(
                            state.info,
                            state.stats,
                            state.configuration,
                            state.transaction,
                            state.transactionConfig,
                            state.payload,
                            action.message
                    )
                } else state
            else -> state
        }
    }

    /**
     * There is no transaction id check here. Approval is accepted straight after validation, when
     * no signature was needed, or after a signature upload. Any other state goes to
     * throwIfConnected.
     */
    private fun reduce(state: ReaderState, action: Action.TransactionApproved): ReaderState {
        return when (state) {
            is State.TransactionValidated ->
                State.TransactionApproved(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        state.transactionConfig,
                        action.payload
                )
            is State.SignatureUploaded ->
                State.TransactionApproved(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        state.transactionConfig,
                        action.payload
                )
            else -> throwIfConnected(state, action)
        }
    }

    /**
     * Cancelling never throws. Any state that is not a transaction state, or that belongs to
     * another transaction, is returned as is, so a repeated or late cancel does nothing.
     */
    private fun reduce(state: ReaderState, action: Action.CancelTransaction): ReaderState {
        if (state !is TransactionReaderStates) return state
        if (state.transaction.id != action.transactionId) return state
        // Some states keep their own type and only take on the cancel reason: the installment
        // message, the gratuity error message, fetching card state and initializing. The step
        // already under way keeps going and carries the reason with it. The other states move to a
        // declined, canceling or canceled-by-app state.
        val nextState: ReaderState = when (state) {
            is State.TransactionStarted -> {
                // This decline has no transaction config (null), and it passes an extra true flag
                // that the waiting-for-installment branch does not pass.
                State.TransactionDeclined(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        null,
                        action.reason,
                        true
                )
            }
            is State.ShowingWaitingForInstallmentMessage ->
                State.ShowingWaitingForInstallmentMessage(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        state.options,
                        state.message,
                        action.reason
                )
            is State.WaitingForInstallment -> State.TransactionDeclined(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    null,
                    action.reason)
            is State.WaitingForGratuity ->
                State.CancelingGratuityRequest(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        state.requestType,
                        action.reason)
            is State.ShowingGratuityErrorMessage ->
                State.ShowingGratuityErrorMessage(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        state.requestType,
                        state.error,
                        state.message,
                        action.reason)
            is State.GratuityErrorMessageShown ->
                State.TransactionDeclined(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        null,
                        action.reason,
                        true)
            is State.FetchDescriptorsBatch ->
                State.FetchDescriptorsCanceled(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        action.reason)
            is State.HasDescriptors ->
                State.TransactionDeclined(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        null,
                        action.reason,
                        true)
            is State.TransactionFetchingCardState ->
                State.TransactionFetchingCardState(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        state.descriptors,
                        state.context,
                        state.command,
                        action.reason)
            is State.TransactionInitializing ->
                State.TransactionInitializing(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        state.descriptors,
                        state.context,
                        state.command,
                        action.reason)
            is State.TransactionInitialized ->
                State.TransactionCanceling(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        action.reason,
                        false)
            is State.TransactionMessageFromReader ->
                State.TransactionCanceling(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        action.reason,
                        false)
            is State.PinEntrance -> State.PinEntranceCanceledByApp(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.digits,
                    state.descriptors,
                    state.context
            )
            is State.OnlinePinEntrance ->
                State.OnlinePinEntranceCanceledByApp(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        state.digits,
                        state.transactionConfig)
            is State.SignatureCollecting ->
                State.SignatureCanceled(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        state.transactionConfig,
                        state.merchantInfo,
                        state.payload)
            else -> {
                // Any other transaction state, for example one already declined or approved,
                // ignores the cancel.
                state
            }
        }
        return nextState
    }

    /**
     * If a switch to ready or to waiting-for-amount is already in progress, a repeated request is
     * ignored. Ready is not listed, so setting ready again from Ready goes to throwIfConnected.
     */
    private fun reduce(state: ReaderState, action: Action.SetReady): ReaderState {
        return when (state) {
            is State.Configured -> State.SwitchingToReady(
                    state.info,
                    state.stats,
                    state.configuration,
                    action.message)
            is State.WaitingForAmount -> State.SwitchingToReady(
                    state.info,
                    state.stats,
                    state.configuration,
                    action.message)
            is State.SwitchingToReady,
            is State.SwitchingToWaitingForAmount -> state
            else -> throwIfConnected(state, action)
        }
    }

    /**
     * Here Ready is allowed and WaitingForAmount is not, which mirrors SetReady above. A switch
     * already in progress makes the action a no-op.
     */
    private fun reduce(state: ReaderState, action: Action.SetWaitingForAmount): ReaderState {
        return when (state) {
            is State.Configured -> State.SwitchingToWaitingForAmount(
                    state.info,
                    state.stats,
                    state.configuration,
                    action.message)
            is State.Ready -> State.SwitchingToWaitingForAmount(
                    state.info,
                    state.stats,
                    state.configuration,
                    action.message)
            is State.SwitchingToReady,
            is State.SwitchingToWaitingForAmount -> state
            else -> throwIfConnected(state, action)
        }
    }

    /**
     * This only leaves TransactionCompleted, and it does not check the transaction id. Any other
     * state goes to throwIfConnected.
     */
    private fun reduce(state: ReaderState, action: Action.StopTransaction): ReaderState {
        return when (state) {
            is State.TransactionCompleted -> {
                State.FetchingBatteryStats(state.info,
                        state.configuration,
                        state.stats)
            }
            else -> {
                throwIfConnected(state, action)
            }
        }
    }

    /**
     * A transaction completes only after the thank-you or payment-canceled message has been shown.
     * While disconnecting or disconnected, the action is ignored and does not go to
     * throwIfConnected.
     */
    private fun reduce(state: ReaderState, action: Action.CompleteTransaction): ReaderState {
        return when (state) {
            is State.ThankYouMessageShown ->
                if (state.transaction.id == action.transactionId) {
                    State.TransactionCompleted(
                            state.info,
                            state.stats,
                            state.configuration,
                            state.transaction
                    )
                } else state
            is State.PaymentCanceledMessageShown -> {
                if (state.transaction.id == action.transactionId) {
                    State.TransactionCompleted(
                            state.info,
                            state.stats,
                            state.configuration,
                            state.transaction
                    )
                } else state
            }
            is State.Disconnecting,
            is State.Disconnected -> state
            else -> throwIfConnected(state, action)
        }
    }

    /**
     * Updating can only start from Configured. Any other state goes to throwIfConnected.
     */
    private fun reduce(state: ReaderState, action: Action.SetUpdating): ReaderState {
        return when (state) {
            is State.Configured ->
                State.SwitchingToUpdating(
                        state.info,
                        state.stats,
                        state.configuration,
                        action.message
                )
            else -> throwIfConnected(state, action)
        }
    }

}
