package com.zalsavel.payments.android.readers.vendors.datecs

import com.zalsavel.payments.android.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.zalsavel.payments.android.readers.copy
import com.zalsavel.payments.android.readers.core.CardReaderInfo
import com.zalsavel.payments.android.readers.core.ReaderCapabilities
import com.zalsavel.payments.android.readers.core.ReaderColor
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.vendors.datecs.DatecsReader.State
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CroneCommand
import com.zalsavel.payments.android.readers.vendors.datecs.crone.toDeviceInfo
import com.zalsavel.payments.android.readers.vendors.datecs.update.DatecsSoftwareUpdater

internal class DatecsReaderV1 internal constructor(
    private val name: String,
    private val state: com.zalsavel.android.commons.state.State<ReaderState>
) : DatecsReader {

    /**
     * This is an AssertionError, so it is an Error. A catch of Exception will not stop it from
     * propagating.
     */
    private class UnexpectedCommandError(
        state: ReaderState,
        command: CroneCommand
    ): AssertionError("Command $command is not expected in state $state")

    /**
     * A non-zero status makes the reader Invalid, unlike most other responses here, which
     * disconnect.
     */
    private fun ReaderState.onDeviceInfo(command: CroneCommand): ReaderState = when (command.status) {
        0 -> {
            val deviceInfo = command.toDeviceInfo()
            val serial = deviceInfo.serial
            val software = deviceInfo.software
            if (serial != null && software != null) {
                // Device info only matters in two states: while identifying an unknown reader and
                // while collecting battery stats. Every other state ignores it.
                when (this) {
                    is State.Unknown -> {
                        val readerCapabilities =
                            deviceInfo.capabilities ?: ReaderCapabilities(true, true, true, false)
                        val readerInfo = CardReaderInfo(
                            ReaderModel.DatecsV1, name, ReaderColor.Unknown, serial,
                            readerCapabilities, software
                        )
                        State.NotConfigured(readerInfo)
                    }
                    is State.FetchingBatteryStats -> State.FetchingCardPresenceStats(
                        info, configuration, stats.copy(
                            batteryInfo = deviceInfo.batteryState
                        )
                    )
                    else -> this
                }
            } else {
                // A successful response that lacks a serial or a software version cannot identify
                // the reader, so it is treated as invalid.
                State.Invalid
            }
        }
        else -> State.Invalid
    }

    /**
     * Charging changes are only recorded in Ready and WaitingForAmount. In other states the update
     * is dropped, not deferred.
     */
    private fun ReaderState.onChargeStateChanged(charging: Boolean): ReaderState = when (this) {
        is State.Ready -> State.Ready(info, stats.copy(charging = charging), configuration)
        is State.WaitingForAmount -> State.WaitingForAmount(info, stats.copy(charging = charging), configuration)
        else -> this
    }

    /**
     * A successful display acknowledgement moves each "showing/switching" state on to its settled
     * counterpart. A failed one disconnects.
     */
    private fun ReaderState.onDisplayText(command: CroneCommand): ReaderState = when (command.status) {
        0 -> when (this) {
            is State.ConfigurationStarting -> State.ConfigurationStarted(info, configurationContext)
            is State.ConfigurationFailing -> State.ConfigurationFailed(info, error)
            is State.SwitchingToReady -> State.Ready(info, stats, configuration)
            is State.SwitchingToWaitingForAmount -> State.WaitingForAmount(info, stats, configuration)
            is State.ShowingPaymentCanceledMessage -> State.PaymentCanceledMessageShown(
                info = info, stats = stats, configuration = configuration, transaction = transaction,
                reason = reason
            )
            is State.DisplayApprovedMessage -> State.ShowingApprovedMessage(
                info = info, stats = stats, configuration = configuration, transaction = transaction,
                transactionConfig = transactionConfig, payload = payload
            )
            is State.ShowingThankYouMessage -> State.ThankYouMessageShown(
                info = info, stats = stats, configuration = configuration, transaction = transaction,
                transactionConfig = transactionConfig, payload = payload
            )
            is State.SwitchingToUpdating -> State.UpdateStarted(info, stats, configuration)
            is State.ShowingGratuityErrorMessage -> failure?.let {
                // A failure recorded while the message was showing takes precedence: the reader
                // declines the transaction with that failure instead of moving to
                // GratuityErrorMessageShown.
                State.TransactionDeclined(
                    info, stats, configuration, transaction, null, it
                )
            } ?: State.GratuityErrorMessageShown(
                info = info, stats = stats, configuration = configuration, transaction = transaction,
                requestType = requestType, error = error
            )
            is State.ShowingWaitingForInstallmentMessage -> failure?.let {
                // As with the gratuity message, a pending failure declines the transaction rather
                // than moving on to WaitingForInstallment.
                State.TransactionDeclined(
                    info, stats, configuration, transaction, null, it
                )
            } ?: State.WaitingForInstallment(
                info = info, stats = stats, configuration = configuration, transaction = transaction, options = options
            )
            is State.ShowingRemoveCardMessage -> State.RemoveCardMessageShown(
                info = info, stats = stats, configuration = configuration, transaction = transaction,
                transactionConfig = transactionConfig, payload = payload
            )
            else -> this
        }
        else -> State.Disconnecting
    }

    /**
     * Only TransactionInitializing expects this response. It arriving in any other state is a
     * protocol violation.
     */
    private fun ReaderState.onInitTransaction(command: CroneCommand): ReaderState = command.run {
        when (this@onInitTransaction) {
            is State.TransactionInitializing -> when (status) {
                // A failure scheduled during initialization turns even a successful response into
                // a cancel, so the transaction never reaches TransactionInitialized.
                0 -> scheduledFailure?.let {
                    State.TransactionCanceling(
                        info, stats, configuration, transaction, it, false
                    )
                } ?: State.TransactionInitialized(
                    info, stats, configuration, transaction, descriptors, context
                )
                else -> State.TransactionInitializationFailed(
                    info, stats, configuration, transaction
                )
            }
            else -> throw UnexpectedCommandError(this@onInitTransaction, command)
        }
    }

    /**
     * No status check: any response to the cancel completes it. A PIN entry canceled by the app
     * resumes as normal PIN entry and keeps the digits entered so far.
     */
    private fun ReaderState.onTransactionCanceled(command: CroneCommand): ReaderState = when (this) {
        is State.PinEntranceCanceledByApp -> State.PinEntrance(
            info = info, stats = stats, configuration = configuration, transaction = transaction,
            digits = digits, descriptors = descriptors, context = context
        )
        is State.OnlinePinEntranceCanceledByApp -> State.OnlinePinEntrance(
            info = info, stats = stats, configuration = configuration, transaction = transaction,
            digits = digits, transactionConfig = transactionConfig
        )
        is State.TransactionCanceling -> State.TransactionCanceled(
            info = info, stats = stats, configuration = configuration, transaction = transaction,
            reason = reason, showFailureMessage = showFailureMessage
        )
        else -> throw UnexpectedCommandError(this, command)
    }

    /**
     * Every successful start resets digits to 0, including a repeated start while already in
     * PinEntrance.
     */
    private fun ReaderState.onPinEntranceStarted(command: CroneCommand): ReaderState = command.run {
        when (status) {
            0 -> when (this@onPinEntranceStarted) {
                is State.TransactionInitialized -> State.PinEntrance(
                    info, stats, configuration, transaction, 0, descriptors, context
                )
                is State.TransactionMessageFromReader -> State.PinEntrance(
                    info, stats, configuration, transaction, 0, descriptors, context
                )
                is State.TransactionAuthBatchDone -> State.OnlinePinEntrance(
                    info, stats, configuration, transaction, 0, transactionConfig
                )
                is State.PinEntrance -> State.PinEntrance(
                    info, stats, configuration, transaction, 0, descriptors, context
                )
                else -> throw UnexpectedCommandError(this@onPinEntranceStarted, command)
            }
            else -> State.Disconnecting
        }
    }

    /**
     * The payload must be exactly one byte, which replaces digits; for example, a single byte 4
     * sets digits to 4. Any other size or a non-zero status disconnects.
     */
    private fun ReaderState.onPinDigitEntered(command: CroneCommand): ReaderState = command.run {
        when {
            status != 0 || size != 1 -> State.Disconnecting
            else -> {
                val value = get(0)
                when (this@onPinDigitEntered) {
                    is State.PinEntrance -> State.PinEntrance(
                        info = info, stats = stats, configuration = configuration, transaction = transaction,
                        digits = value, descriptors = descriptors, context = context
                    )
                    is State.OnlinePinEntrance -> State.OnlinePinEntrance(
                        info = info, stats = stats, configuration = configuration, transaction = transaction,
                        digits = value, transactionConfig = transactionConfig
                    )
                    is State.PinEntranceCanceledByApp -> State.PinEntranceCanceledByApp(
                        info = info, stats = stats, configuration = configuration, transaction = transaction,
                        digits = value, descriptors = descriptors, context = context
                    )
                    is State.OnlinePinEntranceCanceledByApp -> State.OnlinePinEntranceCanceledByApp(
                        info = info, stats = stats, configuration = configuration, transaction = transaction,
                        digits = value, transactionConfig = transactionConfig
                    )
                    else -> throw UnexpectedCommandError(this@onPinDigitEntered, command)
                }
            }
        }
    }

    /**
     * Only a reader-side cancel is recorded here. States already canceled by the app stay as they
     * are, so the app's cancel wins when both arrive.
     */
    private fun ReaderState.onPinEntranceCanceled(command: CroneCommand): ReaderState = when (command.status) {
        0 -> when (this) {
            is State.PinEntrance -> State.PinEntranceCanceledByReader(
                info = info, stats = stats, configuration = configuration, transaction = transaction,
                digits = digits, descriptors = descriptors, context = context
            )
            is State.OnlinePinEntrance -> State.OnlinePinEntranceCanceledByReader(
                info = info, stats = stats, configuration = configuration, transaction = transaction,
                digits = digits, transactionConfig = transactionConfig
            )
            is State.PinEntranceCanceledByApp -> this
            else -> this
        }
        else -> State.Disconnecting
    }

    // A response is only taken when it answers the last command sent, matched by sequence.
    private fun State.ConfigurationBatch.onConfigurationResponse(
        previous: CroneCommand?,
        command: CroneCommand
    ): ReaderState =
        if (previous != null && previous.sequence == command.sequence) {
            // Accepted responses are appended in arrival order, one per matched command.
            State.ConfigurationBatch(
                info, configurationContext, commands, results + command.rawData(), context
            )
        } else {
            // An unsolicited or stale response, including one arriving before any command was
            // sent, leaves the state unchanged.
            this
        }

    private fun State.FetchUpdateDescriptorsBatch.onFetchUpdateDescriptorsResponse(
        previous: CroneCommand?,
        command: CroneCommand
    ): ReaderState =
        if (previous != null && previous.sequence == command.sequence) {
            State.FetchUpdateDescriptorsBatch(
                info, configuration, commands, results + command.rawData(), context
            )
        } else {
            this
        }

    private fun State.UpdateBatching.onUpdateBatchResponse(
        previous: CroneCommand?,
        command: CroneCommand
    ): ReaderState =
        if (previous != null && previous.sequence == command.sequence) {
            // Update responses are only valid while the updater is InProgress. Any other status is
            // treated as a broken invariant, not a recoverable error.
            when (val status = stats.updateStatus) {
                is DatecsSoftwareUpdater.Status.InProgress -> {
                    val stats = stats.copy(
                        updateStatus = DatecsSoftwareUpdater.Status.InProgress(
                            status.results + command.rawData(), status.commands, status.context
                        )
                    )
                    // An update running inside a transaction hands control back to
                    // TransactionStarted after each accepted response; otherwise batching
                    // continues.
                    if (transaction != null) {
                        State.TransactionStarted(
                            info, stats, configuration, transaction
                        )
                    } else {
                        State.UpdateBatch(info, stats, configuration)
                    }
                }
                else -> throw AssertionError(
                    "Not expected update state [$status] for current state [$this]"
                )
            }
        } else {
            this
        }

    /**
     * A cancel that arrives during the descriptor fetch takes effect only when the outstanding
     * response comes in; the transaction is then declined with the recorded reason.
     */
    private fun DatecsDescriptorsFetcherStates.onFetchDescriptorsResponse(
        previous: CroneCommand?,
        command: CroneCommand
    ): ReaderState =
        if (previous != null && previous.sequence == command.sequence) {
            when (this) {
                is State.FetchDescriptorsBatch -> State.FetchDescriptorsBatch(
                    info, stats, configuration, transaction, commands, results + command.rawData()
                )
                is State.FetchDescriptorsCanceled -> State.TransactionDeclined(
                    info, stats, configuration, transaction, null, reason
                )
                else -> this
            }
        } else {
            this
        }
}
