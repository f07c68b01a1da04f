package com.zalsavel.payments.android.readers.vendors.miura

import com.zalsavel.payments.android.payment.RemoveCardState
import com.zalsavel.payments.android.payment.TransactionAuthorizerState
import com.zalsavel.payments.android.payment.TransactionReaderStates
import com.zalsavel.payments.android.payment.TransactionSignatureCollectorState
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.vendors.miura.command.toMiuraContainer
import com.zalsavel.payments.android.readers.vendors.miura.command.toRequestContainer

/**
 * Reducer for the reader's transaction flow. Each reduce overload accepts its action only in
 * certain states and only when the action's transaction id matches the current one. Otherwise it
 * either hands off to throwIfConnected or returns the state unchanged. Which of the two applies
 * differs per action, so keep it when adding new transitions.
 */
class MiuraReaderImpl(
    private val transport: MiuraTransport
): MiuraReader {

    /**
     * Accepted only from HasDescriptors with a matching transaction id.
     */
    private fun reduce(state: ReaderState, action: Action.ShowReadingCardMessage): ReaderState = when (state) {
        is MiuraReader.State.HasDescriptors ->
            if (state.transaction.id == action.transactionId) MiuraReader.State.ShowingReadingCardMessage(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                action.message,
                action.cardEvent
            ) else throwIfConnected(state, action)
        else -> throwIfConnected(state, action)
    }

    /**
     * Either TransactionBatteryInfo or ReadingCard with a matching id leads to
     * TransactionDoingSoftReset. Any other combination goes to throwIfConnected.
     */
    private fun reduce(state: ReaderState, action: Action.TransactionFetchSoftwareInfo): ReaderState = when (state) {
        is MiuraReader.State.TransactionBatteryInfo ->
            if (state.transaction.id == action.transactionId) MiuraReader.State.TransactionDoingSoftReset(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                action.events
            ) else throwIfConnected(state, action)
        is MiuraReader.State.ReadingCard ->
            if (state.transaction.id == action.transactionId) MiuraReader.State.TransactionDoingSoftReset(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                action.events
            ) else throwIfConnected(state, action)
        else -> throwIfConnected(state, action)
    }

    /**
     * Hardware info is fetched only after software info.
     */
    private fun reduce(state: ReaderState, action: Action.TransactionFetchHardwareInfo): ReaderState = when (state) {
        is MiuraReader.State.TransactionSoftwareInfo ->
            if (state.transaction.id == action.transactionId) MiuraReader.State.TransactionFetchingHardwareInfo(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                action.events
            ) else throwIfConnected(state, action)
        else -> throwIfConnected(state, action)
    }

    /**
     * Battery info is fetched only while reading the card.
     */
    private fun reduce(state: ReaderState, action: Action.TransactionFetchBatteryInfo): ReaderState = when (state) {
        is MiuraReader.State.ReadingCard ->
            if (state.transaction.id == action.transactionId) MiuraReader.State.TransactionFetchingBatteryInfo(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                action.events
            ) else throwIfConnected(state, action)
        else -> throwIfConnected(state, action)
    }

    /**
     * The EMV command is turned into a request container here and stored in the state together
     * with the message and events.
     */
    private fun reduce(state: ReaderState, action: Action.EmvTransactionStart): ReaderState = when (state) {
        is MiuraReader.State.TransactionSoftwareInfo ->
            if (state.transaction.id == action.transactionId) MiuraReader.State.StartingEmvTransaction(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                action.transactionConfig,
                action.message,
                action.command.toRequestContainer(),
                action.events
            ) else throwIfConnected(state, action)
        else -> throwIfConnected(state, action)
    }

    private fun reduce(
        state: ReaderState,
        action: Action.StartSwipeTransaction
    ): ReaderState = when (state) {
        is MiuraReader.State.TransactionSoftwareInfo -> {
            // Unlike the EMV start, no message or events are carried into the swipe state.
            if (state.transaction.id == action.transactionId) MiuraReader.State.StartingSwipeTransaction(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                action.config,
                action.command.toRequestContainer()
            ) else throwIfConnected(state, action)
        }
        else -> throwIfConnected(state, action)
    }

    /**
     * From TransactionHardwareInfo the transaction config comes from the action. From
     * SwipeTransactionStarted the one stored in the state is kept.
     */
    private fun reduce(
        state: ReaderState,
        action: Action.ShowAuthMessage
    ): ReaderState = when (state) {
        is MiuraReader.State.TransactionHardwareInfo ->
            if (state.transaction.id == action.transactionId) MiuraReader.State.TransactionShowingAuthorizingMessage(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                action.transactionConfig,
                action.responses,
                action.message
            ) else throwIfConnected(state, action)
        is MiuraReader.State.SwipeTransactionStarted ->
            if (state.transaction.id == action.transactionId) MiuraReader.State.TransactionShowingAuthorizingMessage(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                action.responses,
                action.message
            ) else throwIfConnected(state, action)
        else -> throwIfConnected(state, action)
    }

    /**
     * The failure may come before or after software info. Either way there is no transaction
     * config yet, so the declined state gets null for it.
     */
    private fun reduce(state: ReaderState, action: Action.TransactionInitFail): ReaderState = when (state) {
        is MiuraReader.State.HasDescriptors ->
            if (state.transaction.id == action.transactionId) MiuraReader.State.TransactionDeclined(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                null,
                action.reason
            ) else throwIfConnected(state, action)
        is MiuraReader.State.TransactionSoftwareInfo ->
            if (state.transaction.id == action.transactionId) MiuraReader.State.TransactionDeclined(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                null,
                action.reason
            ) else throwIfConnected(state, action)
        else -> throwIfConnected(state, action)
    }

    /**
     * Authorizer actions with a mismatched id or from another state return the state unchanged
     * instead of going to throwIfConnected. results starts empty for the batch.
     */
    private fun reduce(state: ReaderState, action: Action.TransactionAuthorizerBatch): ReaderState = when (state) {
        is MiuraReader.State.CheckingOnlinePin ->
            if (state.transaction.id == action.id) MiuraReader.State.TransactionAuthBatch(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                action.transactionConfig,
                action.commands,
                emptyList()
            ) else state
        else -> state
    }

    private fun reduce(state: ReaderState, action: Action.TransactionAuthorizerRunCommand): ReaderState = when (state) {
        is MiuraReader.State.TransactionAuthBatch ->
            if (state.transaction.id == action.id) {
                // Side effect inside the reducer: the command is sent before the waiting state is
                // built. Running this reduce twice sends the command twice, and an exception from
                // transport leaves the state unchanged.
                transport.command(MiuraTransport.Command.Send(action.command.toRequestContainer()))
                // commands and results are carried over untouched. This transition adds nothing to
                // results, so results only grow outside it.
                MiuraReader.State.TransactionAuthBatchWaiting(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.transactionConfig,
                    state.commands,
                    state.results
                )
            } else throwIfConnected(state, action)
        // Commands arriving while disconnecting are ignored
        is MiuraReader.State.Disconnecting -> state
        else -> throwIfConnected(state, action)
    }

    /**
     * No transaction id check here. Any pending TransactionWaitingAbort becomes declined with the
     * reason stored when the abort began. A timeout arriving in any other state is ignored.
     */
    private fun reduce(state: ReaderState, action: Action.WaitingAbortTimeout): ReaderState =
        when (state) {
            is MiuraReader.State.TransactionWaitingAbort ->
                MiuraReader.State.TransactionDeclined(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.transactionConfig,
                    state.reason
                )
            else -> state
        }

    /**
     * Matches any TransactionAuthorizerState, so a failure is accepted from every authorizer step,
     * not only one concrete state.
     */
    private fun reduce(state: ReaderState, action: Action.TransactionAuthorizerFailed): ReaderState = when (state) {
        is TransactionAuthorizerState -> if (state.transaction.id == action.id) MiuraReader.State.TransactionAbortingDeclined(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            state.transactionConfig,
            action.reason
        ) else state
        else -> state
    }

    /**
     * Accepted only from TransactionAuthBatch, not TransactionAuthBatchWaiting. The accumulated
     * results become the input to validation.
     */
    private fun reduce(state: ReaderState, action: Action.TransactionAuthorizerBatchDone): ReaderState = when (state) {
        is MiuraReader.State.TransactionAuthBatch -> if (state.transaction.id == action.id) MiuraReader.State.TransactionValidating(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            state.transactionConfig,
            state.results
        ) else state
        else -> state
    }

    /**
     * Online PIN checking starts only from TransactionAuthRequired.
     */
    private fun reduce(state: ReaderState, action: Action.CheckOnlinePin): ReaderState = when (state) {
        is MiuraReader.State.TransactionAuthRequired ->
            if (state.transaction.id == action.id) MiuraReader.State.CheckingOnlinePin(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                action.transactionConfig,
                action.commands
            ) else throwIfConnected(state, action)
        else -> throwIfConnected(state, action)
    }

    /**
     * digits starts at 0 for the first PIN command and is carried over from OnlinePinResponse on
     * later ones. The request is built through the command's builder before being wrapped.
     */
    private fun reduce(state: ReaderState, action: Action.RunOnlinePinCommand): ReaderState = when (state) {
        is MiuraReader.State.CheckingOnlinePin ->
            if (state.transaction.id == action.id) MiuraReader.State.WaitingOnlinePinCommand(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                0,
                state.commands,
                action.responses,
                action.command.builder().toRequestContainer()
            ) else throwIfConnected(state, action)
        is MiuraReader.State.OnlinePinResponse ->
            if (state.transaction.id == action.id) MiuraReader.State.WaitingOnlinePinCommand(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                state.digits,
                state.commands,
                action.responses,
                action.command.builder().toRequestContainer()
            ) else throwIfConnected(state, action)
        else -> throwIfConnected(state, action)
    }

    /**
     * Validation uses the responses from the action, not anything stored in OnlinePinResponse.
     */
    private fun reduce(state: ReaderState, action: Action.OnlinePinDone): ReaderState = when (state) {
        is MiuraReader.State.OnlinePinResponse ->
            if (state.transaction.id == action.id) MiuraReader.State.TransactionValidating(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                action.responses
            ) else throwIfConnected(state, action)
        else -> throwIfConnected(state, action)
    }

    private fun reduce(state: ReaderState, action: Action.SetValidationFailed): ReaderState = when (state) {
        is MiuraReader.State.TransactionValidating -> if (state.transaction.id == action.id) MiuraReader.State.TransactionAbortingDeclined(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            state.transactionConfig,
            action.reason
        ) else state
        else -> state
    }

    /**
     * From TransactionSoftwareInfo this goes straight to TransactionValidated, with no authorizer
     * batch or validation step in between.
     */
    private fun reduce(state: ReaderState, action: Action.SkipOnlineAuth): ReaderState = when (state) {
        is MiuraReader.State.TransactionSoftwareInfo -> if (state.transaction.id == action.id) MiuraReader.State.TransactionValidated(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            action.transactionConfig,
            action.payload
        ) else state
        else -> state
    }

    private fun reduce(state: ReaderState, action: Action.SetTransactionValidated): ReaderState = when (state) {
            is MiuraReader.State.TransactionValidating -> if (state.transaction.id == action.id) MiuraReader.State.TransactionValidated(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                action.payload
            ) else state
            else -> state
        }

    /**
     * Only the id must match. The returned HasFinalAmount takes the action's transaction, so
     * fields other than the id may differ from the one being validated.
     */
    private fun reduce(state: ReaderState, action: Action.TransactionValidationRestart): ReaderState = when (state) {
        is MiuraReader.State.TransactionValidating ->
            if (state.transaction.id == action.transaction.id) MiuraReader.State.HasFinalAmount(
                state.info,
                state.stats,
                state.configuration,
                action.transaction,
                null
            ) else state
        else -> state
    }

    private fun reduce(state: ReaderState, action: Action.TransactionRequireSignature): ReaderState = when (state) {
        is MiuraReader.State.TransactionValidated -> if (state.transaction.id == action.id) MiuraReader.State.SignatureCollecting(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            state.transactionConfig,
            action.merchantInfo,
            action.payload,
            action.message
        ) else throwIfConnected(state, action)
        else -> throwIfConnected(state, action)
    }

    private fun reduce(state: ReaderState, action: Action.TransactionSignatureCollected): ReaderState = when (state) {
        is MiuraReader.State.SignatureCollecting -> if (state.transaction.id == action.id) MiuraReader.State.SignatureCollected(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            state.transactionConfig,
            state.merchantInfo,
            state.payload,
            action.signature
        ) else state
        else -> state
    }

    private fun reduce(state: ReaderState, action: Action.TransactionSignatureUploaded): ReaderState = when (state) {
        is MiuraReader.State.SignatureCollected -> if (state.transaction.id == action.id) MiuraReader.State.SignatureUploaded(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            state.transactionConfig,
            state.merchantInfo,
            state.payload,
            action.cardPaymentUUID
        ) else state
        else -> state
    }

    /**
     * Matches any TransactionSignatureCollectorState, so a failure at collecting or uploading ends
     * in the same declined state.
     */
    private fun reduce(state: ReaderState, action: Action.TransactionSignatureFailed): ReaderState = when (state) {
        is TransactionSignatureCollectorState -> if (state.transaction.id == action.id) MiuraReader.State.TransactionDeclined(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            state.transactionConfig,
            action.reason
        ) else state
        else -> state
    }

    /**
     * Card status is requested only for an approved transaction with a matching id.
     */
    private fun reduce(state: ReaderState, action: Action.GetCardStatus): ReaderState = when (state) {
        is TransactionReaderStates.Approved ->
            if (state.transaction.id == action.transactionId) MiuraReader.State.WaitingCardStatus(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                state.payload
            ) else state
        else -> state
    }

    // Only shows the message on the reader; the state itself does not change
    private fun reduce(state: ReaderState, action: Action.ShowRemoveCardMessage): ReaderState = when(state) {
        is RemoveCardState.CardStatus -> {
            // With a mismatched id nothing is sent, and the state is still returned as is.
            if (state.transaction.id == action.transactionId) {
                transport.command(
                    MiuraTransport.Command.Send(
                        MiuraReader.Command.DisplayText(action.message).toMiuraContainer()
                    )
                )
            }
            state
        }
        else -> state
    }

    /**
     * Card removal is accepted both after a card status check and directly from Approved.
     */
    private fun reduce(state: ReaderState, action: Action.RemoveCard): ReaderState = when (state) {
        is MiuraReader.State.CardPresentStatus -> if (state.transaction.id == action.transactionId) MiuraReader.State.CardIsRemoved(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            state.transactionConfig,
            state.payload
        ) else state
        is TransactionReaderStates.Approved ->
            if (state.transaction.id == action.transactionId) MiuraReader.State.CardIsRemoved(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                state.payload
            ) else state
        else -> state
    }

    /**
     * Both the thank-you and payment-canceled paths end in TransactionCompleted. Any other state
     * goes to throwIfConnected.
     */
    private fun reduce(state: ReaderState, action: Action.CompleteTransaction): ReaderState = when (state) {
        is MiuraReader.State.ThankYouMessageShown -> if (state.transaction.id == action.transactionId) MiuraReader.State.TransactionCompleted(
            state.info,
            state.stats,
            state.configuration,
            state.transaction
        ) else state
        is MiuraReader.State.PaymentCanceledMessageShown -> if (state.transaction.id == action.transactionId) MiuraReader.State.TransactionCompleted(
            state.info,
            state.stats,
            state.configuration,
            state.transaction
        ) else state
        else -> throwIfConnected(state, action)
    }

    /**
     * No transaction id check. The transaction and stats are dropped: the next state keeps only
     * info and configuration.
     */
    private fun reduce(state: ReaderState, action: Action.StopTransaction): ReaderState = when (state) {
        is MiuraReader.State.TransactionCompleted -> MiuraReader.State.FetchingBatteryInfo(
            state.info,
            state.configuration
        )
        else -> throwIfConnected(state, action)
    }

}
