package com.zalsavel.payments.android.readers.vendors.datecs

import com.zalsavel.payments.android.payment.TransactionAuthorizerState
import com.zalsavel.payments.android.payment.TransactionReaderStates
import com.zalsavel.payments.android.readers.create
import com.zalsavel.payments.android.readers.core.CardReaderStats
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.vendors.datecs.crone.toCroneCommand

/**
 * Reducers for the reader state machine. Each overload handles one action type and returns the
 * next ReaderState. Any state/action pair that is not listed falls back to throwIfConnected on the
 * current state.
 */
internal class DatecsReaderV1 :
    DatecsReader {

    /**
     * One counter is shared by every command this reader builds. RequestGratuity and
     * InitTransaction each take a new value when they call toCroneCommand. Running one of those
     * reducers twice uses up two numbers.
     */
    private val sequence = SequenceNumberImpl(DEFAULT_SEQUENCE_NUMBER)

    /**
     * Only a failed configuration can be reset to NotConfigured. The reader info is kept so
     * configuration can be tried again.
     */
    private fun reduce(
        state: ReaderState,
        action: Action.SetNotConfiguredState
    ): ReaderState =
        when (state) {
            is State.ConfigurationFailed ->
                State.NotConfigured(state.info)
            else ->
                state.throwIfConnected(action)
        }

    /**
     * Any state, connected or not, becomes Invalid when the transport is reported invalid.
     */
    private fun reduce(
        state: ReaderState,
        transport: Action.InvalidTransport
    ): ReaderState = State.Invalid

    /**
     * The batch starts with no results yet. Its context is kept so the batch can be processed
     * later.
     */
    private fun reduce(
        state: ReaderState,
        batch: Action.UpdateDescriptorsBatch
    ): ReaderState =
        when (state) {
            is State.FetchUpdateDescriptors ->
                State.FetchUpdateDescriptorsBatch(
                    state.info,
                    state.configuration,
                    batch.commands,
                    emptyList(),
                    batch.context
                )
            else ->
                state.throwIfConnected(batch)
        }

    /**
     * With or without a batch, finishing the descriptor update moves to fetching battery stats.
     * The stats are seeded with the status reported by the update.
     */
    private fun reduce(
        state: ReaderState,
        done: Action.UpdateDescriptorsDone
    ): ReaderState =
        when (state) {
            is State.FetchUpdateDescriptors ->
                State.FetchingBatteryStats(
                    state.info,
                    state.configuration,
                    CardReaderStats.create(configuration = done.status)
                )
            is State.FetchUpdateDescriptorsBatch ->
                State.FetchingBatteryStats(
                    state.info,
                    state.configuration,
                    CardReaderStats.create(configuration = done.status)
                )
            else ->
                state.throwIfConnected(done)
        }

    /**
     * A failed descriptor update keeps only the reader info. The configuration gathered so far is
     * dropped.
     */
    private fun reduce(
        state: ReaderState,
        failed: Action.UpdateDescriptorsFailed
    ): ReaderState {
        return when (state) {
            is State.FetchUpdateDescriptors ->
                State.ConfigurationFailing(state.info, failed.error, failed.message)

            is State.FetchUpdateDescriptorsBatch ->
                State.ConfigurationFailing(state.info, failed.error, failed.message)
            else ->
                state.throwIfConnected(failed)
        }
    }

    /**
     * A transaction can start from Ready, WaitingForAmount or any of the update states.
     * UpdateBatching is the exception: it keeps running its current command and only records the
     * transaction, so the update is not cut off.
     */
    private fun reduce(
        state: ReaderState,
        transaction: Action.StartTransaction
    ): ReaderState =
        when (state) {
            is State.Ready ->
                State.TransactionStarted(
                    state.info,
                    state.stats,
                    state.configuration,
                    transaction.transaction
                )
            is State.WaitingForAmount ->
                State.TransactionStarted(
                    state.info,
                    state.stats,
                    state.configuration,
                    transaction.transaction
                )
            is State.UpdateStarted ->
                State.TransactionStarted(
                    state.info,
                    state.stats,
                    state.configuration,
                    transaction.transaction
                )
            is State.UpdateFailed ->
                State.TransactionStarted(
                    state.info,
                    state.stats,
                    state.configuration,
                    transaction.transaction
                )
            is State.UpdateBatch ->
                State.TransactionStarted(
                    state.info,
                    state.stats,
                    state.configuration,
                    transaction.transaction
                )
            is State.UpdateBatching ->
                State.UpdateBatching(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.command,
                    transaction.transaction
                )
            else -> state.throwIfConnected(transaction)
        }

    /**
     * Descriptors are fetched only after the final amount is known. The batch begins with an empty
     * result list.
     */
    private fun reduce(
        state: ReaderState,
        batch: Action.DescriptorFetcherBatch
    ): ReaderState =
        when (state) {
            is State.HasFinalAmount ->
                State.FetchDescriptorsBatch(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    batch.commands,
                    emptyList()
                )
            else ->
                state.throwIfConnected(batch)
        }

    /**
     * No transaction config exists yet at this point, so the decline carries null.
     */
    private fun reduce(
        state: ReaderState,
        failed: Action.DescriptorFetcherFailed
    ): ReaderState =
        when (state) {
            is State.HasFinalAmount ->
                State.TransactionDeclined(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    null,
                    failed.reason
                )
            else ->
                state.throwIfConnected(failed)
        }

    /**
     * If descriptor fetching was canceled, the descriptors that arrive are dropped. The
     * transaction is declined with the reason stored at cancel time, not with anything taken from
     * this action.
     */
    private fun reduce(
        state: ReaderState,
        descriptors: Action.SetHasDescriptors
    ): ReaderState =
        when (state) {
            is State.FetchDescriptorsCanceled ->
                State.TransactionDeclined(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    null,
                    state.reason
                )
            is State.FetchDescriptorsBatch ->
                State.HasDescriptors(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    descriptors.descriptors
                )
            else ->
                state.throwIfConnected(descriptors)
        }

    private fun reduce(
        state: ReaderState,
        gratuity: Action.RequestGratuity
    ): ReaderState =
        when (state) {
            is TransactionReaderStates ->
                when {
                    // Gratuity requests for a different transaction id leave the state unchanged,
                    // and so do states that do not carry a transaction. Declined, failing and
                    // completed transactions also ignore a late request instead of reaching
                    // throwIfConnected.
                    state.transaction.id == gratuity.transaction.id ->
                        when (state) {
                            is State.TransactionStarted ->
                                State.WaitingForGratuity(
                                    state.info,
                                    state.stats,
                                    state.configuration,
                                    gratuity.transaction,
                                    gratuity.requestType,
                                    gratuity.command.toCroneCommand(sequence.nextValue())
                                )
                            is State.GratuityErrorMessageShown ->
                                State.WaitingForGratuity(
                                    state.info,
                                    state.stats,
                                    state.configuration,
                                    gratuity.transaction,
                                    gratuity.requestType,
                                    gratuity.command.toCroneCommand(sequence.nextValue())
                                )
                            is State.TransactionDeclined,
                            is TransactionReaderStates.Failing,
                            is TransactionReaderStates.Completed -> state
                            else ->
                                state.throwIfConnected(gratuity)
                        }
                    else -> state
                }
            else -> state
        }

    /**
     * A gratuity failure is accepted only for the current transaction, either before or after
     * gratuity input. A mismatched id falls back to throwIfConnected instead of being ignored.
     */
    private fun reduce(
        state: ReaderState,
        gratuity: Action.FailGratuity
    ): ReaderState =
        when (state) {
            is State.TransactionStarted ->
                if (state.transaction.id == gratuity.id)
                    State.TransactionDeclined(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        null,
                        gratuity.reason
                    )
                else state.throwIfConnected(gratuity)
            is State.GratuityProvided -> {
                if (state.transaction.id == gratuity.id)
                    State.TransactionDeclined(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        null,
                        gratuity.reason
                    )
                else state.throwIfConnected(gratuity)
            }
            else ->
                state.throwIfConnected(gratuity)
        }

    /**
     * The transaction in the action replaces the stored one, because it may carry the gratuity
     * amount.
     */
    private fun reduce(state: ReaderState, value: Action.SetGratuityValue): ReaderState =
        when (state) {
            is State.TransactionStarted ->
                if (state.transaction.id == value.transaction.id) {
                    State.HasGratuityValue(state.info, state.stats, state.configuration, value.transaction)
                } else state.throwIfConnected(value)
            is State.GratuityProvided -> {
                if (state.transaction.id == value.transaction.id) {
                    State.HasGratuityValue(state.info, state.stats, state.configuration, value.transaction)
                } else state.throwIfConnected(value)
            }
            else ->
                state.throwIfConnected(value)
        }

    /**
     * The error screen keeps the original requestType, so the gratuity can be requested again from
     * GratuityErrorMessageShown.
     */
    private fun reduce(
        state: ReaderState,
        message: Action.ShowGratuityErrorMessage
    ): ReaderState =
        when (state) {
            is State.GratuityProvided ->
                if (state.transaction.id == message.id) {
                    State.ShowingGratuityErrorMessage(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        state.requestType,
                        message.error,
                        message.message
                    )
                } else state.throwIfConnected(message)
            else ->
                state.throwIfConnected(message)
        }

    private fun reduce(state: ReaderState, installment: Action.FailInstallment): ReaderState =
        when (state) {
            is State.HasGratuityValue ->
                if (state.transaction.id == installment.id) {
                    State.TransactionDeclined(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        null,
                        installment.reason
                    )
                } else state.throwIfConnected(installment)
            else ->
                state.throwIfConnected(installment)
        }

    /**
     * The waiting-for-installment message starts with the third field set to null.
     */
    private fun reduce(
        state: ReaderState,
        installment: Action.WaitForInstallment
    ): ReaderState =
        when (state) {
            is State.HasGratuityValue ->
                if (state.transaction.id == installment.id) {
                    State.ShowingWaitingForInstallmentMessage(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        installment.options,
                        installment.message,
                        null
                    )
                } else state.throwIfConnected(installment)
            else ->
                state.throwIfConnected(installment)
        }

    /**
     * The chosen option is accepted only while waiting for an installment on the same transaction.
     */
    private fun reduce(
        state: ReaderState,
        installment: Action.SelectInstallment
    ): ReaderState =
        when (state) {
            is State.WaitingForInstallment ->
                if (state.transaction.id == installment.id) {
                    State.InstallmentSelected(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        installment.option
                    )
                } else state.throwIfConnected(installment)
            else ->
                state.throwIfConnected(installment)
        }

    /**
     * The final amount can follow either the gratuity step or installment selection. In both cases
     * the action's transaction replaces the stored one.
     */
    private fun reduce(state: ReaderState, amount: Action.SetFinalAmount): ReaderState =
        when (state) {
            is State.HasGratuityValue ->
                if (state.transaction.id == amount.transaction.id) {
                    State.HasFinalAmount(state.info, state.stats, state.configuration, amount.transaction)
                } else state.throwIfConnected(amount)
            is State.InstallmentSelected ->
                if (state.transaction.id == amount.transaction.id) {
                    State.HasFinalAmount(state.info, state.stats, state.configuration, amount.transaction)
                } else state.throwIfConnected(amount)
            else ->
                state.throwIfConnected(amount)
        }

    /**
     * Transaction init keeps the descriptors and context. It also takes a new sequence number for
     * its command.
     */
    private fun reduce(
        state: ReaderState,
        transaction: Action.InitTransaction
    ): ReaderState =
        when (state) {
            is State.HasDescriptors ->
                State.TransactionFetchingCardState(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.descriptors,
                    transaction.context,
                    transaction.command.toCroneCommand(sequence.nextValue())
                )
            else ->
                state.throwIfConnected(transaction)
        }

    /**
     * Auth can be requested only after the reader has confirmed this same transaction.
     */
    private fun reduce(
        state: ReaderState,
        auth: Action.RequestAuth
    ): ReaderState =
        when (state) {
            is State.TransactionConfirmedByReader -> {
                if (state.transaction.id == auth.id)
                    State.TransactionAuthRequired(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        auth.config,
                        auth.response
                    )
                else state.throwIfConnected(auth)
            }
            else ->
                state.throwIfConnected(auth)
        }

    /**
     * Validation is requested only after the reader has canceled this same transaction. It has the
     * same shape as auth-required, but it leads to validation instead.
     */
    private fun reduce(
        state: ReaderState,
        validation: Action.RequestValidation
    ): ReaderState =
        when (state) {
            is State.TransactionCanceledByReader -> {
                if (state.transaction.id == validation.id) {
                    State.TransactionValidating(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        validation.config,
                        validation.response
                    )
                } else state.throwIfConnected(validation)
            }
            else ->
                state.throwIfConnected(validation)
        }

    /**
     * An init failure declines with null config. This happens either straight from HasDescriptors
     * or after the failure has already been recorded.
     */
    private fun reduce(
        state: ReaderState,
        failed: Action.InitTransactionFailed
    ): ReaderState =
        when (state) {
            is State.HasDescriptors ->
                State.TransactionDeclined(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    null,
                    failed.reason
                )
            is State.TransactionInitializationFailed ->
                State.TransactionDeclined(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    null,
                    failed.reason
                )
            else ->
                state.throwIfConnected(failed)
        }

    /**
     * This reducer never falls back to throwIfConnected. A batch for another transaction, or one
     * that arrives in any other state, leaves the state unchanged.
     */
    private fun reduce(
        state: ReaderState,
        batch: Action.TransactionAuthorizerBatch
    ): ReaderState =
        when (state) {
            is State.TransactionAuthCanceled ->
                if (state.transaction.id == batch.id) {
                    // Once auth is canceled, the batch commands are not run. The raw data of the
                    // stored event becomes the only response passed to validation.
                    State.TransactionValidating(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        batch.transactionConfig,
                        listOf(state.event.rawData())
                    )
                } else {
                    state
                }
            is State.TransactionAuthRequired ->
                if (state.transaction.id == batch.id) {
                    // A new batch starts with empty results and empty events. They are filled as
                    // the commands run.
                    State.TransactionAuthBatch(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        batch.transactionConfig,
                        batch.commands,
                        emptyList(),
                        emptyList()
                    )
                } else {
                    state
                }
            else -> state
        }

    /**
     * Both a fresh batch and one on standby move to waiting on the given command. The commands,
     * results and events gathered so far are carried over unchanged.
     */
    private fun reduce(
        state: ReaderState,
        command: Action.TransactionAuthorizerRunCommand
    ): ReaderState {
        return when (state) {
            is State.TransactionAuthBatch -> {
                State.TransactionAuthBatchWaiting(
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
            is State.TransactionAuthBatchStandby -> {
                State.TransactionAuthBatchWaiting(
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
            else -> state.throwIfConnected(command)
        }
    }

    private fun reduce(
        state: ReaderState,
        failed: Action.TransactionAuthorizerFailed
    ): ReaderState =
        when (state) {
            is TransactionAuthorizerState -> {
                // An authorizer failure for another transaction is ignored. If the reader has
                // already stopped (isTxStopped) or auth was already canceled, there is nothing to
                // cancel, so the transaction is declined at once and keeps its transactionConfig.
                // In every other authorizer state the reader still holds the transaction, so it
                // goes through TransactionCanceling first.
                if (state.transaction.id != failed.id) {
                    state
                } else if (
                    state is State.TransactionAuthRequired && state.isTxStopped ||
                    state is State.TransactionAuthCanceled
                ) {
                    State.TransactionDeclined(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        state.transactionConfig,
                        failed.reason
                    )
                } else {
                    // The flag passed as true and the null value are fixed for every authorizer
                    // failure that takes this path.
                    State.TransactionCanceling(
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
            else -> state
        }

    /**
     * If a batch-done arrives again after the batch has finished, or while in OnlinePinEntrance,
     * the state is kept as it is. Any other state falls back to throwIfConnected.
     */
    private fun reduce(
        state: ReaderState,
        done: Action.TransactionAuthorizerBatchDone
    ): ReaderState =
        when (state) {
            is State.TransactionAuthBatch -> {
                State.TransactionAuthBatchDone(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.transactionConfig
                )
            }
            is State.TransactionAuthBatchStandby -> {
                State.TransactionAuthBatchDone(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.transactionConfig
                )
            }
            is State.OnlinePinEntrance -> state
            is State.TransactionAuthBatchDone -> state
            else -> {
                state.throwIfConnected(done)
            }
        }

}
