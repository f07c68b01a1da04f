package com.zalsavel.payments.android.readers.vendors.datecs.touchv1

import com.zalsavel.payments.android.payment.PaymentMethod
import com.zalsavel.payments.android.readers.copy
import com.zalsavel.payments.android.readers.core.CardPresenceState
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.vendors.datecs.DatecsReader
import com.zalsavel.payments.android.readers.vendors.datecs.DatecsReader.State.*
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CroneCommand
import com.zalsavel.payments.android.readers.vendors.datecs.crone.toExtAppsList
import com.zalsavel.payments.android.readers.vendors.datecs.crone.toPaymentMethod

// Private handlers that work out the next reader state from a command or a card status,
// and raise an error for an unexpected pair.
class DatecsReaderTouchV1 : DatecsReader {

    /**
     * This extends AssertionError, an Error rather than an Exception, so a catch for Exception
     * will not stop it.
     */
    private class UnexpectedCommandError(state: ReaderState, command: CroneCommand) :
            AssertionError("Command $command is not expected in state $state")

    /**
     * The status check comes before any state check, so a failed command disconnects even in a
     * state that would otherwise throw.
     */
    private fun onOnlineAuthRequired(state: ReaderState, command: CroneCommand): ReaderState = when {
        command.status != 0 -> Disconnecting
        state is TransactionInitialized -> state.run {
            TransactionConfirmedByReader(info, stats, configuration, transaction, descriptors, command.toPaymentMethod(), listOf(command.rawData()), context)
        }
        state is TransactionMessageFromReader -> state.run {
            TransactionConfirmedByReader(info, stats, configuration, transaction, descriptors, command.toPaymentMethod(), listOf(command.rawData()), context)
        }
        state is PinEntrance -> state.run {
            TransactionConfirmedByReader(info, stats, configuration, transaction, descriptors, command.toPaymentMethod(), listOf(command.rawData()), context)
        }
        state is PinEntranceCanceledByReader -> state.run {
            TransactionConfirmedByReader(info, stats, configuration, transaction, descriptors, command.toPaymentMethod(), listOf(command.rawData()), context)
        }
        state is PaymentAppSelected -> state.run {
            TransactionConfirmedByReader(info, stats, configuration, transaction, descriptors, command.toPaymentMethod(), listOf(command.rawData()), context)
        }
        state is TransactionCanceling -> state
        else -> throw UnexpectedCommandError(state, command)
    }

    private fun onSelectPaymentApp(state: ReaderState, command: CroneCommand): ReaderState = when {
        // An invalid or failed command disconnects before the state is checked, so it never raises
        // UnexpectedCommandError.
        !command.isValid || command.status != 0 -> Disconnecting
        state !is TransactionInitialized -> throw UnexpectedCommandError(state, command)
        else -> state.run {
            SelectPaymentApp(info, stats, configuration, transaction, command.toExtAppsList(), descriptors, context)
        }
    }

    private fun onPaymentAppSelected(state: ReaderState, command: CroneCommand): ReaderState = when {
        !command.isValid || command.status != 0 -> Disconnecting
        state !is SelectingPaymentApp -> throw UnexpectedCommandError(state, command)
        else -> state.run {
            PaymentAppSelected(info, stats, configuration, transaction, descriptors, context)
        }
    }

    /**
     * context is unused here. The response is always queued in events, and the state becomes or
     * stays TransactionAuthBatchStandby.
     */
    private fun onOnlineAuthResponse(state: TransactionAuthBatch, context: CroneCommand, command: CroneCommand): ReaderState {
        return TransactionAuthBatchStandby(state.info, state.stats, state.configuration, state.transaction, state.transactionConfig,
                state.commands, state.results, state.events.plus(command))
    }

    private fun onOnlineAuthResponse(state: TransactionAuthBatchStandby, context: CroneCommand, command: CroneCommand): ReaderState {
        return TransactionAuthBatchStandby(state.info, state.stats, state.configuration, state.transaction, state.transactionConfig,
                state.commands, state.results, state.events.plus(command))
    }

    private fun onOnlineAuthResponse(state: TransactionAuthBatchWaiting, context: CroneCommand?, command: CroneCommand): ReaderState {
        // A response whose sequence matches the awaited context command is stored as a result and
        // moves the batch on. Any other response, or any response while context is null, is
        // appended to events and the state keeps waiting.
        return if (context != null && context.sequence == command.sequence) {
            TransactionAuthBatch(state.info, state.stats, state.configuration, state.transaction, state.transactionConfig,
                    state.commands, state.results.plus(command.rawData()), state.events)
        } else {
            TransactionAuthBatchWaiting(state.info, state.stats, state.configuration, state.transaction, state.transactionConfig,
                    state.commands, state.results, state.events.plus(command), state.command)
        }
    }

    private fun onTransactionCompleted(state: ReaderState, command: CroneCommand): ReaderState = when {
        state is TransactionInitialized -> state.run {
            // These pre-PIN states pass PaymentMethod.Chip to toPaymentMethod. The PIN states
            // below call it with no argument.
            TransactionCanceledByReader(info, stats, configuration, transaction.markCanceled(), descriptors, command.toPaymentMethod(PaymentMethod.Chip), listOf(command.rawData()), context)
        }
        state is TransactionMessageFromReader -> state.run {
            TransactionCanceledByReader(info, stats, configuration, transaction.markCanceled(), descriptors, command.toPaymentMethod(PaymentMethod.Chip), listOf(command.rawData()), context)
        }
        state is SelectPaymentApp -> state.run {
            TransactionCanceledByReader(info, stats, configuration, transaction.markCanceled(), descriptors, command.toPaymentMethod(PaymentMethod.Chip), listOf(command.rawData()), context)
        }
        state is SelectingPaymentApp -> state.run {
            TransactionCanceledByReader(info, stats, configuration, transaction.markCanceled(), descriptors, command.toPaymentMethod(PaymentMethod.Chip), listOf(command.rawData()), context)
        }
        state is PaymentAppSelected -> state.run {
            TransactionCanceledByReader(info, stats, configuration, transaction.markCanceled(), descriptors, command.toPaymentMethod(PaymentMethod.Chip), listOf(command.rawData()), context)
        }
        state is PinEntrance -> state.run {
            TransactionCanceledByReader(info, stats, configuration, transaction.markCanceled(), descriptors, command.toPaymentMethod(), listOf(command.rawData()), context)
        }
        state is PinEntranceCanceledByReader -> state.run {
            TransactionCanceledByReader(info, stats, configuration, transaction.markCanceled(), descriptors, command.toPaymentMethod(), listOf(command.rawData()), context)
        }
        // A normal online PIN entrance keeps the transaction as is. The canceled-by-reader variant
        // below marks it canceled before validating.
        state is OnlinePinEntrance -> state.run {
            TransactionValidating(info, stats, configuration, transaction, transactionConfig, listOf(command.rawData()))
        }
        state is OnlinePinEntranceCanceledByReader -> state.run {
            TransactionValidating(info, stats, configuration, transaction.markCanceled(), transactionConfig, listOf(command.rawData()))
        }
        state is TransactionAuthBatchDone -> state.run {
            TransactionValidating(info, stats, configuration, transaction, transactionConfig, listOf(command.rawData()))
        }
        // The transaction is still being canceled, so only the completion command is recorded on
        // the state.
        state is TransactionCanceling -> state.run {
            TransactionCanceling(info, stats, configuration, transaction, reason, showFailureMessage, command)
        }
        // When a completion arrives after cancellation, the result is a decline with no payment
        // method. The reason and showFailureMessage are kept.
        state is TransactionCanceled -> state.run {
            TransactionDeclined(info, stats, configuration, transaction, null, reason, showFailureMessage)
        }
        // In this state a completion with status 0 is rejected. Any other status cancels the
        // transaction and keeps the command.
        state is TransactionAuthRequired -> when {
            command.status == 0 -> throw UnexpectedCommandError(state, command)
            else -> state.run {
                TransactionAuthCanceled(info, stats, configuration, transaction.markCanceled(), transactionConfig, command)
            }
        }
        // Validating and validated states ignore further completions, so a repeated message does
        // not throw.
        state is TransactionValidating -> state
        state is TransactionValidated -> state
        else -> throw UnexpectedCommandError(state, command)
    }

    private fun onOnlinePinCompleted(state: ReaderState, command: CroneCommand): ReaderState = when {
        state is OnlinePinEntrance -> state.run {
            TransactionAuthRequired(info, stats, configuration, transaction, transactionConfig, listOf(command.rawData()))
        }
        state is OnlinePinEntranceCanceledByReader -> state.run {
            // This is the same as the branch above except for the trailing true.
            TransactionAuthRequired(info, stats, configuration, transaction, transactionConfig, listOf(command.rawData()), true)
        }
        state is TransactionValidating -> state
        state is TransactionValidated -> state
        else -> throw UnexpectedCommandError(state, command)
    }

    private fun onCardStatus(state: ReaderState, command: CroneCommand): ReaderState = when {
        // The status payload must be exactly one byte with status 0. Otherwise the reader
        // disconnects, whatever the current state.
        command.status != 0 || command.size != 1 -> Disconnecting
        else -> {
            // Only the byte value 1 means inserted. Every other value, 0 included, is treated as
            // NotPresented.
            val presence = when (command[0]) {
                1.toByte() -> CardPresenceState.CardInserted
                else -> CardPresenceState.NotPresented
            }

            when {
                state is WaitingCardStatus -> state.run {
                    CardPresentStatus(info, stats.copy(presence), configuration, transaction, transactionConfig, payload)
                }
                state is FetchingCardPresenceStats -> state.run {
                    Configured(info, stats.copy(presence), configuration)
                }
                state is TransactionFetchingCardState -> state.run {
                    // the state's own pending command, not the one just received
                    TransactionInitializing(info, stats.copy(presence), configuration, transaction, descriptors, context, this.command, scheduledFailure)
                }
                // A late card status during disconnect is ignored.
                state is Disconnecting -> state
                else -> throw UnexpectedCommandError(state, command)
            }
        }
    }

    /**
     * States not listed return unchanged, so the new presence is dropped for them.
     */
    private fun onCardPresented(state: ReaderState, presence: CardPresenceState): ReaderState {
        val current = when {
            state is Ready -> state.run {
                Ready(info, stats.copy(presence), configuration)
            }
            state is WaitingForAmount -> state.run {
                WaitingForAmount(info, stats.copy(presence), configuration)
            }
            state is TransactionInitializing -> state.run {
                TransactionInitializing(info, stats.copy(presence), configuration, transaction, descriptors, context, command, scheduledFailure)
            }
            state is TransactionInitialized -> state.run {
                TransactionInitialized(info, stats.copy(presence), configuration, transaction, descriptors, context)
            }
            state is TransactionMessageFromReader -> state.run {
                TransactionMessageFromReader(info, stats.copy(presence), configuration, transaction, message, descriptors, context)
            }
            else -> state
        }

        return current
    }
}
