package com.zalsavel.payments.android.readers.vendors.datecs.touchv1

import com.zalsavel.payments.android.payment.TransactionReaderStates
import com.zalsavel.payments.android.readers.copy
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.core.update.UpdateReaderStates
import com.zalsavel.payments.android.readers.vendors.datecs.DatecsReader
import com.zalsavel.payments.android.readers.vendors.datecs.update.DatecsSoftwareUpdater

/**
 * Reducers for this reader: each takes the current state and one action and returns the next
 * state, often the same object when the action does not apply.
 */
internal class DatecsReaderTouchV1 : DatecsReader {

    // Only states belonging to the cancelled transaction are moved to their canceled/declined counterpart.
    private fun reduce(state: ReaderState, transaction: Action.CancelTransaction): ReaderState {
        // States outside a transaction ignore the cancel.
        if (state !is TransactionReaderStates) {
            return state
        }

        // A cancel for another transaction id leaves the state unchanged, so a late cancel cannot
        // end the current payment.
        if (state.transaction.id != transaction.transactionId) {
            return state
        }

        // Some states keep their type and only record the cancel reason (installment message,
        // gratuity error message, card state fetch, initializing). The rest move to a declined,
        // canceling or canceled-by-app state. Unlisted states pass through unchanged.
        return when (state) {
            is State.TransactionStarted ->
                State.TransactionDeclined(state.info, state.stats, state.configuration, state.transaction, null, transaction.reason, true)
            is State.ShowingWaitingForInstallmentMessage ->
                State.ShowingWaitingForInstallmentMessage(state.info, state.stats, state.configuration, state.transaction, state.options, state.message, transaction.reason)
            is State.WaitingForInstallment ->
                State.TransactionDeclined(state.info, state.stats, state.configuration, state.transaction, null, transaction.reason)
            is State.WaitingForGratuity ->
                State.CancelingGratuityRequest(state.info, state.stats, state.configuration, state.transaction, state.requestType, transaction.reason)
            is State.ShowingGratuityErrorMessage ->
                State.ShowingGratuityErrorMessage(state.info, state.stats, state.configuration, state.transaction, state.requestType, state.error, state.message, transaction.reason)
            is State.GratuityErrorMessageShown ->
                State.TransactionDeclined(state.info, state.stats, state.configuration, state.transaction, null, transaction.reason, true)
            is State.FetchDescriptorsBatch ->
                State.FetchDescriptorsCanceled(state.info, state.stats, state.configuration, state.transaction, transaction.reason)
            is State.HasDescriptors ->
                State.TransactionDeclined(state.info, state.stats, state.configuration, state.transaction, null, transaction.reason, true)
            is State.TransactionFetchingCardState ->
                State.TransactionFetchingCardState(state.info, state.stats, state.configuration, state.transaction, state.descriptors, state.context, state.command, transaction.reason)
            is State.TransactionInitializing ->
                State.TransactionInitializing(state.info, state.stats, state.configuration, state.transaction, state.descriptors, state.context, state.command, transaction.reason)
            is State.TransactionInitialized ->
                State.TransactionCanceling(state.info, state.stats, state.configuration, state.transaction, transaction.reason, false)
            is State.TransactionMessageFromReader ->
                State.TransactionCanceling(state.info, state.stats, state.configuration, state.transaction, transaction.reason, false)
            is State.SelectPaymentApp ->
                State.TransactionCanceling(state.info, state.stats, state.configuration, state.transaction, transaction.reason, false)
            is State.SelectingPaymentApp ->
                State.TransactionCanceling(state.info, state.stats, state.configuration, state.transaction, transaction.reason, false)
            is State.PaymentAppSelected ->
                State.TransactionCanceling(state.info, state.stats, state.configuration, state.transaction, transaction.reason, false)
            is State.PinEntrance ->
                State.PinEntranceCanceledByApp(state.info, state.stats, state.configuration, state.transaction, state.digits, state.descriptors, state.context)
            is State.OnlinePinEntrance ->
                State.OnlinePinEntranceCanceledByApp(state.info, state.stats, state.configuration, state.transaction, state.digits, state.transactionConfig)
            is State.SignatureCollecting ->
                State.SignatureCanceled(state.info, state.stats, state.configuration, state.transaction, state.transactionConfig, state.merchantInfo, state.payload)
            else -> state
        }
    }

    /**
     * Only Configured or WaitingForAmount start the switch. A repeat while either switch is
     * running is a no-op, and any other state goes to throwIfConnected.
     */
    private fun reduce(state: ReaderState, ready: Action.SetReady): ReaderState = when (state) {
        is State.Configured ->
            State.SwitchingToReady(state.info, state.stats, state.configuration, ready.message)
        is State.WaitingForAmount ->
            State.SwitchingToReady(state.info, state.stats, state.configuration, ready.message)
        is State.SwitchingToReady -> state
        is State.SwitchingToWaitingForAmount -> state
        else -> throwIfConnected(state, ready)
    }

    /**
     * Same rules as SetReady, with Ready as the starting state instead of WaitingForAmount.
     */
    private fun reduce(state: ReaderState, amount: Action.SetWaitingForAmount): ReaderState = when (state) {
        is State.Configured ->
            State.SwitchingToWaitingForAmount(state.info, state.stats, state.configuration, amount.message)
        is State.Ready ->
            State.SwitchingToWaitingForAmount(state.info, state.stats, state.configuration, amount.message)
        is State.SwitchingToReady -> state
        is State.SwitchingToWaitingForAmount -> state
        else -> throwIfConnected(state, amount)
    }

    /**
     * Stopping is only accepted once the transaction is completed, and it leads to fetching
     * battery stats.
     */
    private fun reduce(state: ReaderState, transaction: Action.StopTransaction): ReaderState = when (state) {
        is State.TransactionCompleted ->
            State.FetchingBatteryStats(state.info, state.configuration, state.stats)
        else -> throwIfConnected(state, transaction)
    }

    /**
     * Completion is only taken once the thank-you or canceled message has been shown, and only for
     * the same transaction id. During or after disconnect the action is ignored.
     */
    private fun reduce(state: ReaderState, transaction: Action.CompleteTransaction): ReaderState = when (state) {
        is State.ThankYouMessageShown -> when (state.transaction.id == transaction.transactionId) {
            true -> State.TransactionCompleted(state.info, state.stats, state.configuration, state.transaction)
            else -> state
        }

        is State.PaymentCanceledMessageShown -> when (state.transaction.id == transaction.transactionId) {
            true -> State.TransactionCompleted(state.info, state.stats, state.configuration, state.transaction)
            else -> state
        }
        is State.Disconnecting -> state
        is State.Disconnected -> state
        else -> throwIfConnected(state, transaction)
    }

    /**
     * An update can only start from Configured.
     */
    private fun reduce(state: ReaderState, updating: Action.SetUpdating): ReaderState = when (state) {
        is State.Configured ->
            State.SwitchingToUpdating(state.info, state.stats, state.configuration, updating.message)
        else -> throwIfConnected(state, updating)
    }

    /**
     * Non-updating states ignore update actions. Inside updating, only UpdateStarted is accepted.
     */
    private fun reduce(state: ReaderState, progress: Action.UpdateSetInProgress): ReaderState = when (state) {
        is ReaderState.Updating -> when (state) {
            is State.UpdateStarted -> when {
                // Only Preparing moves to InProgress. A second call once in progress leaves the
                // state unchanged.
                state.stats.updateStatus is DatecsSoftwareUpdater.Status.Preparing -> {
                    val updateStatus = DatecsSoftwareUpdater.Status.InProgress(emptyList(), progress.commands, progress.context)
                    State.UpdateStarted(state.info, state.stats.copy(updateStatus = updateStatus), state.configuration)
                }
                else -> state
            }
            else -> throwIfConnected(state, progress)
        }
        else -> state
    }

    /**
     * Only UpdateStarted becomes UpdateFailed. Other update states keep their state, so a later
     * failure does not overwrite one already past the start.
     */
    private fun reduce(state: ReaderState, failed: Action.UpdateSetFailed): ReaderState = when (state) {
        is ReaderState.Updating -> when (state) {
            is State.UpdateStarted -> State.UpdateFailed(state.info, state.stats, state.configuration, failed.error)
            is UpdateReaderStates -> state
            else -> throwIfConnected(state, failed)
        }
        else -> state
    }

    /**
     * Restart rebuilds UpdateStarted with the same stats, so the stored updateStatus carries over.
     */
    private fun reduce(state: ReaderState, restart: Action.UpdateRestart): ReaderState = when (state) {
        is State.UpdateStarted -> when {
            // Once the update is past Preparing, a restart is ignored.
            state.stats.updateStatus is DatecsSoftwareUpdater.Status.Preparing ->
                State.UpdateStarted(state.info, state.stats, state.configuration)
            else -> state
        }
        is State.UpdateFailed -> State.UpdateStarted(state.info, state.stats, state.configuration)
        else -> state
    }

    /**
     * Batching can only begin from UpdateStarted.
     */
    private fun reduce(state: ReaderState, batch: Action.UpdateSetBatch): ReaderState = when (state) {
        is ReaderState.Updating -> when (state) {
            is State.UpdateStarted ->
                State.UpdateBatch(state.info, state.stats, state.configuration)
            else -> throwIfConnected(state, batch)
        }
        else -> state
    }

    /**
     * A command only runs from UpdateBatch.
     */
    private fun reduce(state: ReaderState, command: Action.UpdateRunCommand): ReaderState = when (state) {
        is ReaderState.Updating -> when (state) {
            is State.UpdateBatch -> State.UpdateBatching(state.info, state.stats, state.configuration, command.command)
            else -> throwIfConnected(state, command)
        }
        else -> state
    }

    private fun reduce(state: ReaderState, rebooting: Action.UpdateSetRebooting): ReaderState = when (state) {
        is ReaderState.Updating -> when (state) {
            is State.UpdateBatch -> State.UpdateRebooting(state.info, state.stats, state.configuration, rebooting.command)
            else -> throwIfConnected(state, rebooting)
        }
        else -> state
    }

    private fun reduce(state: ReaderState, reconnect: Action.UpdateReconnect): ReaderState = when (state) {
        is ReaderState.Updating -> when (state) {
            is State.UpdateApplying -> State.UpdateReconnecting(state.info, state.stats, state.configuration)
            else -> throwIfConnected(state, reconnect)
        }
        else -> state
    }

    /**
     * A reboot timeout in any rebooting state drops to Disconnecting. Otherwise it is ignored.
     */
    private fun reduce(state: ReaderState, timeout: Action.UpdateRebootTimeout): ReaderState = when (state) {
        is UpdateReaderStates.Rebooting -> State.Disconnecting
        else -> state
    }

    /**
     * The reader message state goes back to TransactionInitialized with the new transaction,
     * keeping descriptors and context.
     */
    private fun reduce(state: ReaderState, transaction: Action.UpdateTransaction): ReaderState = when (state) {
        is State.TransactionMessageFromReader ->
            State.TransactionInitialized(state.info, state.stats, state.configuration, transaction.transaction, state.descriptors, state.context)
        else -> state
    }
}
