package com.zalsavel.payments.android.readers.vendors.datecs

import com.zalsavel.payments.android.payment.GratuityManager
import com.zalsavel.payments.android.payment.PaymentMethod
import com.zalsavel.payments.android.readers.copy
import com.zalsavel.payments.android.readers.core.CardPresenceState
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CroneCommand
import com.zalsavel.payments.android.readers.vendors.datecs.crone.toGratuityAmount
import com.zalsavel.payments.android.readers.vendors.datecs.crone.toPaymentMethod

internal class DatecsReaderV2 : DatecsReader {

    /**
     * Returns the next state when the reader asks for online authorisation. Any non-zero status
     * disconnects, even from states that would otherwise throw. A TransactionCanceling state
     * ignores the command. Any other unlisted state throws UnexpectedCommandError.
     */
    private fun onOnlineAuthRequired(state: ReaderState, command: CroneCommand): ReaderState =
        // Any non-zero status from the reader drops the connection, whatever the current state
        if (command.status != 0) {
            State.Disconnecting
        } else when (state) {
                is State.TransactionInitialized -> {
                    // The event list restarts with only this command's raw data, and earlier
                    // events are not carried over. The same holds for the three branches below.
                    State.TransactionConfirmedByReader(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        descriptors = state.descriptors,
                        paymentMethod = command.toPaymentMethod(),
                        events = listOf(command.rawData()),
                        context = state.context
                    )
                }
                is State.TransactionMessageFromReader -> {
                    State.TransactionConfirmedByReader(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        descriptors = state.descriptors,
                        paymentMethod = command.toPaymentMethod(),
                        events = listOf(command.rawData()),
                        context = state.context
                    )
                }
                is State.PinEntrance -> {
                    State.TransactionConfirmedByReader(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        descriptors = state.descriptors,
                        paymentMethod = command.toPaymentMethod(),
                        events = listOf(command.rawData()),
                        context = state.context
                    )
                }
                is State.PinEntranceCanceledByReader -> {
                    State.TransactionConfirmedByReader(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        descriptors = state.descriptors,
                        paymentMethod = command.toPaymentMethod(),
                        events = listOf(command.rawData()),
                        context = state.context
                    )
                }
                is State.TransactionCanceling -> state
                else -> throw UnexpectedCommandError(state, command)
            }

    /**
     * The command parameter is unused. The incoming reply is appended to events, and commands and
     * results are kept.
     */
    private fun onOnlineAuthResponse(state: State.TransactionAuthBatch, command: CroneCommand, events: CroneCommand): ReaderState {
        return State.TransactionAuthBatchStandby(
            info = state.info,
            stats = state.stats,
            configuration = state.configuration,
            transaction = state.transaction,
            transactionConfig = state.transactionConfig,
            commands = state.commands,
            results = state.results,
            events = state.events + events
        )
    }

    /**
     * This does the same as the TransactionAuthBatch overload, so further replies in standby only
     * grow the events list.
     */
    private fun onOnlineAuthResponse(state: State.TransactionAuthBatchStandby, command: CroneCommand, events: CroneCommand): ReaderState {
        return State.TransactionAuthBatchStandby(
            info = state.info,
            stats = state.stats,
            configuration = state.configuration,
            transaction = state.transaction,
            transactionConfig = state.transactionConfig,
            commands = state.commands,
            results = state.results,
            events = state.events + events
        )
    }

    /**
     * Stays waiting until a reply arrives whose sequence matches the awaited command. For example,
     * awaited sequence 5 and incoming sequence 5 moves to TransactionAuthBatch, while incoming 6
     * stays waiting. A null command always stays waiting.
     */
    private fun onOnlineAuthResponse(state: State.TransactionAuthBatchWaiting, command: CroneCommand?, events: CroneCommand): ReaderState {
        return when {
                // On a match, the reply's raw data is appended to results and events is kept
                // unchanged. The reply is not added to events.
                command != null && command.sequence == events.sequence -> {
                    State.TransactionAuthBatch(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        transactionConfig = state.transactionConfig,
                        commands = state.commands,
                        results = state.results + listOf(events.rawData()),
                        events = state.events
                    )
                }
                else -> {
                    // On no match, the reply is appended to events and results is kept. The
                    // awaited command is carried over from the state, not from the parameter.
                    State.TransactionAuthBatchWaiting(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        transactionConfig = state.transactionConfig,
                        commands = state.commands,
                        results = state.results,
                        events = state.events + events,
                        command = state.command
                    )
                }
            }
    }

    /**
     * Returns the next state when the reader reports the transaction completed. From the card and
     * PIN states this means a cancel by the reader, so the transaction is marked canceled. From
     * the online-PIN and auth-batch states it goes on to validation.
     */
    private fun onTransactionCompleted(state: ReaderState, command: CroneCommand): ReaderState =
        when (state) {
                is State.TransactionInitialized -> {
                    State.TransactionCanceledByReader(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction.markCanceled(),
                        descriptors = state.descriptors,
                        paymentMethod = command.toPaymentMethod(PaymentMethod.Chip),
                        events = listOf(command.rawData()),
                        context = state.context
                    )
                }
                is State.TransactionMessageFromReader -> {
                    State.TransactionCanceledByReader(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction.markCanceled(),
                        descriptors = state.descriptors,
                        paymentMethod = command.toPaymentMethod(PaymentMethod.Chip),
                        events = listOf(command.rawData()),
                        context = state.context
                    )
                }
                is State.PinEntrance -> {
                    State.TransactionCanceledByReader(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction.markCanceled(),
                        descriptors = state.descriptors,
                        paymentMethod = command.toPaymentMethod(),
                        events = listOf(command.rawData()),
                        context = state.context
                    )
                }
                is State.PinEntranceCanceledByReader -> {
                    State.TransactionCanceledByReader(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction.markCanceled(),
                        descriptors = state.descriptors,
                        paymentMethod = command.toPaymentMethod(),
                        events = listOf(command.rawData()),
                        context = state.context
                    )
                }
                is State.OnlinePinEntrance -> {
                    // The transaction is left as it is here. The canceled-by-reader variant below
                    // marks it canceled before validating.
                    State.TransactionValidating(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        transactionConfig = state.transactionConfig,
                        events = listOf(command.rawData())
                    )
                }
                is State.OnlinePinEntranceCanceledByReader -> {
                    State.TransactionValidating(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction.markCanceled(),
                        transactionConfig = state.transactionConfig,
                        events = listOf(command.rawData())
                    )
                }
                is State.TransactionAuthBatchDone -> {
                    State.TransactionValidating(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        transactionConfig = state.transactionConfig,
                        events = listOf(command.rawData())
                    )
                }
                is State.TransactionCanceling -> {
                    // The reason and failure-message flag are kept, and the completion command is
                    // recorded as the event.
                    State.TransactionCanceling(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        reason = state.reason,
                        showFailureMessage = state.showFailureMessage,
                        event = command
                    )
                }
                is State.TransactionCanceled -> {
                    // A completion after a cancel ends as declined with no payment method. The
                    // cancel's reason and flag are kept.
                    State.TransactionDeclined(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        paymentMethod = null,
                        reason = state.reason,
                        showFailureMessage = state.showFailureMessage
                    )
                }
                is State.TransactionValidating,
                is State.TransactionValidated -> state
                is State.TransactionAuthRequired -> {
                    // A successful completion is not expected while authorisation is pending
                    when (command.status) {
                        // Status 0 is rejected here. Only a non-zero status turns pending
                        // authorisation into TransactionAuthCanceled.
                        0 -> throw UnexpectedCommandError(state, command)
                        else -> {
                            State.TransactionAuthCanceled(
                                info = state.info,
                                stats = state.stats,
                                configuration = state.configuration,
                                transaction = state.transaction.markCanceled(),
                                transactionConfig = state.transactionConfig,
                                event = command
                            )
                        }
                    }
                }
                else -> throw UnexpectedCommandError(state, command)
            }

    /**
     * Returns the next state when online PIN entry completes. TransactionValidating and
     * TransactionValidated ignore a repeated completion, and other states throw.
     */
    private fun onOnlinePinCompleted(state: ReaderState, command: CroneCommand): ReaderState =
        when (state) {
                is State.OnlinePinEntrance -> {
                    State.TransactionAuthRequired(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        transactionConfig = state.transactionConfig,
                        events = listOf(command.rawData())
                    )
                }
                is State.OnlinePinEntranceCanceledByReader -> {
                    // restart = true is set only when the reader had canceled online PIN entry.
                    // This lets the auth step tell that case apart from a normal completion.
                    State.TransactionAuthRequired(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        transactionConfig = state.transactionConfig,
                        events = listOf(command.rawData()),
                        restart = true
                    )
                }
                is State.TransactionValidating,
                is State.TransactionValidated -> state
                else -> throw UnexpectedCommandError(state, command)
            }
    /**
     * Accepts only status 0 with exactly one payload byte. Any other status or size disconnects,
     * even in states the inner match would reject.
     */
    private fun onCardStatus(state: ReaderState, command: CroneCommand) = when {
            command.status == 0 && command.size == 1 -> {
                // The single payload byte is 1 when a card is inserted
                val cardPresenceState = when (command[0]) {
                    // Only the byte value 1 counts as inserted. Every other value, 0 included, is
                    // taken as NotPresented.
                    1.toByte() -> CardPresenceState.CardInserted
                    else -> CardPresenceState.NotPresented
                }
                when (state) {
                    is State.WaitingCardStatus -> {
                        State.CardPresentStatus(
                            info = state.info,
                            stats = state.stats.copy(cardPresenceState = cardPresenceState),
                            configuration = state.configuration,
                            transaction = state.transaction,
                            transactionConfig = state.transactionConfig,
                            payload = state.payload
                        )
                    }
                    is State.FetchingCardPresenceStats -> {
                        // A presence check made outside a transaction returns to Configured with
                        // the updated stats.
                        State.Configured(
                            info = state.info,
                            stats = state.stats.copy(cardPresenceState = cardPresenceState),
                            configuration = state.configuration
                        )
                    }
                    is State.TransactionFetchingCardState -> {
                        // After the card state is known, the transaction goes on initializing. The
                        // pending command and scheduled failure are carried over unchanged.
                        State.TransactionInitializing(
                            info = state.info,
                            stats = state.stats.copy(cardPresenceState = cardPresenceState),
                            configuration = state.configuration,
                            transaction = state.transaction,
                            descriptors = state.descriptors,
                            context = state.context,
                            command = state.command,
                            scheduledFailure = state.scheduledFailure
                        )
                    }
                    is State.Disconnecting -> state
                    else -> throw UnexpectedCommandError(state, command)
                }
            }

            else -> State.Disconnecting
        }
    /**
     * Records the new presence state only in the five listed states. Any other state is returned
     * unchanged, so the presence change is not recorded there.
     */
    private fun onCardPresented(state: ReaderState, cardPresenceState: CardPresenceState) = when (state) {
        is State.Ready -> {
            State.Ready(
                info = state.info,
                stats = state.stats.copy(cardPresenceState = cardPresenceState),
                configuration = state.configuration
            )
        }
        is State.WaitingForAmount -> {
            State.WaitingForAmount(
                info = state.info,
                stats = state.stats.copy(cardPresenceState = cardPresenceState),
                configuration = state.configuration
            )
        }
        is State.TransactionInitializing -> {
            State.TransactionInitializing(
                info = state.info,
                stats = state.stats.copy(cardPresenceState = cardPresenceState),
                configuration = state.configuration,
                transaction = state.transaction,
                descriptors = state.descriptors,
                context = state.context,
                command = state.command,
                scheduledFailure = state.scheduledFailure
            )
        }
        is State.TransactionInitialized -> {
            State.TransactionInitialized(
                info = state.info,
                stats = state.stats.copy(cardPresenceState = cardPresenceState),
                configuration = state.configuration,
                transaction = state.transaction,
                descriptors = state.descriptors,
                context = state.context
            )
        }
        is State.TransactionMessageFromReader -> {
            State.TransactionMessageFromReader(
                info = state.info,
                stats = state.stats.copy(cardPresenceState = cardPresenceState),
                configuration = state.configuration,
                transaction = state.transaction,
                message = state.message,
                descriptors = state.descriptors,
                context = state.context
            )
        }
        else -> state
    }
    /**
     * Sets presence to NotPresented in the listed states and never throws. The command parameter
     * is unused. Unlisted states are returned unchanged, with their previous presence kept.
     */
    private fun onCardRemoved(state: ReaderState, command: CroneCommand): ReaderState =
        when (state) {
                is State.CardPresentStatus -> {
                    State.CardPresentStatus(
                        info = state.info,
                        stats = state.stats.copy(cardPresenceState = CardPresenceState.NotPresented),
                        configuration = state.configuration,
                        transaction = state.transaction,
                        transactionConfig = state.transactionConfig,
                        payload = state.payload
                    )
                }
                is State.Ready -> {
                    State.Ready(
                        info = state.info,
                        stats = state.stats.copy(cardPresenceState = CardPresenceState.NotPresented),
                        configuration = state.configuration
                    )
                }
                is State.WaitingForAmount -> {
                    State.WaitingForAmount(
                        info = state.info,
                        stats = state.stats.copy(cardPresenceState = CardPresenceState.NotPresented),
                        configuration = state.configuration
                    )
                }
                is State.TransactionInitializing -> {
                    State.TransactionInitializing(
                        info = state.info,
                        stats = state.stats.copy(cardPresenceState = CardPresenceState.NotPresented),
                        configuration = state.configuration,
                        transaction = state.transaction,
                        descriptors = state.descriptors,
                        context = state.context,
                        command = state.command,
                        scheduledFailure = state.scheduledFailure
                    )
                }
                is State.ShowingRemoveCardMessage -> {
                    State.ShowingRemoveCardMessage(
                        info = state.info,
                        stats = state.stats.copy(cardPresenceState = CardPresenceState.NotPresented),
                        configuration = state.configuration,
                        transaction = state.transaction,
                        transactionConfig = state.transactionConfig,
                        payload = state.payload,
                        command = state.command
                    )
                }
                is State.RemoveCardMessageShown -> {
                    State.RemoveCardMessageShown(
                        info = state.info,
                        stats = state.stats.copy(cardPresenceState = CardPresenceState.NotPresented),
                        configuration = state.configuration,
                        transaction = state.transaction,
                        transactionConfig = state.transactionConfig,
                        payload = state.payload
                    )
                }
                is State.TransactionMessageFromReader -> {
                    State.TransactionMessageFromReader(
                        info = state.info,
                        stats = state.stats.copy(cardPresenceState = CardPresenceState.NotPresented),
                        configuration = state.configuration,
                        transaction = state.transaction,
                        message = state.message,
                        descriptors = state.descriptors,
                        context = state.context
                    )
                }
                else -> state
            }
    /**
     * Returns the next state after the reader answers a gratuity request. Only WaitingForGratuity
     * reads the reply, and unlisted states ignore it.
     */
    private fun onCaptureGratuity(state: ReaderState, command: CroneCommand) = when (state) {
        is State.WaitingForGratuity -> {
            // The amount is parsed only on status 0. Any failure status gives 0, so
            // toGratuityAmount never runs on an error reply.
            val gratuityAmount = if (command.status == 0) command.toGratuityAmount() else 0L
            // Map the reader's status code to a gratuity status
            val gratuityStatus = when (command.status) {
                // Status 0 maps to Ok, 9 to Timeout and 18 to Canceled. Every other code, negative
                // ones included, becomes GeneralError.
                0 -> GratuityManager.GratuityStatus.Ok
                9 -> GratuityManager.GratuityStatus.Timeout
                18 -> GratuityManager.GratuityStatus.Canceled
                else -> GratuityManager.GratuityStatus.GeneralError
            }
            State.GratuityProvided(
                info = state.info,
                stats = state.stats,
                configuration = state.configuration,
                transaction = state.transaction,
                requestType = state.requestType,
                gratuityAmount = gratuityAmount,
                gratuityStatus = gratuityStatus
            )
        }
        is State.CancelingGratuityRequest -> {
            // While a cancel is pending, any reply ends the transaction as declined, whatever its
            // status. The cancel's reason is kept and no payment method is set.
            State.TransactionDeclined(
                info = state.info,
                stats = state.stats,
                configuration = state.configuration,
                transaction = state.transaction,
                paymentMethod = null,
                reason = state.reason
            )
        }
        else -> state
    }

    /**
     * This extends AssertionError, so it is an Error rather than an Exception. A catch of
     * Exception will not stop it.
     */
    private class UnexpectedCommandError(state: ReaderState, command: CroneCommand) :
        AssertionError("Command $command is not expected in state $state")
}
