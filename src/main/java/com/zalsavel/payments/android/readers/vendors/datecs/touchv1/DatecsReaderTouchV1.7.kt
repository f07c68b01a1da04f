package com.zalsavel.payments.android.readers.vendors.datecs.touchv1

import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.payments.android.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.zalsavel.payments.android.readers.copy
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.vendors.datecs.DatecsReader
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CroneCommand
import com.zalsavel.payments.android.readers.vendors.datecs.crone.PinAttemptInfo
import com.zalsavel.payments.android.readers.vendors.datecs.crone.toPinAttemptInfo
import com.zalsavel.payments.android.readers.vendors.datecs.update.DatecsSoftwareUpdater

class DatecsReaderTouchV1(
    private val state: MutableState<ReaderState>
) : DatecsReader {

    /**
     * Extends AssertionError, so it is an Error rather than an Exception, and a catch (e:
     * Exception) around a handler will not stop it.
     */
    private class UnexpectedCommandError(state: ReaderState, command: CroneCommand) : AssertionError(
        "Command $command is not expected in state $state"
    )

    /**
     * Nonzero status goes to Disconnecting whatever the state. With status 0, each state that is
     * waiting for a display command moves to the state that follows it. Any other state is
     * returned unchanged instead of throwing, unlike most handlers here.
     */
    private fun onDisplayText(state: ReaderState, command: CroneCommand): ReaderState {
        if (command.status == 0) {
            when (state) {
                is DatecsReader.State.ConfigurationStarting -> {
                    return DatecsReader.State.ConfigurationStarted(
                        info = state.info,
                        configurationContext = state.configurationContext
                    )
                }
                is DatecsReader.State.ConfigurationFailing -> {
                    return DatecsReader.State.ConfigurationFailed(
                        info = state.info,
                        error = state.error
                    )
                }
                is DatecsReader.State.SwitchingToReady -> {
                    return DatecsReader.State.Ready(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration
                    )
                }
                is DatecsReader.State.SwitchingToWaitingForAmount -> {
                    return DatecsReader.State.WaitingForAmount(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration
                    )
                }
                is DatecsReader.State.ShowingPaymentCanceledMessage -> {
                    return DatecsReader.State.PaymentCanceledMessageShown(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        reason = state.reason
                    )
                }
                is DatecsReader.State.DisplayApprovedMessage -> {
                    // The target is ShowingApprovedMessage, not an "...Shown" state, so this is
                    // another intermediate step.
                    return DatecsReader.State.ShowingApprovedMessage(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        config = state.transactionConfig,
                        applicationInfo = state.payload
                    )
                }
                is DatecsReader.State.ShowingThankYouMessage -> {
                    return DatecsReader.State.ThankYouMessageShown(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        config = state.transactionConfig,
                        applicationInfo = state.payload
                    )
                }
                is DatecsReader.State.SwitchingToUpdating -> {
                    return DatecsReader.State.UpdateStarted(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration
                    )
                }
                is DatecsReader.State.ShowingGratuityErrorMessage -> {
                    // A pending failure takes precedence over the gratuity error: the reader ends
                    // in TransactionDeclined with options cleared, and the gratuity error is
                    // dropped.
                    if (state.failure == null) {
                        return DatecsReader.State.GratuityErrorMessageShown(
                            info = state.info,
                            stats = state.stats,
                            configuration = state.configuration,
                            transaction = state.transaction,
                            transactionType = state.requestType,
                            gratuityError = state.error
                        )
                    } else {
                        return DatecsReader.State.TransactionDeclined(
                            info = state.info,
                            stats = state.stats,
                            configuration = state.configuration,
                            transaction = state.transaction,
                            options = null,
                            failure = state.failure
                        )
                    }
                }
                is DatecsReader.State.ShowingWaitingForInstallmentMessage -> {
                    // Same rule as the gratuity message: when a failure is set, the installment
                    // prompt is skipped and the transaction is declined with options cleared.
                    if (state.failure == null) {
                        return DatecsReader.State.WaitingForInstallment(
                            info = state.info,
                            stats = state.stats,
                            configuration = state.configuration,
                            transaction = state.transaction,
                            options = state.options
                        )
                    } else {
                        return DatecsReader.State.TransactionDeclined(
                            info = state.info,
                            stats = state.stats,
                            configuration = state.configuration,
                            transaction = state.transaction,
                            options = null,
                            failure = state.failure
                        )
                    }
                }
                is DatecsReader.State.ShowingRemoveCardMessage -> {
                    return DatecsReader.State.RemoveCardMessageShown(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        config = state.transactionConfig,
                        applicationInfo = state.payload
                    )
                }
                else -> {
                    return state
                }
            }
        } else {
            // This is reached from every state, including ones the when above would have returned
            // unchanged.
            return DatecsReader.State.Disconnecting
        }
    }

    /**
     * Nonzero status ends in TransactionInitializationFailed rather than Disconnecting. With
     * status 0, a scheduledFailure wins over success and starts a cancel that shows no failure
     * message. Any state other than TransactionInitializing throws.
     */
    private fun onInitTransaction(state: ReaderState, command: CroneCommand): ReaderState =
        when (state) {
            is DatecsReader.State.TransactionInitializing -> {
                if (command.status != 0) DatecsReader.State.TransactionInitializationFailed(
                    info = state.info,
                    stats = state.stats,
                    configuration = state.configuration,
                    transaction = state.transaction
                ) else state.scheduledFailure?.let { failure ->
                    DatecsReader.State.TransactionCanceling(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        reason = failure,
                        showFailureMessage = false
                    )
                } ?: DatecsReader.State.TransactionInitialized(
                    info = state.info,
                    stats = state.stats,
                    configuration = state.configuration,
                    transaction = state.transaction,
                    descriptors = state.descriptors,
                    context = state.context
                )
            }
            else -> throw UnexpectedCommandError(state, command)
        }

    /**
     * Handles completion of a cancel command. PIN states canceled by the app carry their digit
     * count back into PIN entry, so the shown count survives the cancel.
     */
    private fun onTransactionCanceled(state: ReaderState, command: CroneCommand): ReaderState =
        when (state) {
            // Could happen when PIN canceled by application
            // We have to return to PIN entering again after cancel command completed
            is DatecsReader.State.PinEntranceCanceledByApp -> {
                DatecsReader.State.PinEntrance(
                    info = state.info,
                    stats = state.stats,
                    configuration = state.configuration,
                    transaction = state.transaction,
                    digits = state.digits,
                    descriptors = state.descriptors,
                    context = state.context,
                )
            }
            // Could happen when online PIN canceled by application
            // We have to return to online PIN entering again after cancel command completed
            is DatecsReader.State.OnlinePinEntranceCanceledByApp -> {
                DatecsReader.State.OnlinePinEntrance(
                    info = state.info,
                    stats = state.stats,
                    configuration = state.configuration,
                    transaction = state.transaction,
                    digits = state.digits,
                    transactionConfig = state.transactionConfig,
                )
            }

            is DatecsReader.State.TransactionCanceling -> {
                DatecsReader.State.TransactionCanceled(
                    info = state.info,
                    stats = state.stats,
                    configuration = state.configuration,
                    transaction = state.transaction,
                    reason = state.reason,
                    showFailureMessage = state.showFailureMessage
                )
            }
            else -> throw UnexpectedCommandError(state, command)
        }

    /**
     * Nonzero status disconnects. Entering from an initialized, message or app-selected state
     * always starts with 0 digits. When already in PinEntrance, the same command reports the
     * previous attempt's result.
     */
    private fun onPinEntranceStarted(state: ReaderState, command: CroneCommand): ReaderState =
        when {
            command.status != 0 -> DatecsReader.State.Disconnecting
            else -> when (state) {
                is DatecsReader.State.TransactionInitialized -> DatecsReader.State.PinEntrance(
                    info = state.info,
                    stats = state.stats,
                    configuration = state.configuration,
                    transaction = state.transaction,
                    descriptors = state.descriptors,
                    digits = 0,
                    context = state.context
                )
                is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.PinEntrance(
                    info = state.info,
                    stats = state.stats,
                    configuration = state.configuration,
                    transaction = state.transaction,
                    descriptors = state.descriptors,
                    digits = 0,
                    context = state.context
                )
                is DatecsReader.State.PaymentAppSelected -> DatecsReader.State.PinEntrance(
                    info = state.info,
                    stats = state.stats,
                    configuration = state.configuration,
                    transaction = state.transaction,
                    descriptors = state.descriptors,
                    digits = 0,
                    context = state.context
                )
                is DatecsReader.State.PinEntrance -> when (command.toPinAttemptInfo()) {
                    // Retry and LastAttempt differ only in lastRetry, which marks that one attempt
                    // remains.
                    PinAttemptInfo.Retry -> DatecsReader.State.WrongPinEntered(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        descriptors = state.descriptors,
                        lastRetry = false,
                        context = state.context
                    )
                    // Any attempt info other than these two restarts PIN entry with the digit
                    // count reset to 0.
                    PinAttemptInfo.LastAttempt -> DatecsReader.State.WrongPinEntered(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        descriptors = state.descriptors,
                        lastRetry = true,
                        context = state.context
                    )
                    else -> DatecsReader.State.PinEntrance(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        digits = 0,
                        descriptors = state.descriptors,
                        context = state.context
                    )
                }
                is DatecsReader.State.TransactionAuthBatchDone -> DatecsReader.State.OnlinePinEntrance(
                    info = state.info,
                    stats = state.stats,
                    configuration = state.configuration,
                    transaction = state.transaction,
                    digits = 0,
                    transactionConfig = state.transactionConfig
                )
                else -> throw UnexpectedCommandError(state, command)
            }
        }

    /**
     * Nonzero status disconnects. PinEntranceCanceledByApp is kept as is, because
     * onTransactionCanceled restores PIN entry from it once the cancel completes. A reader-side
     * cancel of either PIN kind becomes its ...CanceledByReader state. Any other state is ignored
     * rather than throwing.
     */
    private fun onPinEntranceCanceled(state: ReaderState, command: CroneCommand): ReaderState =
        when {
            command.status != 0 -> DatecsReader.State.Disconnecting
            else -> when (state) {
                is DatecsReader.State.PinEntranceCanceledByApp -> state
                is DatecsReader.State.PinEntrance -> DatecsReader.State.PinEntranceCanceledByReader(
                    info = state.info,
                    stats = state.stats,
                    configuration = state.configuration,
                    transaction = state.transaction,
                    digits = state.digits,
                    descriptors = state.descriptors,
                    context = state.context
                )
                is DatecsReader.State.OnlinePinEntrance -> DatecsReader.State.OnlinePinEntranceCanceledByReader(
                    info = state.info,
                    stats = state.stats,
                    configuration = state.configuration,
                    transaction = state.transaction,
                    digits = state.digits,
                    transactionConfig = state.transactionConfig
                )
                else -> state
            }
        }

    // Reader notifies us about new PIN event; one byte of data holds the number of entered digits
    private fun onPinDigitEntered(state: ReaderState, command: CroneCommand): ReaderState =
        if (command.status != 0 || command.size != 1) DatecsReader.State.Disconnecting else {
            // The reported count replaces the stored one; it is not added to it. For example, 3
            // then 4 leaves digits = 4.
            val pinDigits = command[0].toInt()
            // The app-canceled states also take the new count, so the PIN entry restored after the
            // cancel shows the digits typed meanwhile.
            when (state) {
                is DatecsReader.State.PinEntrance -> DatecsReader.State.PinEntrance(
                    info = state.info,
                    stats = state.stats,
                    configuration = state.configuration,
                    transaction = state.transaction,
                    digits = pinDigits,
                    descriptors = state.descriptors,
                    context = state.context
                )
                is DatecsReader.State.OnlinePinEntrance -> DatecsReader.State.OnlinePinEntrance(
                    info = state.info,
                    stats = state.stats,
                    configuration = state.configuration,
                    transaction = state.transaction,
                    digits = pinDigits,
                    transactionConfig = state.transactionConfig
                )
                is DatecsReader.State.PinEntranceCanceledByApp -> DatecsReader.State.PinEntranceCanceledByApp(
                    info = state.info,
                    stats = state.stats,
                    configuration = state.configuration,
                    transaction = state.transaction,
                    digits = pinDigits,
                    descriptors = state.descriptors,
                    context = state.context
                )
                is DatecsReader.State.OnlinePinEntranceCanceledByApp -> DatecsReader.State.OnlinePinEntranceCanceledByApp(
                    info = state.info,
                    stats = state.stats,
                    configuration = state.configuration,
                    transaction = state.transaction,
                    digits = pinDigits,
                    transactionConfig = state.transactionConfig
                )
                else -> throw UnexpectedCommandError(state, command)
            }
        }

    /**
     * Only WrongPinEntered reacts: once the entry screen is back, it returns to PinEntrance with 0
     * digits. Other states are left unchanged.
     */
    private fun onPinEntryScreenShown(state: ReaderState, command: CroneCommand): ReaderState =
        when {
            command.status != 0 -> DatecsReader.State.Disconnecting
            else -> when (state) {
                is DatecsReader.State.WrongPinEntered -> DatecsReader.State.PinEntrance(
                    info = state.info,
                    stats = state.stats,
                    configuration = state.configuration,
                    transaction = state.transaction,
                    descriptors = state.descriptors,
                    digits = 0,
                    context = state.context
                )
                else -> state
            }
        }

    /**
     * A response counts only if its sequence equals that of the request sent. Otherwise the state
     * is returned unchanged, so late or foreign responses are dropped. Results are appended in
     * arrival order, one per matching response.
     */
    private fun onConfigurationResponse(
        state: DatecsReader.State.ConfigurationBatch,
        request: CroneCommand?,
        response: CroneCommand
    ): ReaderState =
        if (request?.sequence == response.sequence) {
            DatecsReader.State.ConfigurationBatch(
                info = state.info,
                configurationContext = state.configurationContext,
                commands = state.commands,
                results = state.results + response.rawData(),
                context = state.context
            )
        } else state

    /**
     * Same sequence matching as the configuration batch. Only matching responses are appended to
     * results.
     */
    private fun onFetchUpdateDescriptorsResponse(
        state: DatecsReader.State.FetchUpdateDescriptorsBatch,
        request: CroneCommand?,
        response: CroneCommand
    ): ReaderState =
        if (request?.sequence == response.sequence) {
            DatecsReader.State.FetchUpdateDescriptorsBatch(
                info = state.info,
                configuration = state.configuration,
                context = state.context,
                commands = state.commands,
                results = state.results + response.rawData()
            )
        } else state

    /**
     * The update batch keeps its results inside stats.updateStatus, not in the reader state
     * itself. A matching response needs that status to be InProgress, or an AssertionError is
     * thrown.
     */
    private fun onUpdateBatchResponse(
        state: DatecsReader.State.UpdateBatching,
        request: CroneCommand?,
        response: CroneCommand
    ): ReaderState =
        if (request?.sequence == response.sequence) {
            when (val crnStatus = state.stats.updateStatus) {
                is DatecsSoftwareUpdater.Status.InProgress -> {
                    val newStatus = DatecsSoftwareUpdater.Status.InProgress(
                        crnStatus.results + response.rawData(),
                        crnStatus.commands,
                        crnStatus.context
                    )
                    // Only updateStatus changes; the other stats fields are copied over.
                    val nss = state.stats.copy(updateStatus = newStatus)
                    // depending on the transaction state we might need to return back to transaction
                    state.transaction?.let {
                        // An update batch running during a transaction hands control back to
                        // TransactionStarted after each matching response. Without a transaction
                        // it stays in UpdateBatch.
                        DatecsReader.State.TransactionStarted(
                            info = state.info,
                            stats = nss,
                            configuration = state.configuration,
                            transaction = it
                        )
                    } ?: DatecsReader.State.UpdateBatch(
                        info = state.info,
                        stats = nss,
                        configuration = state.configuration
                    )
                }
                else -> throw AssertionError("Not expected update state [$crnStatus] for current state [$state]")
            }
        } else state

    /**
     * A matching response while fetching descriptors is appended to the batch results. If the
     * fetch was canceled, the same response ends the transaction as declined with the cancel
     * reason. Other fetcher states ignore it.
     */
    private fun onFetchDescriptorsResponse(
        state: DatecsDescriptorsFetcherStates,
        request: CroneCommand?,
        response: CroneCommand
    ): ReaderState =
        if (request?.sequence == response.sequence) {
            when (state) {
                is DatecsReader.State.FetchDescriptorsBatch -> {
                    DatecsReader.State.FetchDescriptorsBatch(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        commands = state.commands,
                        results = state.results + response.rawData()
                    )
                }
                is DatecsReader.State.FetchDescriptorsCanceled ->
                    DatecsReader.State.TransactionDeclined(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        options = null,
                        failure = state.reason
                    )
                else -> {
                    // This fetcher state has no transition for a response, so it is kept
                    // unchanged.
                    state
                }
            }
        } else state
}
