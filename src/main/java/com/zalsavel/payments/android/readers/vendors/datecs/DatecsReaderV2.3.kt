package com.zalsavel.payments.android.readers.vendors.datecs

import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.payment.TransactionReaderStates
import com.zalsavel.payments.android.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.zalsavel.payments.android.readers.core.CardPresenceState
import com.zalsavel.payments.android.readers.core.CardReaderStats
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.core.update.UpdateReaderStates
import com.zalsavel.payments.android.readers.create
import com.zalsavel.payments.android.readers.vendors.datecs.crone.toCroneCommand

class DatecsReaderV2(
    private val transport: ReaderV2Transport,
    private val logger: Log,
    private val sequence: SequenceNumberImpl
) : DatecsReader {

    /**
     * Batch states take every response before its command code is read. A batch handler therefore
     * receives the response even when it fails isValid. Only outside those states does an invalid
     * response force Disconnecting.
     */
    private fun reduce(state: ReaderState, response: Action.Response): ReaderState = when {
        state is DatecsReader.State.ConfigurationBatch -> onConfigurationResponse(state, response.request, response.response)
        state is DatecsReader.State.FetchUpdateDescriptorsBatch -> onFetchUpdateDescriptorsResponse(state, response.request, response.response)
        state is DatecsDescriptorsFetcherStates -> onFetchDescriptorsResponse(state, response.request, response.response)
        state is DatecsReader.State.TransactionAuthBatch -> onOnlineAuthResponse(state, response.request, response.response)
        state is DatecsReader.State.TransactionAuthBatchStandby -> onOnlineAuthResponse(state, response.request, response.response)
        state is DatecsReader.State.TransactionAuthBatchWaiting -> onOnlineAuthResponse(state, response.request, response.response)
        state is DatecsReader.State.UpdateBatching -> onUpdateBatchResponse(state, response.request, response.response)
        !response.response.isValid() -> {
            logger.d("Not valid command received: ${response.response}")
            DatecsReader.State.Disconnecting
        }

        else -> when (response.response.command) {
            257 -> onDeviceInfo(state, response.response)
            258 -> onCardStatus(state, response.response)
            1025 -> onInitTransaction(state, response.response)
            1027 -> onTransactionCanceled(state, response.response)
            1029 -> onCaptureGratuity(state, response.response)
            1153 -> onOnlineAuthRequired(state, response.response)
            1154 -> onTransactionCompleted(state, response.response)
            1155 -> onOnlinePinCompleted(state, response.response)
            1178 -> onPinEntranceStarted(state, response.response)
            1180 -> onPinEntranceCanceled(state, response.response)
            1183 -> onPinDigitEntered(state, response.response)
            1281 -> onDisplayText(state, response.response)
            2049 -> onStartPairing(state, response.response)
            2050 -> onConfirmShared(state, response.response)
            2051 -> onNonceShared(state, response.response)
            2052 -> onDisplayCheckValue(state, response.response)
            2053 -> onFinalizeBonding(state, response.response)
            32932 -> onCompletePairing(state, response.response)
            // The three presentation codes share one handler and differ only in the
            // CardPresenceState passed. The response payload is not used.
            33171 -> onCardPresented(state, CardPresenceState.CardInserted)
            33172 -> onCardRemoved(state, response.response)
            33173 -> onCardPresented(state, CardPresenceState.CardSwiped)
            33174 -> onCardPresented(state, CardPresenceState.CtlsCardRead)
            33182 -> onDeviceCvmRequired(state, response.response)
            33185 -> onTryOtherCard(state, response.response)
            33186 -> onTryOtherInterface(state, response.response)
            // Both charge codes pass only a flag, with no payload.
            33431 -> onChargeStateChanged(state, true)
            33432 -> onChargeStateChanged(state, false)
            else -> {
                // An unknown command is logged and the state is kept, unlike an invalid response,
                // which disconnects.
                logger.e("Unknown command received: ${response.response}")
                state
            }
        }
    }

    /**
     * PairingFinished sends the Encrypt command to the transport from inside the reducer and then
     * drops to Unknown. Unauthorized instead moves to VerifyKey with the key. Every other state
     * ignores the key.
     */
    private fun reduce(state: ReaderState, encryption: Action.SetEncryption): ReaderState = when (state) {
        is DatecsReader.State.Unauthorized -> DatecsReader.State.VerifyKey(encryption.encryption)
        is DatecsReader.State.PairingFinished -> {
            transport.command(ReaderV2Transport.Command.Encrypt(encryption.encryption))
            DatecsReader.State.Unknown
        }
        else -> state
    }

    private fun reduce(state: ReaderState, invalid: Action.SetKeyIsInvalid): ReaderState = when (state) {
        is DatecsReader.State.Unauthorized -> DatecsReader.State.Invalid
        else -> throwIfConnected(state, invalid)
    }

    /**
     * Disconnected and Rebooting keep their state, so a timeout cannot restart a disconnect. Every
     * other state, idle ones included, goes to Disconnecting.
     */
    private fun reduce(state: ReaderState, timeout: Action.CommandTimeout): ReaderState = when (state) {
        is ReaderState.Disconnected,
        is UpdateReaderStates.Rebooting -> state
        else -> DatecsReader.State.Disconnecting
    }

    /**
     * A command that could not be sent is handled exactly like a timeout.
     */
    private fun reduce(state: ReaderState, sent: Action.CommandNotSent): ReaderState = when (state) {
        is ReaderState.Disconnected,
        is UpdateReaderStates.Rebooting -> state
        else -> DatecsReader.State.Disconnecting
    }

    /**
     * ConfigurationStart outside NotConfigured is ignored, so a duplicate start cannot restart a
     * configuration already under way.
     */
    private fun reduce(state: ReaderState, start: Action.ConfigurationStart): ReaderState = when {
        state is DatecsReader.State.NotConfigured -> DatecsReader.State.ConfigurationStarting(state.info, start.message, start.context)
        else -> state
    }

    /**
     * ConfigurationResult may take another batch, so configuration can loop Batch, Result, Batch
     * until FinishConfigurationCommand or ConfigurationDone. Each batch starts with an empty
     * response list.
     */
    private fun reduce(state: ReaderState, batch: Action.ConfigurationBatch): ReaderState = when {
        state is DatecsReader.State.ConfigurationStarted -> DatecsReader.State.ConfigurationBatch(state.info, state.configurationContext, batch.commands, emptyList(), batch.context)
        state is DatecsReader.State.ConfigurationResult -> DatecsReader.State.ConfigurationBatch(state.info, state.configurationContext, batch.commands, emptyList(), batch.context)
        else -> state
    }

    private fun reduce(state: ReaderState, failed: Action.ConfigurationFailed): ReaderState = when {
        state is DatecsReader.State.ConfigurationStarted -> DatecsReader.State.ConfigurationFailing(state.info, failed.error, failed.message)
        state is DatecsReader.State.ConfigurationBatch -> DatecsReader.State.ConfigurationFailing(state.info, failed.error, failed.message)
        state is DatecsReader.State.ConfigurationCommunicationFinished -> DatecsReader.State.ConfigurationFailing(state.info, failed.error, failed.message)
        state is DatecsReader.State.ConfigurationResult -> DatecsReader.State.ConfigurationFailing(state.info, failed.error, failed.message)
        else -> state
    }

    private fun reduce(state: ReaderState, command: Action.FinishConfigurationCommand): ReaderState {
        return when {
            state is DatecsReader.State.ConfigurationResult -> DatecsReader.State.ConfigurationCommunicationFinished(
                state.info,
                command.namedCommands,
                command.softwareUpdate,
                command.pinByPassSupport
            )
            else -> state
        }
    }

    /**
     * ConfigurationStarted may go straight to FetchUpdateDescriptors when no batch was run.
     */
    private fun reduce(state: ReaderState, done: Action.ConfigurationDone): ReaderState = when {
        state is DatecsReader.State.ConfigurationCommunicationFinished -> DatecsReader.State.FetchUpdateDescriptors(state.info, done.configuration)
        state is DatecsReader.State.ConfigurationStarted -> DatecsReader.State.FetchUpdateDescriptors(state.info, done.configuration)
        else -> throwIfConnected(state, done)
    }

    private fun reduce(state: ReaderState, result: Action.ConfigurationBatchResult): ReaderState = when {
        state is DatecsReader.State.ConfigurationBatch -> DatecsReader.State.ConfigurationResult(state.info, state.configurationContext, result.result, result.context)
        else -> throwIfConnected(state, result)
    }

    /**
     * Going back to NotConfigured lets a new ConfigurationStart be accepted after a failure.
     */
    private fun reduce(state: ReaderState, state1: Action.SetNotConfiguredState): ReaderState = when {
        state is DatecsReader.State.ConfigurationFailed -> DatecsReader.State.NotConfigured(state.info)
        else -> throwIfConnected(state, state1)
    }

    private fun reduce(state: ReaderState, batch: Action.UpdateDescriptorsBatch): ReaderState = when {
        state is DatecsReader.State.FetchUpdateDescriptors -> DatecsReader.State.FetchUpdateDescriptorsBatch(state.info, state.configuration, batch.commands, emptyList(), batch.context)
        else -> throwIfConnected(state, batch)
    }

    /**
     * Done is accepted with or without a preceding batch. Stats are built from the reported status
     * alone.
     */
    private fun reduce(state: ReaderState, done: Action.UpdateDescriptorsDone): ReaderState = when {
        state is DatecsReader.State.FetchUpdateDescriptors -> DatecsReader.State.FetchingBatteryStats(state.info, state.configuration, CardReaderStats.create(status = done.status))
        state is DatecsReader.State.FetchUpdateDescriptorsBatch -> DatecsReader.State.FetchingBatteryStats(state.info, state.configuration, CardReaderStats.create(status = done.status))
        else -> throwIfConnected(state, done)
    }

    /**
     * A failed descriptor fetch reuses the configuration failure path, so it ends in
     * ConfigurationFailing like a failed configuration.
     */
    private fun reduce(state: ReaderState, failed: Action.UpdateDescriptorsFailed): ReaderState = when {
        state is DatecsReader.State.FetchUpdateDescriptors -> DatecsReader.State.ConfigurationFailing(state.info, failed.error, failed.message)
        state is DatecsReader.State.FetchUpdateDescriptorsBatch -> DatecsReader.State.ConfigurationFailing(state.info, failed.error, failed.message)
        else -> throwIfConnected(state, failed)
    }

    // region Transaction

    private fun reduce(state: ReaderState, transaction: Action.StartTransaction): ReaderState = when {
        state is DatecsReader.State.Ready -> DatecsReader.State.TransactionStarted(
            state.info,
            state.stats,
            state.configuration,
            transaction.transaction
        )
        state is DatecsReader.State.WaitingForAmount -> DatecsReader.State.TransactionStarted(
            state.info,
            state.stats,
            state.configuration,
            transaction.transaction
        )
        state is DatecsReader.State.UpdateStarted -> DatecsReader.State.TransactionStarted(
            state.info,
            state.stats,
            state.configuration,
            transaction.transaction
        )
        state is DatecsReader.State.UpdateFailed -> DatecsReader.State.TransactionStarted(
            state.info,
            state.stats,
            state.configuration,
            transaction.transaction
        )
        state is DatecsReader.State.UpdateBatch -> DatecsReader.State.TransactionStarted(
            state.info,
            state.stats,
            state.configuration,
            transaction.transaction
        )
        // A transaction that arrives during UpdateBatching does not abandon the batch. The state
        // stays UpdateBatching with its in-flight command and only records the transaction. The
        // other update states switch to TransactionStarted straight away.
        state is DatecsReader.State.UpdateBatching -> DatecsReader.State.UpdateBatching(
            state.info,
            state.stats,
            state.configuration,
            state.command,
            transaction.transaction
        )
        else -> throwIfConnected(state, transaction)
    }

    private fun reduce(
        state: ReaderState,
        batch: Action.DescriptorFetcherBatch
    ): ReaderState = when {
        state is DatecsReader.State.HasFinalAmount -> DatecsReader.State.FetchDescriptorsBatch(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            batch.commands,
            emptyList()
        )
        else -> throwIfConnected(state, action = batch)
    }

    private fun reduce(
        state: ReaderState,
        failed: Action.DescriptorFetcherFailed
    ): ReaderState = when {
        state is DatecsReader.State.HasFinalAmount -> DatecsReader.State.TransactionDeclined(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            null,
            failed.reason
        )
        else -> throwIfConnected(state, action = failed)
    }

    private fun reduce(
        state: ReaderState,
        descriptors: Action.SetHasDescriptors
    ): ReaderState = when {
        // If the fetch was canceled, the delivered descriptors are dropped and the transaction is
        // declined with the reason held in the canceled state.
        state is DatecsReader.State.FetchDescriptorsCanceled -> DatecsReader.State.TransactionDeclined(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            null,
            state.reason
        )
        state is DatecsReader.State.FetchDescriptorsBatch -> DatecsReader.State.HasDescriptors(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            descriptors.descriptors
        )
        else -> throwIfConnected(state, action = descriptors)
    }

    private fun reduce(state: ReaderState, gratuity: Action.RequestGratuity): ReaderState = when {
        // A gratuity request for another transaction id, or one outside a transaction state,
        // leaves the state unchanged instead of reaching throwIfConnected.
        state is TransactionReaderStates && state.transaction.id == gratuity.transaction.id -> when {
            // Each prompt draws a fresh sequence value. A retry from GratuityErrorMessageShown
            // therefore builds its command with a new sequence number instead of reusing the
            // earlier one.
            state is DatecsReader.State.TransactionStarted -> DatecsReader.State.WaitingForGratuity(state.info, state.stats, state.configuration, gratuity.transaction, gratuity.requestType, command = gratuity.command.toCroneCommand(sequence.nextValue()))
            state is DatecsReader.State.GratuityErrorMessageShown -> DatecsReader.State.WaitingForGratuity(state.info, state.stats, state.configuration, gratuity.transaction, gratuity.requestType, command = gratuity.command.toCroneCommand(sequence.nextValue()))
            // Ignored in these states.
            state is DatecsReader.State.TransactionDeclined -> state
            state is TransactionReaderStates.Failing -> state
            state is TransactionReaderStates.Completed -> state
            else -> throwIfConnected(state, action = gratuity)
        }
        else -> state
    }

    /**
     * Unlike RequestGratuity, an id mismatch here is not ignored. It falls through to
     * throwIfConnected like any unexpected state.
     */
    private fun reduce(state: ReaderState, gratuity: Action.FailGratuity): ReaderState = when {
        state is DatecsReader.State.TransactionStarted && state.transaction.id == gratuity.id -> DatecsReader.State.TransactionDeclined(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            null,
            gratuity.reason
        )
        state is DatecsReader.State.GratuityProvided && state.transaction.id == gratuity.id -> DatecsReader.State.TransactionDeclined(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            null,
            gratuity.reason
        )
        else -> throwIfConnected(state, action = gratuity)
    }

    private fun reduce(state: ReaderState, value: Action.SetGratuityValue): ReaderState = when {
        // The transaction from the action replaces the one held in state.
        state is DatecsReader.State.TransactionStarted && state.transaction.id == value.transaction.id -> DatecsReader.State.HasGratuityValue(
            state.info,
            state.stats,
            state.configuration,
            value.transaction
        )
        state is DatecsReader.State.GratuityProvided && state.transaction.id == value.transaction.id -> DatecsReader.State.HasGratuityValue(
            state.info,
            state.stats,
            state.configuration,
            value.transaction
        )
        else -> throwIfConnected(state, action = value)
    }

    private fun reduce(state: ReaderState, message: Action.ShowGratuityErrorMessage): ReaderState = when {
        // The request type is carried over from state, since the action supplies only the id,
        // error and message.
        state is DatecsReader.State.GratuityProvided && state.transaction.id == message.id -> DatecsReader.State.ShowingGratuityErrorMessage(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            state.requestType,
            message.error,
            message.message
        )
        else -> throwIfConnected(state, action = message)
    }

    /**
     * An installment failure declines only after a gratuity value is set, and only for the
     * matching transaction id.
     */
    private fun reduce(state: ReaderState, installment: Action.FailInstallment): ReaderState = when {
        state is DatecsReader.State.HasGratuityValue && state.transaction.id == installment.id -> DatecsReader.State.TransactionDeclined(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            null,
            installment.reason
        )
        else -> throwIfConnected(state, action = installment)
    }

    // endregion
}
