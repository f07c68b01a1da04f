package com.zalsavel.payments.android.readers.vendors.datecs.touchv1

import com.zalsavel.payments.android.payment.TransactionReaderStates
import com.zalsavel.payments.android.readers.create
import com.zalsavel.payments.android.readers.core.CardReaderStats
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.vendors.datecs.DatecsReader
import com.zalsavel.payments.android.readers.vendors.datecs.SequenceNumberImpl
import com.zalsavel.payments.android.readers.vendors.datecs.crone.toCroneCommand

// Reducers that turn each action into the next reader state.
class DatecsReaderTouchV1(
    private val sequence: SequenceNumberImpl
) : DatecsReader {

    /**
     * Only ConfigurationResult moves on; in any other state the action is dropped without
     * throwing.
     */
    private fun reduce(state: ReaderState, action: Action.FinishConfigurationCommand): ReaderState {
        return when (state) {
            is DatecsReader.State.ConfigurationResult -> {
                DatecsReader.State.ConfigurationCommunicationFinished(
                    state.info,
                    action.namedCommands,
                    action.softwareUpdate,
                    action.pinByPassSupport
                )
            }
            else -> state
        }
    }

    /**
     * Any of the four configuration states can fail; outside them the failure is ignored and the
     * state returned as is, not passed to throwIfConnected.
     */
    private fun reduce(state: ReaderState, action: Action.ConfigurationFailed): ReaderState {
        return when (state) {
            is DatecsReader.State.ConfigurationStarted -> {
                DatecsReader.State.ConfigurationFailing(
                    state.info, action.error,
                    action.message
                )
            }
            is DatecsReader.State.ConfigurationBatch -> {
                DatecsReader.State.ConfigurationFailing(
                    state.info, action.error,
                    action.message
                )
            }
            is DatecsReader.State.ConfigurationCommunicationFinished -> {
                DatecsReader.State.ConfigurationFailing(
                    state.info, action.error,
                    action.message
                )
            }
            is DatecsReader.State.ConfigurationResult -> {
                DatecsReader.State.ConfigurationFailing(
                    state.info, action.error,
                    action.message
                )
            }
            else -> {
                state
            }
        }
    }

    /**
     * ConfigurationDone is accepted straight from ConfigurationStarted too, skipping the
     * communication phase when the configuration needs no reader commands.
     */
    private fun reduce(state: ReaderState, action: Action.ConfigurationDone): ReaderState {
        return when (state) {
            is DatecsReader.State.ConfigurationCommunicationFinished -> {
                DatecsReader.State.FetchUpdateDescriptors(
                    state.info,
                    action.configuration
                )
            }
            is DatecsReader.State.ConfigurationStarted -> {
                DatecsReader.State.FetchUpdateDescriptors(
                    state.info,
                    action.configuration
                )
            }
            else -> {
                state
            }
        }
    }

    /**
     * Leaving a failed configuration is the only accepted route to NotConfigured.
     */
    private fun reduce(state: ReaderState, action: Action.SetNotConfiguredState): ReaderState {
        return when (state) {
            is DatecsReader.State.ConfigurationFailed -> {
                DatecsReader.State.NotConfigured(state.info)
            }
            else -> throwIfConnected(state, action)
        }
    }

    /**
     * The transport being invalid overrides every state, so no state check is made.
     */
    private fun reduce(state: ReaderState, transport: Action.InvalidTransport): ReaderState =
        DatecsReader.State.Invalid

    private fun reduce(state: ReaderState, batch: Action.UpdateDescriptorsBatch): ReaderState {
        return when (state) {
            is DatecsReader.State.FetchUpdateDescriptors -> {
                // The batch starts with the action's commands and an empty second list, and
                // carries the action's context forward.
                DatecsReader.State.FetchUpdateDescriptorsBatch(
                    state.info,
                    state.configuration,
                    batch.commands,
                    emptyList(),
                    batch.context
                )
            }
            else -> throwIfConnected(state, batch)
        }
    }

    /**
     * Done is accepted with or without a batch in progress; the stats are built fresh from the
     * action's status alone.
     */
    private fun reduce(state: ReaderState, done: Action.UpdateDescriptorsDone): ReaderState {
        return when (state) {
            is DatecsReader.State.FetchUpdateDescriptors -> {
                DatecsReader.State.FetchingBatteryStats(
                    state.info, state.configuration,
                    CardReaderStats.create(status = done.status)
                )
            }
            is DatecsReader.State.FetchUpdateDescriptorsBatch -> {
                DatecsReader.State.FetchingBatteryStats(
                    state.info, state.configuration,
                    CardReaderStats.create(status = done.status)
                )
            }
            else -> throwIfConnected(state, done)
        }
    }

    /**
     * A descriptor fetch failure is reported as a configuration failure, so it ends up on the same
     * failing path as the configuration steps.
     */
    private fun reduce(state: ReaderState, failed: Action.UpdateDescriptorsFailed): ReaderState {
        return when (state) {
            is DatecsReader.State.FetchUpdateDescriptors -> {
                DatecsReader.State.ConfigurationFailing(
                    state.info,
                    failed.error,
                    failed.message
                )
            }
            is DatecsReader.State.FetchUpdateDescriptorsBatch -> {
                DatecsReader.State.ConfigurationFailing(
                    state.info,
                    failed.error,
                    failed.message
                )
            }
            else -> throwIfConnected(state, failed)
        }
    }

    /**
     * Idle and update states start the transaction, but an UpdateBatching state stays
     * UpdateBatching and only records the transaction alongside its pending command, so a running
     * update batch is not cut off.
     */
    private fun reduce(state: ReaderState, transaction: Action.StartTransaction): ReaderState {
        return when (state) {
            is DatecsReader.State.Ready -> DatecsReader.State.TransactionStarted(
                state.info,
                state.stats,
                state.configuration,
                transaction.transaction
            )
            is DatecsReader.State.WaitingForAmount -> DatecsReader.State.TransactionStarted(
                state.info,
                state.stats,
                state.configuration,
                transaction.transaction
            )
            is DatecsReader.State.UpdateStarted -> DatecsReader.State.TransactionStarted(
                state.info,
                state.stats,
                state.configuration,
                transaction.transaction
            )
            is DatecsReader.State.UpdateFailed -> DatecsReader.State.TransactionStarted(
                state.info,
                state.stats,
                state.configuration,
                transaction.transaction
            )
            is DatecsReader.State.UpdateBatch -> DatecsReader.State.TransactionStarted(
                state.info,
                state.stats,
                state.configuration,
                transaction.transaction
            )
            is DatecsReader.State.UpdateBatching -> DatecsReader.State.UpdateBatching(
                state.info,
                state.stats,
                state.configuration,
                state.command,
                transaction.transaction
            )
            else -> throwIfConnected(state, transaction)
        }
    }

    /**
     * Descriptors are fetched only once the final amount is known; the second list starts empty.
     */
    private fun reduce(state: ReaderState, batch: Action.DescriptorFetcherBatch): ReaderState {
        return when (state) {
            is DatecsReader.State.HasFinalAmount -> {
                DatecsReader.State.FetchDescriptorsBatch(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    batch.commands,
                    emptyList()
                )
            }
            else -> throwIfConnected(state, batch)
        }
    }

    /**
     * A fetch failure declines the transaction with the action's reason; the value before it is
     * always null on this path.
     */
    private fun reduce(state: ReaderState, failed: Action.DescriptorFetcherFailed): ReaderState {
        return when (state) {
            is DatecsReader.State.HasFinalAmount -> DatecsReader.State.TransactionDeclined(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                null,
                failed.reason
            )
            else -> throwIfConnected(state, failed)
        }
    }

    /**
     * A cancel that arrived during the batch wins over the fetched descriptors: the transaction is
     * declined with the reason stored on the canceled state, and the action's descriptors are
     * dropped.
     */
    private fun reduce(state: ReaderState, descriptors: Action.SetHasDescriptors): ReaderState {
        return when (state) {
            is DatecsReader.State.FetchDescriptorsCanceled -> {
                DatecsReader.State.TransactionDeclined(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    null,
                    state.reason
                )
            }
            is DatecsReader.State.FetchDescriptorsBatch -> {
                DatecsReader.State.HasDescriptors(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    descriptors.descriptors
                )
            }
            else -> throwIfConnected(state, descriptors)
        }
    }

    private fun reduce(state: ReaderState, gratuity: Action.RequestGratuity): ReaderState {
        return when {
            // Only transaction states of the same transaction react to the request
            state !is TransactionReaderStates || state.transaction.id != gratuity.transaction.id -> {
                state
            }
            // A sequence number is drawn from `sequence` only when this branch is taken, so an
            // ignored or rejected request never consumes one.
            state is DatecsReader.State.TransactionStarted -> {
                DatecsReader.State.WaitingForGratuity(
                    state.info,
                    state.stats,
                    state.configuration,
                    gratuity.transaction,
                    gratuity.requestType,
                    gratuity.command.toCroneCommand(sequence.nextValue())
                )
            }
            state is DatecsReader.State.GratuityErrorMessageShown -> {
                DatecsReader.State.WaitingForGratuity(
                    state.info,
                    state.stats,
                    state.configuration,
                    gratuity.transaction,
                    gratuity.requestType,
                    gratuity.command.toCroneCommand(sequence.nextValue())
                )
            }
            // Declined, failing and completed transactions swallow a late gratuity request and
            // keep their state; only other states fall through to throwIfConnected.
            state is DatecsReader.State.TransactionDeclined ||
                state is TransactionReaderStates.Failing ||
                state is TransactionReaderStates.Completed -> {
                state
            }
            else -> throwIfConnected(state, gratuity)
        }
    }

    private fun reduce(state: ReaderState, gratuity: Action.FailGratuity): ReaderState {
        return when {
            // Unlike RequestGratuity, a mismatched id here is not ignored: it falls to
            // throwIfConnected like any unexpected state.
            state is DatecsReader.State.TransactionStarted && state.transaction.id == gratuity.id -> {
                DatecsReader.State.TransactionDeclined(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    null,
                    gratuity.reason
                )
            }
            state is DatecsReader.State.GratuityProvided && state.transaction.id == gratuity.id -> {
                DatecsReader.State.TransactionDeclined(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    null,
                    gratuity.reason
                )
            }
            else -> throwIfConnected(state, gratuity)
        }
    }

    /**
     * Gratuity can be set both before any request was shown and after one was answered; the
     * action's transaction, which may carry the new amount, replaces the stored one.
     */
    private fun reduce(state: ReaderState, value: Action.SetGratuityValue): ReaderState {
        return when {
            state is DatecsReader.State.TransactionStarted && state.transaction.id == value.transaction.id -> {
                DatecsReader.State.HasGratuityValue(
                    state.info,
                    state.stats,
                    state.configuration,
                    value.transaction
                )
            }
            state is DatecsReader.State.GratuityProvided && state.transaction.id == value.transaction.id -> {
                DatecsReader.State.HasGratuityValue(
                    state.info,
                    state.stats,
                    state.configuration,
                    value.transaction
                )
            }
            else -> throwIfConnected(state, value)
        }
    }

    /**
     * The request type is kept from the provided state, so the error message is shown for the same
     * gratuity request.
     */
    private fun reduce(
        state: ReaderState,
        message: Action.ShowGratuityErrorMessage
    ): ReaderState {
        return when {
            state is DatecsReader.State.GratuityProvided && state.transaction.id == message.id -> {
                DatecsReader.State.ShowingGratuityErrorMessage(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.requestType,
                    message.error,
                    message.message
                )
            }
            else -> throwIfConnected(state, message)
        }
    }

    /**
     * Installment handling starts only from HasGratuityValue, so gratuity always comes before
     * installments.
     */
    private fun reduce(state: ReaderState, installment: Action.FailInstallment): ReaderState {
        return when {
            state is DatecsReader.State.HasGratuityValue && state.transaction.id == installment.id ->
                DatecsReader.State.TransactionDeclined(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    null,
                    installment.reason
                )
            else -> throwIfConnected(state, installment)
        }
    }

    /**
     * The last value starts as null; the options and message come from the action.
     */
    private fun reduce(
        state: ReaderState,
        installment: Action.WaitForInstallment
    ): ReaderState {
        return when {
            state is DatecsReader.State.HasGratuityValue && state.transaction.id == installment.id ->
                DatecsReader.State.ShowingWaitingForInstallmentMessage(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    installment.options,
                    installment.message,
                    null
                )
            else -> throwIfConnected(state, installment)
        }
    }

    private fun reduce(
        state: ReaderState,
        installment: Action.SelectInstallment
    ): ReaderState {
        return when {
            state is DatecsReader.State.WaitingForInstallment && state.transaction.id == installment.id ->
                DatecsReader.State.InstallmentSelected(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    installment.option
                )
            else -> throwIfConnected(state, installment)
        }
    }

    /**
     * The final amount can follow either the gratuity step or an installment choice; in both cases
     * the action's transaction becomes the stored one.
     */
    private fun reduce(state: ReaderState, amount: Action.SetFinalAmount): ReaderState {
        return when {
            state is DatecsReader.State.HasGratuityValue && state.transaction.id == amount.transaction.id ->
                DatecsReader.State.HasFinalAmount(
                    state.info,
                    state.stats,
                    state.configuration,
                    amount.transaction
                )
            state is DatecsReader.State.InstallmentSelected && state.transaction.id == amount.transaction.id ->
                DatecsReader.State.HasFinalAmount(
                    state.info,
                    state.stats,
                    state.configuration,
                    amount.transaction
                )
            else -> throwIfConnected(state, amount)
        }
    }

    /**
     * Only HasDescriptors can start the reader transaction; descriptors and stored state are
     * carried over, and a new sequence number is drawn for the command.
     */
    private fun reduce(state: ReaderState, transaction: Action.InitTransaction): ReaderState {
        return when (state) {
            is DatecsReader.State.HasDescriptors -> {
                DatecsReader.State.TransactionFetchingCardState(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.descriptors,
                    transaction.context,
                    transaction.command.toCroneCommand(sequence.nextValue())
                )
            }
            else -> throwIfConnected(state, transaction)
        }
    }

    /**
     * The new command gets a fresh sequence number while the descriptors and context of the
     * selection state are kept.
     */
    private fun reduce(state: ReaderState, app: Action.SelectExtApp): ReaderState {
        return when {
            state is DatecsReader.State.SelectPaymentApp && state.transaction.id == app.id ->
                DatecsReader.State.SelectingPaymentApp(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    app.command.toCroneCommand(sequence.nextValue()),
                    state.descriptors,
                    state.context
                )
            else -> throwIfConnected(state, app)
        }
    }

    /**
     * Authorization is requested only after the reader has confirmed the transaction with the same
     * id.
     */
    private fun reduce(state: ReaderState, auth: Action.RequestAuth): ReaderState {
        return when {
            state is DatecsReader.State.TransactionConfirmedByReader && state.transaction.id == auth.id ->
                DatecsReader.State.TransactionAuthRequired(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    auth.config,
                    auth.response
                )
            else -> throwIfConnected(state, auth)
        }
    }

    /**
     * Validation is requested from the reader-canceled state, carrying the action's config and
     * response.
     */
    private fun reduce(state: ReaderState, validation: Action.RequestValidation): ReaderState {
        return when {
            state is DatecsReader.State.TransactionCanceledByReader && state.transaction.id == validation.id ->
                DatecsReader.State.TransactionValidating(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    validation.config,
                    validation.response
                )
            else -> throwIfConnected(state, validation)
        }
    }

    /**
     * Both a failed start from HasDescriptors and an already failed initialization end as declined
     * with the action's reason, not a reason stored in the state.
     */
    private fun reduce(state: ReaderState, failed: Action.InitTransactionFailed): ReaderState {
        return when (state) {
            is DatecsReader.State.HasDescriptors -> {
                DatecsReader.State.TransactionDeclined(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    null,
                    failed.reason
                )
            }
            is DatecsReader.State.TransactionInitializationFailed -> {
                DatecsReader.State.TransactionDeclined(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    null,
                    failed.reason
                )
            }
            else -> throwIfConnected(state, failed)
        }
    }

}
