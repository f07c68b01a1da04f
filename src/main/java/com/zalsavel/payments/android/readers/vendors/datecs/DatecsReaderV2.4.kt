package com.zalsavel.payments.android.readers.vendors.datecs

import com.zalsavel.payments.android.payment.RemoveCardState
import com.zalsavel.payments.android.payment.TransactionAuthorizerState
import com.zalsavel.payments.android.payment.TransactionReaderStates
import com.zalsavel.payments.android.payment.TransactionSignatureCollectorState
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.vendors.datecs.DatecsReader.State.*
import com.zalsavel.payments.android.readers.vendors.datecs.crone.toCroneCommand

// Reducer overloads that turn each Action into the next ReaderState.
class DatecsReaderV2(
    sequenceNumber: Int = 0
) : DatecsReader {

    /**
     * Each InitTransaction accepted from HasDescriptors consumes one sequence value. Rejected
     * actions consume none, so numbering only advances on real transaction starts.
     */
    private val sequence = SequenceNumberImpl(sequenceNumber)

    /**
     * The transaction ids must match. The trailing null leaves the selected installment empty
     * until SelectInstallment arrives.
     */
    private fun reduce(state: ReaderState, installment: Action.WaitForInstallment): ReaderState {
        if (state is HasGratuityValue && state.transaction.id == installment.id) {
            return ShowingWaitingForInstallmentMessage(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                installment.options,
                installment.message,
                null
            )
        }

        return throwIfConnected(state, installment)
    }

    private fun reduce(state: ReaderState, installment: Action.SelectInstallment): ReaderState {
        if (state is WaitingForInstallment && state.transaction.id == installment.id) {
            return InstallmentSelected(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                installment.option
            )
        }

        return throwIfConnected(state, installment)
    }

    /**
     * The action's transaction replaces the stored one, so the final amount comes from the action.
     * Both the gratuity path and the installment path converge here.
     */
    private fun reduce(state: ReaderState, amount: Action.SetFinalAmount): ReaderState {
        if (state is HasGratuityValue && state.transaction.id == amount.transaction.id) {
            return HasFinalAmount(
                state.info,
                state.stats,
                state.configuration,
                amount.transaction
            )
        }

        if (state is InstallmentSelected && state.transaction.id == amount.transaction.id) {
            return HasFinalAmount(
                state.info,
                state.stats,
                state.configuration,
                amount.transaction
            )
        }

        return throwIfConnected(state, amount)
    }

    /**
     * Any HasDescriptors state is accepted without comparing ids. The command is converted with a
     * fresh sequence number.
     */
    private fun reduce(state: ReaderState, transaction: Action.InitTransaction): ReaderState {
        return if (state is HasDescriptors) {
            TransactionFetchingCardState(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.descriptors,
                transaction.context,
                transaction.command.toCroneCommand(sequence.nextValue())
            )
        } else {
            throwIfConnected(state, transaction)
        }
    }

    private fun reduce(state: ReaderState, auth: Action.RequestAuth): ReaderState {
        if (state is TransactionConfirmedByReader && state.transaction.id == auth.id) {
            return TransactionAuthRequired(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                auth.config,
                auth.response
            )
        }

        return throwIfConnected(state, auth)
    }

    /**
     * Only a TransactionCanceledByReader with a matching id starts validation. Config and response
     * come from the action.
     */
    private fun reduce(state: ReaderState, validation: Action.RequestValidation): ReaderState {
        if (state is TransactionCanceledByReader && state.transaction.id == validation.id) {
            return TransactionValidating(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                validation.config,
                validation.response
            )
        }

        return throwIfConnected(state, validation)
    }

    /**
     * A WakeUp outside Sleeping keeps the current state instead of going to throwIfConnected, so
     * duplicate wake-ups are harmless.
     */
    private fun reduce(state: ReaderState, up: Action.WakeUp) = if (state is Sleeping) {
        WakingUp(state.cnValue)
    } else {
        state
    }

    /**
     * The wakeup chain is only accepted while WakingUp. The state then holds only the chain data;
     * the cnValue from Sleeping is not carried further.
     */
    private fun reduce(state: ReaderState, chain: Action.SendWakeupChain) =
        if (state is WakingUp) {
            AwaitingAwake(chain.data)
        } else {
            throwIfConnected(state, chain)
        }

    /**
     * No id check. Both HasDescriptors and TransactionInitializationFailed decline with a null
     * transactionConfig, because no config exists before the transaction is initialised.
     */
    private fun reduce(state: ReaderState, failed: Action.InitTransactionFailed): ReaderState {
        if (state is HasDescriptors) {
            return TransactionDeclined(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                null,
                failed.reason
            )
        }

        if (state is TransactionInitializationFailed) {
            return TransactionDeclined(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                null,
                failed.reason
            )
        }

        return throwIfConnected(state, failed)
    }

    /**
     * Ignores states that do not match. From TransactionAuthCanceled it skips the batch and goes
     * straight to validation, with the cancel event's raw data as the single response. From
     * TransactionAuthRequired it starts a batch with empty results and events.
     */
    private fun reduce(state: ReaderState, batch: Action.TransactionAuthorizerBatch): ReaderState {
        if (state is TransactionAuthCanceled && state.transaction.id == batch.id) {
            return TransactionValidating(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                batch.transactionConfig,
                listOf(state.event.rawData())
            )
        }

        if (state is TransactionAuthRequired && state.transaction.id == batch.id) {
            return TransactionAuthBatch(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                batch.transactionConfig,
                batch.commands,
                emptyList(),
                emptyList()
            )
        }

        return state
    }

    /**
     * No transaction id check here, unlike most reducers. Results and events gathered so far are
     * carried into the waiting state, so commands run one at a time across Batch and Standby.
     */
    private fun reduce(
        state: ReaderState,
        command: Action.TransactionAuthorizerRunCommand
    ): ReaderState {
        if (state is TransactionAuthBatch) {
            return TransactionAuthBatchWaiting(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                state.commands,
                state.results,
                state.events,
                command.command
            )
        }

        if (state is TransactionAuthBatchStandby) {
            return TransactionAuthBatchWaiting(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                state.commands,
                state.results,
                state.events,
                command.command
            )
        }

        return throwIfConnected(state, command)
    }

    /**
     * Failures for other transaction ids, or outside authorizer states, leave the state unchanged.
     * If the auth was already stopped (isTxStopped) or canceled, it declines at once. Otherwise it
     * moves to TransactionCanceling with the flag set to true, so the reader is still told to
     * cancel.
     */
    private fun reduce(state: ReaderState, failed: Action.TransactionAuthorizerFailed): ReaderState {
        if (state is TransactionAuthorizerState && state.transaction.id == failed.id) {
            return if ((state is TransactionAuthRequired && state.isTxStopped)
                || state is TransactionAuthCanceled
            ) {
                TransactionDeclined(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.transactionConfig,
                    failed.reason
                )
            } else {
                TransactionCanceling(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    failed.reason,
                    true,
                    null
                )
            }
        }

        return state
    }

    private fun reduce(
        state: ReaderState,
        done: Action.TransactionAuthorizerBatchDone
    ): ReaderState {
        // OnlinePinEntrance and an existing TransactionAuthBatchDone are returned as they are, so
        // a repeated or early BatchDone does not throw. Only Batch and Standby actually complete
        // the batch.
        return when (state) {
            is TransactionAuthBatch -> TransactionAuthBatchDone(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig
            )

            is TransactionAuthBatchStandby -> TransactionAuthBatchDone(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig
            )

            is OnlinePinEntrance -> state

            is TransactionAuthBatchDone -> state

            else -> throwIfConnected(state, done)
        }
    }

    private fun reduce(state: ReaderState, validated: Action.SetTransactionValidated): ReaderState {
        if (state is TransactionValidating && state.transaction.id == validated.id) {
            return TransactionValidated(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                validated.payload
            )
        }

        return state
    }

    private fun reduce(
        state: ReaderState,
        restart: Action.TransactionValidationRestart
    ): ReaderState {
        // Restarting validation drops back to HasFinalAmount with the transaction carried by the
        // action, not the one held in the state. The flow then re-enters from the final-amount
        // step.
        if (state is TransactionValidating && state.transaction.id == restart.transaction.id) {
            return HasFinalAmount(
                state.info,
                state.stats,
                state.configuration,
                restart.transaction,
            )
        }

        return state
    }

    private fun reduce(
        state: ReaderState,
        signature: Action.TransactionRequireSignature
    ): ReaderState {
        // No id check. Any TransactionValidated moves to signature collection with the merchant
        // info, payload and message from the action.
        if (state is TransactionValidated) {
            return SignatureCollecting(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                signature.merchantInfo,
                signature.payload,
                signature.message
            )
        }

        return throwIfConnected(state, signature)
    }

    private fun reduce(
        state: ReaderState,
        collected: Action.TransactionSignatureCollected
    ): ReaderState {
        if (state is SignatureCollecting && state.transaction.id == collected.id) {
            return SignatureCollected(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                state.merchantInfo,
                state.payload,
                collected.signature
            )
        }

        // Late or mismatched signature results leave the state unchanged rather than throwing.
        return state
    }

    private fun reduce(
        state: ReaderState,
        uploaded: Action.TransactionSignatureUploaded
    ): ReaderState {
        if (state is SignatureCollected && state.transaction.id == uploaded.id) {
            return SignatureUploaded(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                state.merchantInfo,
                state.payload,
                uploaded.cardPaymentUUID
            )
        }

        return state
    }

    private fun reduce(
        state: ReaderState,
        failed: Action.TransactionSignatureFailed
    ): ReaderState {
        // Any signature-collector state with a matching id declines, whichever signature step
        // failed.
        if (state is TransactionSignatureCollectorState && state.transaction.id == failed.id) {
            return TransactionDeclined(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                failed.reason
            )
        }

        return state
    }

    private fun reduce(
        state: ReaderState,
        failed: Action.SetValidationFailed
    ): ReaderState {
        if (state is TransactionValidating && state.transaction.id == failed.id) {
            return TransactionDeclined(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                failed.reason
            )
        }

        return state
    }

    /**
     * Card status is only requested after approval for the same transaction. Other states are kept
     * as they are.
     */
    private fun reduce(state: ReaderState, status: Action.GetCardStatus) = if (state is TransactionReaderStates.Approved && state.transaction.id == status.transactionId) {
        WaitingCardStatus(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            state.transactionConfig,
            state.payload
        )
    } else {
        state
    }

    private fun reduce(state: ReaderState, message: Action.ShowRemoveCardMessage) = if (state is RemoveCardState.CardStatus && state.transaction.id == message.command.transactionId) {
        ShowingRemoveCardMessage(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            state.transactionConfig,
            state.payload,
            message.command
        )
    } else {
        state
    }

    /**
     * Card removal is accepted from card-present status, from approval directly, or after the
     * remove-card message. It must match the transaction id, and is ignored otherwise.
     */
    private fun reduce(state: ReaderState, card: Action.RemoveCard): ReaderState {
        return when {
            state is CardPresentStatus && state.transaction.id == card.transactionId -> CardIsRemoved(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                state.payload,
            )

            state is TransactionReaderStates.Approved && state.transaction.id == card.transactionId -> CardIsRemoved(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                state.payload
            )

            state is RemoveCardMessageShown && state.transaction.id == card.transactionId -> CardIsRemoved(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                state.payload
            )

            else -> state
        }
    }

    private fun reduce(state: ReaderState, message: Action.ShowApprovedMessage): ReaderState {
        if (state is CardIsRemoved && state.transaction.id == message.transactionId) {
            return DisplayApprovedMessage(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                state.payload,
                message.message
            )
        }

        return state
    }

    /**
     * Accepts ShowingApprovedMessage and also CardIsRemoved. This lets the flow mark the approved
     * message as shown without passing through the display state. Ids must match, or the state is
     * kept.
     */
    private fun reduce(
        state: ReaderState,
        shown: Action.SetApprovedMessageShown
    ): ReaderState {
        if (state is ShowingApprovedMessage && state.transaction.id == shown.transactionId) {
            return ApprovedMessageShown(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                state.payload,
            )
        }

        return when (state) {
            is CardIsRemoved -> if (state.transaction.id == shown.transactionId) {
                ApprovedMessageShown(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.transactionConfig,
                    state.payload
                )
            } else {
                state
            }
            else -> state
        }
    }

    private fun reduce(
        state: ReaderState,
        message: Action.ShowPaymentCanceledMessage
    ): ReaderState {
        // When showFailureMessage is false, it goes straight to PaymentCanceledMessageShown and
        // the action's message is not used.
        if (state is TransactionDeclined && state.transaction.id == message.transactionId) {
            return if (state.showFailureMessage) {
                ShowingPaymentCanceledMessage(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.reason,
                    message.message
                )
            } else {
                PaymentCanceledMessageShown(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.reason
                )
            }
        }

        return state
    }

    private fun reduce(
        state: ReaderState,
        message: Action.ShowThankYouMessage
    ): ReaderState {
        if (state is ApprovedMessageShown && state.transaction.id == message.transactionId) {
            return ShowingThankYouMessage(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                state.payload,
                message.message
            )
        }

        return state
    }

    /**
     * No id check. Approval is reached either directly after validation or after the signature
     * upload. The payload always comes from the action.
     */
    private fun reduce(
        state: ReaderState,
        approved: Action.TransactionApproved
    ): ReaderState {
        if (state is TransactionValidated) {
            return TransactionApproved(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                approved.payload
            )
        }

        if (state is SignatureUploaded) {
            return TransactionApproved(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                approved.payload
            )
        }

        return throwIfConnected(state, approved)
    }
}
