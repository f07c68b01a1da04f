package com.zalsavel.payments.android.readers.vendors.datecs

import com.zalsavel.payments.android.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.zalsavel.payments.android.readers.copy
import com.zalsavel.payments.android.readers.core.CardReaderInfo
import com.zalsavel.payments.android.readers.core.ReaderCapabilities
import com.zalsavel.payments.android.readers.core.ReaderColor
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CroneCommand
import com.zalsavel.payments.android.readers.vendors.datecs.crone.toDeviceInfo
import com.zalsavel.payments.android.readers.vendors.datecs.update.DatecsSoftwareUpdater

internal class DatecsReaderV2(
        private val name: String,
        private val color: ReaderColor,
        private val state: com.zalsavel.android.commons.state.State<ReaderState>
): DatecsReader{

    /**
     * Thrown when a response arrives in a state that has no transition for it. It extends
     * AssertionError, so it is meant to be a broken-protocol signal rather than a recoverable
     * failure.
     */
    private class UnexpectedCommandError(state: ReaderState, command: CroneCommand): AssertionError("Command $command is not expected in state $state")

    /**
     * Any failure status, or a reply missing the serial, capabilities or software, gives Invalid,
     * whatever the current state is.
     */
    private fun onDeviceInfo(state: ReaderState, command: CroneCommand): ReaderState {
        if (command.status == 0) {
            val info = command.toDeviceInfo()

            if (info.serial != null && info.capabilities != null && info.software != null) {
                return when (state) {
                    is DatecsReader.State.Unknown -> {
                        // The third capability flag is always true for this model. It does not
                        // come from the reply.
                        val capabilities = ReaderCapabilities(
                                info.capabilities.hasMagstripe,
                                info.capabilities.hasContactless,
                                true,
                                info.capabilities.isIntegratedReader)

                        val readerInfo = CardReaderInfo(ReaderModel.DatecsV2, name, color, info.serial, capabilities, info.software)

                        DatecsReader.State.NotConfigured(readerInfo)
                    }
                    is DatecsReader.State.FetchingBatteryStats -> {
                        // A device-info reply in this state carries only the battery reading
                        // forward and moves the flow on to card-presence stats.
                        DatecsReader.State.FetchingCardPresenceStats(state.info, state.configuration, state.stats.copy(batteryState = info.batteryState))
                    }
                    else -> state
                }
            }
        }

        /**
         * A device-info reply that succeeds but is incomplete lands here as well, not only a
         * failed status.
         */
        return DatecsReader.State.Invalid
    }

    private fun onChargeStateChanged(state: ReaderState, isCharging: Boolean): ReaderState {
        // Only these two idle states record the charging flag. Every other state drops the change.
        return when (state) {
            is DatecsReader.State.Ready -> {
                DatecsReader.State.Ready(state.info, state.stats.copy(isCharging = isCharging), state.configuration)
            }
            is DatecsReader.State.WaitingForAmount -> {
                DatecsReader.State.WaitingForAmount(state.info, state.stats.copy(isCharging = isCharging), state.configuration)
            }
            else -> state
        }
    }

    private fun onDisplayText(state: ReaderState, command: CroneCommand): ReaderState {

        // A failed display command disconnects before the current state is looked at.
        if (command.status != 0) {
            return DatecsReader.State.Disconnecting
        }

        return when (state) {
            is DatecsReader.State.ConfigurationStarting -> {
                DatecsReader.State.ConfigurationStarted(state.info, state.configurationContext)
            }
            is DatecsReader.State.ConfigurationFailing -> {
                DatecsReader.State.ConfigurationFailed(state.info, state.error)
            }
            is DatecsReader.State.SwitchingToReady -> {
                DatecsReader.State.Ready(state.info, state.stats, state.configuration)
            }
            is DatecsReader.State.SwitchingToWaitingForAmount -> {
                DatecsReader.State.WaitingForAmount(state.info, state.stats, state.configuration)
            }
            is DatecsReader.State.ShowingPaymentCanceledMessage -> {
                DatecsReader.State.PaymentCanceledMessageShown(state.info, state.stats, state.configuration, state.transaction, state.reason)
            }
            is DatecsReader.State.DisplayApprovedMessage -> {
                DatecsReader.State.ShowingApprovedMessage(state.info, state.stats, state.configuration, state.transaction, state.transactionConfig, state.payload)
            }
            is DatecsReader.State.ShowingThankYouMessage -> {
                DatecsReader.State.ThankYouMessageShown(state.info, state.stats, state.configuration, state.transaction, state.transactionConfig, state.payload)
            }
            is DatecsReader.State.SwitchingToUpdating -> {
                DatecsReader.State.UpdateStarted(state.info, state.stats, state.configuration)
            }
            is DatecsReader.State.ShowingGratuityErrorMessage -> {
                // A pending failure takes priority, so the gratuity error message leads straight
                // to a decline.
                if (state.failure != null) {
                    DatecsReader.State.TransactionDeclined(state.info, state.stats, state.configuration, state.transaction, null, state.failure)
                } else {
                    DatecsReader.State.GratuityErrorMessageShown(state.info, state.stats, state.configuration, state.transaction, state.requestType, state.error)
                }
            }
            is DatecsReader.State.ShowingWaitingForInstallmentMessage -> {
                // The null check is inverted compared with the gratuity case, but the rule is the
                // same: a pending failure declines.
                if (state.failure == null) {
                    DatecsReader.State.WaitingForInstallment(state.info, state.stats, state.configuration, state.transaction, state.options)
                } else {
                    DatecsReader.State.TransactionDeclined(state.info, state.stats, state.configuration, state.transaction, null, state.failure)
                }
            }
            is DatecsReader.State.ShowingRemoveCardMessage -> {
                DatecsReader.State.RemoveCardMessageShown(state.info, state.stats, state.configuration, state.transaction, state.transactionConfig, state.payload)
            }
            else -> state
        }
    }

    private fun onInitTransaction(state: ReaderState, command: CroneCommand): ReaderState {
        if (state !is DatecsReader.State.TransactionInitializing) {
            throw UnexpectedCommandError(state, command)
        }

        // The init status is checked before any scheduled failure. A reader-side failure therefore
        // wins over a cancel that was already queued.
        if (command.status != 0) {
            return DatecsReader.State.TransactionInitializationFailed(state.info, state.stats, state.configuration, state.transaction)
        }

        if (state.scheduledFailure != null) {
            // A failure scheduled while initializing turns into a cancel once the reader confirms
            // init. The last argument is false here.
            return DatecsReader.State.TransactionCanceling(state.info, state.stats, state.configuration, state.transaction, state.scheduledFailure, false)
        }

        return DatecsReader.State.TransactionInitialized(state.info, state.stats, state.configuration, state.transaction, state.descriptors, state.context)
    }

    private fun onTransactionCanceled(state: ReaderState, command: CroneCommand): ReaderState {
        // The command status is not checked here. A cancel made by the app during PIN entry
        // resumes the same PIN state and keeps the digit count.
        return when (state) {
            is DatecsReader.State.PinEntranceCanceledByApp -> {
                DatecsReader.State.PinEntrance(state.info, state.stats, state.configuration, state.transaction, state.digits, state.descriptors, state.context)
            }
            is DatecsReader.State.OnlinePinEntranceCanceledByApp -> {
                DatecsReader.State.OnlinePinEntrance(state.info, state.stats, state.configuration, state.transaction, state.digits, state.transactionConfig)
            }
            is DatecsReader.State.TransactionCanceling -> {
                DatecsReader.State.TransactionCanceled(state.info, state.stats, state.configuration, state.transaction, state.reason, state.showFailureMessage)
            }
            else -> throw UnexpectedCommandError(state, command)
        }
    }

    private fun onPinEntranceStarted(state: ReaderState, command: CroneCommand): ReaderState {

        if (command.status != 0) {
            return DatecsReader.State.Disconnecting
        }

        return when (state) {
            is DatecsReader.State.TransactionInitialized -> {
                // Starting PIN entry always resets the digit count to 0, even when it restarts
                // from PinEntrance.
                DatecsReader.State.PinEntrance(state.info, state.stats, state.configuration, state.transaction, 0, state.descriptors, state.context)
            }
            is DatecsReader.State.TransactionMessageFromReader -> {
                DatecsReader.State.PinEntrance(state.info, state.stats, state.configuration, state.transaction, 0, state.descriptors, state.context)
            }
            is DatecsReader.State.TransactionAuthBatchDone -> {
                DatecsReader.State.OnlinePinEntrance(state.info, state.stats, state.configuration, state.transaction, 0, state.transactionConfig)
            }
            is DatecsReader.State.PinEntrance -> {
                DatecsReader.State.PinEntrance(state.info, state.stats, state.configuration, state.transaction, 0, state.descriptors, state.context)
            }
            else -> throw UnexpectedCommandError(state, command)
        }
    }

    private fun onPinDigitEntered(state: ReaderState, command: CroneCommand): ReaderState {

        // The reply must be a single byte. That byte replaces the digit count; it is not added to
        // it. Any other size or status disconnects.
        if (command.status == 0 && command.size == 1) {

            val digit = command.get(0)

            return when (state) {
                is DatecsReader.State.PinEntrance -> {
                    DatecsReader.State.PinEntrance(state.info, state.stats, state.configuration, state.transaction, digit, state.descriptors, state.context)
                }
                is DatecsReader.State.PinEntranceCanceledByApp -> {
                    // Digits keep being tracked after an app cancel, so the count is still right
                    // if the PIN state resumes.
                    DatecsReader.State.PinEntranceCanceledByApp(state.info, state.stats, state.configuration, state.transaction, digit, state.descriptors, state.context)
                }
                is DatecsReader.State.OnlinePinEntrance -> {
                    DatecsReader.State.OnlinePinEntrance(state.info, state.stats, state.configuration, state.transaction, digit, state.transactionConfig)
                }
                is DatecsReader.State.OnlinePinEntranceCanceledByApp -> {
                    DatecsReader.State.OnlinePinEntranceCanceledByApp(state.info, state.stats, state.configuration, state.transaction, digit, state.transactionConfig)
                }
                else -> throw UnexpectedCommandError(state, command)
            }
        }

        return DatecsReader.State.Disconnecting
    }

    private fun onPinEntranceCanceled(state: ReaderState, command: CroneCommand): ReaderState {

        if (command.status != 0) {
            return DatecsReader.State.Disconnecting
        }

        // A reader-side cancel in states without a transition is ignored rather than thrown.
        return when (state) {
            is DatecsReader.State.PinEntrance -> {
                DatecsReader.State.PinEntranceCanceledByReader(state.info, state.stats, state.configuration, state.transaction, state.digits, state.descriptors, state.context)
            }
            is DatecsReader.State.OnlinePinEntrance -> {
                DatecsReader.State.OnlinePinEntranceCanceledByReader(state.info, state.stats, state.configuration, state.transaction, state.digits, state.transactionConfig)
            }
            // Already canceled by the app: the state stays as it is
            is DatecsReader.State.OnlinePinEntranceCanceledByApp -> state
            is DatecsReader.State.PinEntranceCanceledByApp -> state
            else -> state
        }

    }

    private fun onConfigurationResponse(batch: DatecsReader.State.ConfigurationBatch, nextCommand: CroneCommand?, response: CroneCommand): ReaderState {
        // Only a response whose sequence matches the pending command is appended. A stale or
        // duplicate response, or a response with no pending command, leaves the batch unchanged.
        // Results keep the order in which commands were sent.
        return if (nextCommand != null && nextCommand.sequence == response.sequence) {
            DatecsReader.State.ConfigurationBatch(batch.info, batch.configurationContext, batch.commands, batch.results + response.rawData(), batch.context)
        } else {
            batch
        }
    }

    private fun onFetchUpdateDescriptorsResponse(
            batch: DatecsReader.State.FetchUpdateDescriptorsBatch,
            nextCommand: CroneCommand?,
            response: CroneCommand
    ): ReaderState {
        return if (nextCommand != null && nextCommand.sequence == response.sequence) {
            DatecsReader.State.FetchUpdateDescriptorsBatch(batch.info, batch.configuration, batch.commands, batch.results + response.rawData(), batch.context)
        } else {
            batch
        }
    }

    private fun onUpdateBatchResponse(batching: DatecsReader.State.UpdateBatching, nextCommand: CroneCommand?, response: CroneCommand): ReaderState {
        return if (nextCommand != null && nextCommand.sequence == response.sequence) {
            // Update batching needs an InProgress status. Any other status here means the state
            // and the stats have diverged.
            val nextStatus = when (val updateStatus = batching.stats.updateStatus) {
                is DatecsSoftwareUpdater.Status.InProgress -> DatecsSoftwareUpdater.Status.InProgress(updateStatus.results + response.rawData(), updateStatus.commands, updateStatus.context)
                else -> throw AssertionError("Not expected update status [$updateStatus] for current state [$batching]")
            }
            val nextStats = batching.stats.copy(updateStatus = nextStatus)

            // An update running inside a transaction hands control back to TransactionStarted
            // after each matched response. A standalone update stays in UpdateBatch.
            if (batching.transaction != null) {
                DatecsReader.State.TransactionStarted(batching.info, nextStats, batching.configuration, batching.transaction)
            } else {
                DatecsReader.State.UpdateBatch(batching.info, nextStats, batching.configuration)
            }
        } else {
            batching
        }
    }

    private fun onFetchDescriptorsResponse(
            states: DatecsDescriptorsFetcherStates,
            nextCommand: CroneCommand?,
            response: CroneCommand
    ): ReaderState {
        return if (nextCommand != null && nextCommand.sequence == response.sequence) {
            when (states) {
                is DatecsReader.State.FetchDescriptorsBatch -> DatecsReader.State.FetchDescriptorsBatch(states.info, states.stats, states.configuration, states.transaction, states.commands, states.results + response.rawData())
                is DatecsReader.State.FetchDescriptorsCanceled -> DatecsReader.State.TransactionDeclined(states.info, states.stats, states.configuration, states.transaction, null, states.reason)
                else -> states
            }
        } else {
            states
        }
    }
}
