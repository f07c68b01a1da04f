package com.zalsavel.payments.android.readers.vendors.datecs

import com.zalsavel.payments.android.payment.TransactionReaderStates
import com.zalsavel.payments.android.readers.copy
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.core.update.UpdateReaderStates
import com.zalsavel.payments.android.readers.vendors.datecs.update.DatecsSoftwareUpdater

class DatecsReaderV2 : DatecsReader {

    private fun reduce(state: ReaderState, transaction: Action.CancelTransaction): ReaderState {
        // Only transaction states carry an id to compare, so a cancel arriving in any other state
        // is dropped without error.
        if (state !is TransactionReaderStates) {
            return state
        }
        // A cancellation only applies to the transaction currently held by the reader
        if (state.transaction.id != transaction.transactionId) {
            return state
        }
        return when (state) {
            is DatecsReader.State.TransactionStarted -> {
                DatecsReader.State.TransactionDeclined(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    null,
                    transaction.reason,
                    true
                )
            }
            is DatecsReader.State.ShowingWaitingForInstallmentMessage -> {
                // Showing states keep the message on screen and only record the cancel reason, so
                // the cancel is applied once the message is done.
                DatecsReader.State.ShowingWaitingForInstallmentMessage(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.options,
                    state.message,
                    transaction.reason
                )
            }
            is DatecsReader.State.WaitingForInstallment -> {
                // Unlike the other declines in this reducer, this one omits the trailing flag
                // argument.
                DatecsReader.State.TransactionDeclined(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    null,
                    transaction.reason
                )
            }
            is DatecsReader.State.FetchDescriptorsBatch -> {
                DatecsReader.State.FetchDescriptorsCanceled(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    transaction.reason
                )
            }
            is DatecsReader.State.HasDescriptors -> {
                DatecsReader.State.TransactionDeclined(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    null,
                    transaction.reason,
                    true
                )
            }
            is DatecsReader.State.WaitingForGratuity -> {
                DatecsReader.State.CancelingGratuityRequest(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.requestType,
                    transaction.reason
                )
            }
            is DatecsReader.State.ShowingGratuityErrorMessage -> {
                DatecsReader.State.ShowingGratuityErrorMessage(
                    state.info, state.stats, state.configuration, state.transaction,
                    state.requestType, state.error, state.message, transaction.reason
                )
            }
            is DatecsReader.State.GratuityErrorMessageShown -> {
                DatecsReader.State.TransactionDeclined(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    null,
                    transaction.reason,
                    true
                )
            }
            is DatecsReader.State.TransactionFetchingCardState -> {
                // Card state fetching and initialisation are not interrupted here: the state is
                // rebuilt with the same data plus the cancel reason, so the cancel is held until
                // the current command finishes.
                DatecsReader.State.TransactionFetchingCardState(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.descriptors,
                    state.context,
                    state.command,
                    transaction.reason
                )
            }
            is DatecsReader.State.TransactionInitializing -> {
                DatecsReader.State.TransactionInitializing(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.descriptors,
                    state.context,
                    state.command,
                    transaction.reason
                )
            }
            is DatecsReader.State.TransactionInitialized ->
                DatecsReader.State.TransactionCanceling(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    transaction.reason,
                    false
                )
            is DatecsReader.State.TransactionMessageFromReader ->
                DatecsReader.State.TransactionCanceling(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    transaction.reason,
                    false
                )
            is DatecsReader.State.PinEntrance -> {
                // PIN entry cancellation carries the digits and context but not the cancel reason.
                DatecsReader.State.PinEntranceCanceledByApp(
                    state.info,
                    state.stats,
                    state.configuration, state.transaction,
                    state.digits,
                    state.descriptors,
                    state.context
                )
            }
            is DatecsReader.State.OnlinePinEntrance -> {
                DatecsReader.State.OnlinePinEntranceCanceledByApp(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.digits,
                    state.transactionConfig
                )
            }
            is DatecsReader.State.SignatureCollecting -> {
                DatecsReader.State.SignatureCanceled(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.transactionConfig,
                    state.merchantInfo,
                    state.payload
                )
            }
            else -> state
        }
    }

    private fun reduce(state: ReaderState, ready: Action.SetReady): ReaderState {
        return when (state) {
            is DatecsReader.State.Configured -> {
                DatecsReader.State.SwitchingToReady(state.info, state.stats, state.configuration, ready.message)
            }
            is DatecsReader.State.WaitingForAmount -> {
                DatecsReader.State.SwitchingToReady(state.info, state.stats, state.configuration, ready.message)
            }
            is DatecsReader.State.SwitchingToReady, is DatecsReader.State.SwitchingToWaitingForAmount -> state
            else -> throwIfConnected(state, ready)
        }
    }

    private fun reduce(state: ReaderState, amount: Action.SetWaitingForAmount): ReaderState {
        return when (state) {
            is DatecsReader.State.Configured -> {
                DatecsReader.State.SwitchingToWaitingForAmount(
                    state.info,
                    state.stats,
                    state.configuration,
                    amount.message
                )
            }
            is DatecsReader.State.Ready -> {
                DatecsReader.State.SwitchingToWaitingForAmount(
                    state.info,
                    state.stats,
                    state.configuration,
                    amount.message
                )
            }
            is DatecsReader.State.SwitchingToReady, is DatecsReader.State.SwitchingToWaitingForAmount -> state
            else -> throwIfConnected(state, amount)
        }
    }

    private fun reduce(state: ReaderState, transaction: Action.StopTransaction): ReaderState {
        return when {
            state is DatecsReader.State.TransactionCompleted -> {
                // Stopping is only legal after completion. Note that this constructor takes
                // configuration before stats, unlike the other states built here.
                DatecsReader.State.FetchingBatteryStats(state.info, state.configuration, state.stats)
            }
            else -> throwIfConnected(state, transaction)
        }
    }

    private fun reduce(state: ReaderState, transaction: Action.CompleteTransaction): ReaderState {
        return when (state) {
            is DatecsReader.State.ThankYouMessageShown -> {
                // A completion for a different transaction leaves the shown message in place.
                if (state.transaction.id == transaction.transactionId) {
                    DatecsReader.State.TransactionCompleted(state.info, state.stats, state.configuration, state.transaction)
                } else {
                    state
                }
            }
            is DatecsReader.State.PaymentCanceledMessageShown -> {
                if (state.transaction.id == transaction.transactionId) {
                    DatecsReader.State.TransactionCompleted(state.info, state.stats, state.configuration, state.transaction)
                } else {
                    state
                }
            }
            is DatecsReader.State.Disconnecting, is DatecsReader.State.Disconnected, is DatecsReader.State.Sleeping -> state
            else -> throwIfConnected(state, transaction)
        }
    }

    private fun reduce(state: ReaderState, updating: Action.SetUpdating): ReaderState {
        return when (state) {
            is DatecsReader.State.Configured -> {
                DatecsReader.State.SwitchingToUpdating(state.info, state.stats, state.configuration, updating.message)
            }
            else -> throwIfConnected(state, updating)
        }
    }

    private fun reduce(state: ReaderState, progress: Action.UpdateSetInProgress): ReaderState {
        // Progress arriving outside an update is dropped.
        if (state !is ReaderState.Updating) {
            return state
        }
        return when (state) {
            is DatecsReader.State.UpdateStarted -> {
                // Only the first progress report after preparing creates the in-progress status.
                // Later reports leave the state unchanged, so the commands and context recorded
                // first are kept.
                val newState = if (state.stats.updateStatus is DatecsSoftwareUpdater.Status.Preparing) {
                    // No command has been completed yet when the update leaves the preparing phase
                    val status = DatecsSoftwareUpdater.Status.InProgress(emptyList(), progress.commands, progress.context)
                    DatecsReader.State.UpdateStarted(
                        state.info,
                        state.stats.copy(updateStatus = status),
                        state.configuration
                    )
                } else {
                    state
                }
                newState
            }
            else -> throwIfConnected(state, progress)
        }
    }

    private fun reduce(state: ReaderState, failed: Action.UpdateSetFailed): ReaderState {
        if (state !is ReaderState.Updating) {
            return state
        }
        return when (state) {
            is DatecsReader.State.UpdateStarted ->
                DatecsReader.State.UpdateFailed(state.info, state.stats, state.configuration, failed.error)
            is UpdateReaderStates -> state
            else -> throwIfConnected(state, failed)
        }
    }

    private fun reduce(state: ReaderState, restart: Action.UpdateRestart): ReaderState {
        return when (state) {
            is DatecsReader.State.UpdateStarted -> {
                // A restart while still preparing rebuilds the state from the same values. Once
                // the update is in progress, a restart is ignored.
                if (state.stats.updateStatus is DatecsSoftwareUpdater.Status.Preparing) {
                    DatecsReader.State.UpdateStarted(state.info, state.stats, state.configuration)
                } else {
                    state
                }
            }
            is DatecsReader.State.UpdateFailed -> DatecsReader.State.UpdateStarted(state.info, state.stats, state.configuration)
            else -> state
        }
    }

    private fun reduce(state: ReaderState, batch: Action.UpdateSetBatch): ReaderState {
        if (state !is ReaderState.Updating) {
            return state
        }
        return when (state) {
            is DatecsReader.State.UpdateStarted -> DatecsReader.State.UpdateBatch(state.info, state.stats, state.configuration)
            else -> throwIfConnected(state, batch)
        }
    }

    private fun reduce(state: ReaderState, command: Action.UpdateRunCommand): ReaderState {
        if (state !is ReaderState.Updating) {
            return state
        }
        return when (state) {
            is DatecsReader.State.UpdateBatch ->
                DatecsReader.State.UpdateBatching(state.info, state.stats, state.configuration, command.command)
            else -> throwIfConnected(state, command)
        }
    }

    private fun reduce(state: ReaderState, rebooting: Action.UpdateSetRebooting): ReaderState {
        if (state !is ReaderState.Updating) {
            return state
        }
        return when (state) {
            is DatecsReader.State.UpdateBatch ->
                DatecsReader.State.UpdateRebooting(state.info, state.stats, state.configuration, rebooting.command)
            else -> throwIfConnected(state, rebooting)
        }
    }

    private fun reduce(state: ReaderState, reconnect: Action.UpdateReconnect): ReaderState {
        if (state !is ReaderState.Updating) {
            return state
        }
        // Reconnecting is only reached from the applying phase.
        return when (state) {
            is DatecsReader.State.UpdateApplying ->
                DatecsReader.State.UpdateReconnecting(state.info, state.stats, state.configuration)
            else -> throwIfConnected(state, reconnect)
        }
    }

    private fun reduce(state: ReaderState, timeout: Action.UpdateRebootTimeout): ReaderState {
        // This reducer has no updating-state guard. Any rebooting state moves to disconnecting,
        // and a timeout arriving after the reboot has finished is ignored.
        return when (state) {
            is UpdateReaderStates.Rebooting -> DatecsReader.State.Disconnecting
            else -> state
        }
    }

    private fun reduce(state: ReaderState, transaction: Action.UpdateTransaction): ReaderState {
        // Only a reader message is replaced, by swapping in the new transaction. The transaction
        // id is not compared, and the message itself is not carried over.
        return when (state) {
            is DatecsReader.State.TransactionMessageFromReader ->
                DatecsReader.State.TransactionInitialized(
                    state.info,
                    state.stats,
                    state.configuration,
                    transaction.transaction,
                    state.descriptors,
                    state.context
                )
            else -> state
        }
    }
}
