package com.zalsavel.payments.android.readers.vendors.datecs

import com.zalsavel.payments.android.payment.GratuityManager
import com.zalsavel.payments.android.payment.PaymentMethod
import com.zalsavel.payments.android.readers.copy
import com.zalsavel.payments.android.readers.core.CardPresenceState
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CroneCommand
import com.zalsavel.payments.android.readers.vendors.datecs.crone.toGratuityAmount
import com.zalsavel.payments.android.readers.vendors.datecs.crone.toPaymentMethod

/**
 * Each handler builds a new state from the current one plus a command and does not modify the
 * receiver. Unknown combinations either throw UnexpectedCommandError or return the same state,
 * depending on the handler.
 */
internal class DatecsReaderV1(
    private val connectionFactory: ConnectionFactory,
    private val dispatchQueueFactory: DispatchQueueFactory
) : DatecsReader {

    /**
     * Extends AssertionError, which is an Error and not an Exception, so a `catch (e: Exception)`
     * around a transition will not swallow it.
     */
    private class UnexpectedCommandError(state: ReaderState, command: CroneCommand) :
        AssertionError("Command $command is not expected in state $state")

    /**
     * Every pre-confirmation state moves to TransactionConfirmedByReader with this command as the
     * only raw data. TransactionCanceling is left as is so the cancel can finish, and any other
     * state throws.
     */
    private fun ReaderState.onOnlineAuthRequired(command: CroneCommand): ReaderState {
        /**
         * An invalid command or any non-zero status disconnects before the current state is
         * checked, so this applies even while a cancel is in progress.
         */
        if (!command.isValid || command.status != 0x00) {
            return DatecsReader.State.Disconnecting
        }
        return when (this) {
            is DatecsReader.State.TransactionInitialized ->
                DatecsReader.State.TransactionConfirmedByReader(
                    info,
                    stats,
                    configuration,
                    transaction,
                    descriptors,
                    command.toPaymentMethod(),
                    listOf(command.rawData()),
                    context
                )
            is DatecsReader.State.TransactionMessageFromReader ->
                DatecsReader.State.TransactionConfirmedByReader(
                    info,
                    stats,
                    configuration,
                    transaction,
                    descriptors,
                    command.toPaymentMethod(),
                    listOf(command.rawData()),
                    context
                )
            is DatecsReader.State.PinEntrance ->
                DatecsReader.State.TransactionConfirmedByReader(
                    info,
                    stats,
                    configuration,
                    transaction,
                    descriptors,
                    command.toPaymentMethod(),
                    listOf(command.rawData()),
                    context
                )
            is DatecsReader.State.PinEntranceCanceledByReader ->
                DatecsReader.State.TransactionConfirmedByReader(
                    info,
                    stats,
                    configuration,
                    transaction,
                    descriptors,
                    command.toPaymentMethod(),
                    listOf(command.rawData()),
                    context
                )
            is DatecsReader.State.TransactionCanceling -> this
            else -> throw UnexpectedCommandError(this, command)
        }
    }

    /**
     * The command argument is unused here. The response is kept as an event, and the batch moves
     * to standby.
     */
    private fun DatecsReader.State.TransactionAuthBatch.onOnlineAuthResponse(
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState = DatecsReader.State.TransactionAuthBatchStandby(
        info = info,
        stats = stats,
        configuration = configuration,
        transaction = transaction,
        transactionConfig = transactionConfig,
        commands = commands,
        results = results,
        events = events + response
    )

    private fun DatecsReader.State.TransactionAuthBatchStandby.onOnlineAuthResponse(
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState = DatecsReader.State.TransactionAuthBatchStandby(
        info = info,
        stats = stats,
        configuration = configuration,
        transaction = transaction,
        transactionConfig = transactionConfig,
        commands = commands,
        results = results,
        events = events + response
    )

    private fun DatecsReader.State.TransactionAuthBatchWaiting.onOnlineAuthResponse(
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState =
        // A response with the awaited command's sequence completes the wait; anything else is kept as an event
        if (command?.sequence == response.sequence) {
            // A matching reply adds its raw data to results and returns to TransactionAuthBatch,
            // which allows the next batch command to be sent.
            DatecsReader.State.TransactionAuthBatch(
                info = info,
                stats = stats,
                configuration = configuration,
                transaction = transaction,
                transactionConfig = transactionConfig,
                commands = commands,
                results = results + response.rawData(),
                events = events
            )
        } else {
            // The awaited command is carried over so a later response with the right sequence can
            // still complete the wait.
            DatecsReader.State.TransactionAuthBatchWaiting(
                info = info,
                stats = stats,
                configuration = configuration,
                transaction = transaction,
                transactionConfig = transactionConfig,
                commands = commands,
                results = results,
                events = events + response,
                command = this.command
            )
        }

    /**
     * Before online auth, a completion means the reader ended the transaction, so it is marked
     * canceled. After online PIN or an auth batch it goes on to validation instead.
     */
    private fun ReaderState.onTransactionCompleted(command: CroneCommand): ReaderState {
        return when (this) {
            is DatecsReader.State.TransactionInitialized ->
                DatecsReader.State.TransactionCanceledByReader(
                    info,
                    stats,
                    configuration,
                    transaction.markCanceled(),
                    descriptors,
                    command.toPaymentMethod(PaymentMethod.Chip),
                    listOf(command.rawData()),
                    context
                )
            is DatecsReader.State.TransactionMessageFromReader ->
                DatecsReader.State.TransactionCanceledByReader(
                    info,
                    stats,
                    configuration,
                    transaction.markCanceled(),
                    descriptors,
                    command.toPaymentMethod(PaymentMethod.Chip),
                    listOf(command.rawData()),
                    context
                )
            is DatecsReader.State.PinEntrance ->
                DatecsReader.State.TransactionCanceledByReader(
                    info,
                    stats,
                    configuration,
                    transaction.markCanceled(),
                    descriptors,
                    command.toPaymentMethod(),
                    listOf(command.rawData()),
                    context
                )
            is DatecsReader.State.PinEntranceCanceledByReader ->
                DatecsReader.State.TransactionCanceledByReader(
                    info,
                    stats,
                    configuration,
                    transaction.markCanceled(),
                    descriptors,
                    command.toPaymentMethod(),
                    listOf(command.rawData()),
                    context
                )
            is DatecsReader.State.OnlinePinEntrance ->
                DatecsReader.State.TransactionValidating(
                    info,
                    stats,
                    configuration,
                    transaction,
                    transactionConfig,
                    listOf(command.rawData())
                )
            is DatecsReader.State.OnlinePinEntranceCanceledByReader ->
                DatecsReader.State.TransactionValidating(
                    info,
                    stats,
                    configuration,
                    transaction.markCanceled(),
                    transactionConfig,
                    listOf(command.rawData())
                )
            is DatecsReader.State.TransactionAuthBatchDone ->
                DatecsReader.State.TransactionValidating(
                    info,
                    stats,
                    configuration,
                    transaction,
                    transactionConfig,
                    listOf(command.rawData())
                )
            is DatecsReader.State.TransactionCanceling ->
                DatecsReader.State.TransactionCanceling(
                    info,
                    stats,
                    configuration,
                    transaction,
                    reason,
                    showFailureMessage,
                    command
                )
            is DatecsReader.State.TransactionCanceled ->
                DatecsReader.State.TransactionDeclined(
                    info,
                    stats,
                    configuration,
                    transaction,
                    null,
                    reason,
                    showFailureMessage
                )

            is DatecsReader.State.TransactionValidating,
            is DatecsReader.State.TransactionValidated -> this
            is DatecsReader.State.TransactionAuthRequired -> {
                // In TransactionAuthRequired a completion with status 0 is not an allowed
                // transition. Only a non-zero status cancels the pending auth.
                if (command.status == 0)
                    throw UnexpectedCommandError(this, command)
                DatecsReader.State.TransactionAuthCanceled(
                    info,
                    stats,
                    configuration,
                    transaction.markCanceled(),
                    transactionConfig,
                    command
                )
            }
            else -> throw UnexpectedCommandError(this, command)
        }
    }

    /**
     * A PIN that the reader canceled still proceeds to auth, but is flagged with isAuthTimeout so
     * the auth step can tell it apart from a normal completion.
     */
    private fun ReaderState.onOnlinePinCompleted(command: CroneCommand): ReaderState {
        return when (this) {
            is DatecsReader.State.OnlinePinEntrance ->
                DatecsReader.State.TransactionAuthRequired(
                    info,
                    stats,
                    configuration,
                    transaction,
                    transactionConfig,
                    listOf(command.rawData())
                )
            is DatecsReader.State.OnlinePinEntranceCanceledByReader ->
                DatecsReader.State.TransactionAuthRequired(
                    info,
                    stats,
                    configuration,
                    transaction,
                    transactionConfig,
                    listOf(command.rawData()),
                    isAuthTimeout = true
                )
            is DatecsReader.State.TransactionValidating,
            is DatecsReader.State.TransactionValidated -> this
            else -> throw UnexpectedCommandError(this, command)
        }
    }

    private fun ReaderState.onCardStatus(command: CroneCommand): ReaderState {
        // A card status reply must have status 0 and exactly one data byte. Anything else,
        // including an empty payload, disconnects instead of guessing the presence.
        if (command.status != 0x00 || command.size != 1) {
            return DatecsReader.State.Disconnecting
        }
        // The size check above guarantees that index 0 exists.
        val status = command[0]
        // Only the byte 0x01 means inserted. Every other value, such as 0x00 or 0x02, is treated
        // as not presented.
        val cardPresence = if (status == 0x01.toByte()) CardPresenceState.CardInserted else CardPresenceState.NotPresented
        return when (this) {
            is DatecsReader.State.WaitingCardStatus ->
                DatecsReader.State.CardPresentStatus(
                    info,
                    stats.copy(cardPresence),
                    configuration,
                    transaction,
                    transactionConfig,
                    payload
                )
            is DatecsReader.State.FetchingCardPresenceStats ->
                DatecsReader.State.Configured(
                    info,
                    stats.copy(cardPresence),
                    configuration
                )
            is DatecsReader.State.TransactionFetchingCardState ->
                DatecsReader.State.TransactionInitializing(
                    info,
                    stats.copy(cardPresence),
                    configuration,
                    transaction,
                    descriptors,
                    context,
                    this.command,
                    scheduledFailure
                )
            is DatecsReader.State.Disconnecting -> this
            else -> throw UnexpectedCommandError(this, command)
        }
    }

    /**
     * Only states that display or depend on presence get updated stats. All other states are
     * returned unchanged, so an unlisted state silently loses the update.
     */
    private fun ReaderState.onCardPresented(presence: CardPresenceState): ReaderState {
        return when (this) {
            is DatecsReader.State.Ready ->
                DatecsReader.State.Ready(
                    info,
                    stats.copy(presence),
                    configuration
                )
            is DatecsReader.State.WaitingForAmount ->
                DatecsReader.State.WaitingForAmount(
                    info,
                    stats.copy(presence),
                    configuration
                )
            is DatecsReader.State.TransactionInitializing ->
                DatecsReader.State.TransactionInitializing(
                    info,
                    stats.copy(presence),
                    configuration,
                    transaction,
                    descriptors,
                    context,
                    command,
                    scheduledFailure
                )
            is DatecsReader.State.TransactionInitialized ->
                DatecsReader.State.TransactionInitialized(
                    info,
                    stats.copy(presence),
                    configuration,
                    transaction,
                    descriptors,
                    context
                )
            is DatecsReader.State.TransactionMessageFromReader ->
                DatecsReader.State.TransactionMessageFromReader(
                    info,
                    stats.copy(presence),
                    configuration,
                    transaction,
                    message,
                    descriptors,
                    context
                )
            else -> this
        }
    }

    private fun ReaderState.onCaptureGratuity(command: CroneCommand): ReaderState {
        if (this is DatecsReader.State.WaitingForGratuity) {
            // The amount is parsed only on status 0. Timeout, cancel and error all report 0L, so
            // the amount must be read together with the status.
            val gratuity = if (command.status == 0) command.toGratuityAmount() else 0L
            // Status 9 maps to Timeout and 18 to Canceled. Every other non-zero code, for example
            // 5, becomes GeneralError.
            val status = when (command.status) {
                0 -> GratuityManager.GratuityStatus.Ok
                9 -> GratuityManager.GratuityStatus.Timeout
                18 -> GratuityManager.GratuityStatus.Canceled
                else -> GratuityManager.GratuityStatus.GeneralError
            }
            return DatecsReader.State.GratuityProvided(
                info,
                stats,
                configuration,
                transaction,
                requestType,
                gratuity,
                status
            )
        } else if (this is DatecsReader.State.CancelingGratuityRequest) {
            // When a gratuity request is being canceled, the reply's status is ignored and the
            // transaction is declined with the stored reason.
            return DatecsReader.State.TransactionDeclined(
                info,
                stats,
                configuration,
                transaction,
                null,
                reason
            )
        }
        // In any other state the gratuity reply is dropped without changing the state.
        return this
    }

    /**
     * Removal only clears presence in the stats and never changes which state the reader is in.
     * States not listed are returned unchanged.
     */
    private fun ReaderState.onCardRemoved(command: CroneCommand): ReaderState {
        return when (this) {
            is DatecsReader.State.CardPresentStatus ->
                DatecsReader.State.CardPresentStatus(
                    info,
                    stats.copy(CardPresenceState.NotPresented),
                    configuration,
                    transaction,
                    transactionConfig,
                    payload
                )
            is DatecsReader.State.Ready ->
                DatecsReader.State.Ready(
                    info,
                    stats.copy(CardPresenceState.NotPresented),
                    configuration
                )
            is DatecsReader.State.WaitingForAmount ->
                DatecsReader.State.WaitingForAmount(
                    info,
                    stats.copy(CardPresenceState.NotPresented),
                    configuration
                )
            is DatecsReader.State.TransactionInitializing ->
                DatecsReader.State.TransactionInitializing(
                    info,
                    stats.copy(CardPresenceState.NotPresented),
                    configuration,
                    transaction,
                    descriptors,
                    context,
                    this.command,
                    scheduledFailure
                )
            is DatecsReader.State.ShowingRemoveCardMessage -> DatecsReader.State.ShowingRemoveCardMessage(
                    info,
                    stats.copy(CardPresenceState.NotPresented),
                    configuration,
                    transaction,
                    transactionConfig,
                    payload,
                    this.command
                )
            is DatecsReader.State.RemoveCardMessageShown -> DatecsReader.State.RemoveCardMessageShown(
                    info,
                    stats.copy(CardPresenceState.NotPresented),
                    configuration,
                    transaction,
                    transactionConfig,
                    payload
                )
            is DatecsReader.State.TransactionMessageFromReader ->
                DatecsReader.State.TransactionMessageFromReader(
                    info,
                    stats.copy(CardPresenceState.NotPresented),
                    configuration,
                    transaction,
                    message,
                    descriptors,
                    context
                )
            else -> this
        }
    }
}
