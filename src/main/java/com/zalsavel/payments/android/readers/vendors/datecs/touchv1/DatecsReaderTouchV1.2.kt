package com.zalsavel.payments.android.readers.vendors.datecs.touchv1

import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.payment.vendors.datecs.DatecsDescriptorsFetcherCommands
import com.zalsavel.payments.android.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.zalsavel.payments.android.readers.configuration.ReaderConfigurator
import com.zalsavel.payments.android.readers.core.CardPresenceState
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.core.update.UpdateReaderStates
import com.zalsavel.payments.android.readers.manager.ManagerReaderCommand
import com.zalsavel.payments.android.readers.vendors.datecs.DatecsReader
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CroneCommand
import com.zalsavel.payments.android.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher

class DatecsReaderTouchV1(
    private val loop: EventsLoop,
    private val state: MutableState<ReaderState>,
    private val logger: Log
) : DatecsReader {

    /**
     * Thrown as AssertionError, with the offending action and state in the message.
     */
    private class ActionNotSupportedError(state: ReaderState, action: Action) :
            AssertionError("Action $action is not supported in state $state")

    /**
     * Carries the unexpected command and the state it arrived in.
     */
    private class UnexpectedCommandError(state: ReaderState, command: CroneCommand) :
            AssertionError("Command $command is not expected in state $state")

    /**
     * Every transition goes through state.update and is logged with the old state, new state and
     * action. The Boolean comes from update.
     */
    private fun action(action: Action): Boolean = state.update {
        reduce(it, action).also { newState ->
            logger.d("State: $it -> $newState. Action: $action")
        }
    }

    /**
     * Queues the action on loop instead of reducing on the caller's stack.
     */
    private fun post(action: Action) {
        loop.post { this.action(action) }
    }

    /**
     * This when has no else branch, so each new Action subtype needs a branch here before it
     * compiles.
     */
    internal fun reduce(state: ReaderState, action: Action): ReaderState {
        return when (action) {
            is Action.Response -> reduce(state, action)
            is Action.Request -> reduce(state, action)
            is Action.Connect -> reduce(state, action)
            is Action.TransportReady -> reduce(state, action)
            is Action.CommandTimeout -> reduce(state, action)
            is Action.CommandNotSent -> reduce(state, action)
            is Action.TransportDisconnected -> reduce(state, action)
            is Action.InvalidTransport -> reduce(state, action)
            is Action.Disconnect -> reduce(state, action)
            is Action.ConfigurationStart -> reduce(state, action)
            is Action.ConfigurationBatch -> reduce(state, action)
            is Action.ConfigurationBatchResult -> reduce(state, action)
            is Action.FinishConfigurationCommand -> reduce(state, action)
            is Action.ConfigurationFailed -> reduce(state, action)
            is Action.ConfigurationDone -> reduce(state, action)
            is Action.SetNotConfiguredState -> reduce(state, action)
            is Action.UpdateDescriptorsBatch -> reduce(state, action)
            is Action.UpdateDescriptorsDone -> reduce(state, action)
            is Action.UpdateDescriptorsFailed -> reduce(state, action)
            is Action.StartTransaction -> reduce(state, action)
            is Action.TransactionApproved -> reduce(state, action)
            is Action.DescriptorFetcherBatch -> reduce(state, action)
            is Action.DescriptorFetcherFailed -> reduce(state, action)
            is Action.SetHasDescriptors -> reduce(state, action)
            is Action.RequestGratuity -> reduce(state, action)
            is Action.FailGratuity -> reduce(state, action)
            is Action.SetGratuityValue -> reduce(state, action)
            is Action.ShowGratuityErrorMessage -> reduce(state, action)
            is Action.FailInstallment -> reduce(state, action)
            is Action.WaitForInstallment -> reduce(state, action)
            is Action.SelectInstallment -> reduce(state, action)
            is Action.SetFinalAmount -> reduce(state, action)
            is Action.InitTransaction -> reduce(state, action)
            is Action.SelectExtApp -> reduce(state, action)
            is Action.RequestAuth -> reduce(state, action)
            is Action.RequestValidation -> reduce(state, action)
            is Action.InitTransactionFailed -> reduce(state, action)
            is Action.TransactionAuthorizerFailed -> reduce(state, action)
            is Action.TransactionAuthorizerBatch -> reduce(state, action)
            is Action.TransactionAuthorizerBatchDone -> reduce(state, action)
            is Action.TransactionAuthorizerRunCommand -> reduce(state, action)
            is Action.GetCardStatus -> reduce(state, action)
            is Action.ShowRemoveCardMessage -> reduce(state, action)
            is Action.SetTransactionValidated -> reduce(state, action)
            is Action.TransactionValidationRestart -> reduce(state, action)
            is Action.SetValidationFailed -> reduce(state, action)
            is Action.TransactionRequireSignature -> reduce(state, action)
            is Action.TransactionSignatureCollected -> reduce(state, action)
            is Action.TransactionSignatureUploaded -> reduce(state, action)
            is Action.TransactionSignatureFailed -> reduce(state, action)
            is Action.RemoveCard -> reduce(state, action)
            is Action.ShowApprovedMessage -> reduce(state, action)
            is Action.SetApprovedMessageShown -> reduce(state, action)
            is Action.ShowPaymentCanceledMessage -> reduce(state, action)
            is Action.ShowThankYouMessage -> reduce(state, action)
            is Action.CompleteTransaction -> reduce(state, action)
            is Action.CancelTransaction -> reduce(state, action)
            is Action.SetReady -> reduce(state, action)
            is Action.SetWaitingForAmount -> reduce(state, action)
            is Action.StopTransaction -> reduce(state, action)
            is Action.SetUpdating -> reduce(state, action)
            is Action.UpdateSetInProgress -> reduce(state, action)
            is Action.UpdateRunCommand -> reduce(state, action)
            is Action.UpdateSetFailed -> reduce(state, action)
            is Action.UpdateSetBatch -> reduce(state, action)
            is Action.UpdateSetRebooting -> reduce(state, action)
            is Action.UpdateRestart -> reduce(state, action)
            is Action.UpdateReconnect -> reduce(state, action)
            is Action.UpdateRebootTimeout -> reduce(state, action)
            is Action.UpdateTransaction -> reduce(state, action)
        }
    }

    /**
     * Responses in batch, fetcher, auth and barcode-scanner states go to their own handlers before
     * the validity check. Those handlers therefore also receive invalid responses, so these checks
     * must stay ahead of it.
     */
    private fun reduce(state: ReaderState, response: Action.Response): ReaderState {
        if (state is DatecsReader.State.ConfigurationBatch) {
            return onConfigurationResponse(state, response.request, response.response)
        }
        if (state is DatecsReader.State.FetchUpdateDescriptorsBatch) {
            return onFetchUpdateDescriptorsResponse(state, response.request, response.response)
        }
        if (state is DatecsDescriptorsFetcherStates) {
            return onFetchDescriptorsResponse(state, response.request, response.response)
        }

        if (state is DatecsReader.State.TransactionAuthBatch) {
            return onOnlineAuthResponse(state, response.request, response.response)
        }
        if (state is DatecsReader.State.TransactionAuthBatchStandby) {
            return onOnlineAuthResponse(state, response.request, response.response)
        }
        if (state is DatecsReader.State.TransactionAuthBatchWaiting) {
            return onOnlineAuthResponse(state, response.request, response.response)
        }
        if (state is DatecsReader.State.UpdateBatching) {
            return onUpdateBatchResponse(state, response.request, response.response)
        }
        if (state is DatecsReader.State.EnableBarcodeScanner) {
            return onInitBarcodeScanner(state, response.request, response.response)
        }

        // Outside those states, one invalid response ends the session by moving to Disconnecting
        // rather than being ignored.
        if (!response.response.isValid) {
            logger.d("Not valid command received: ${response.response}")
            return DatecsReader.State.Disconnecting
        }

        // Dispatch on the raw command code of the reader's response
        return when (response.response.command) {
            257 -> onDeviceInfo(state, response.response)
            258 -> onCardStatus(state, response.response)
            1025 -> onInitTransaction(state, response.response)
            1027 -> onTransactionCanceled(state, response.response)
            1029 -> onCaptureGratuity(state, response.response)
            1031 -> onPaymentAppSelected(state, response.response)
            1153 -> onOnlineAuthRequired(state, response.response)
            1154 -> onTransactionCompleted(state, response.response)
            1155 -> onOnlinePinCompleted(state, response.response)
            1156 -> onSelectPaymentApp(state, response.response)
            1178 -> onPinEntranceStarted(state, response.response)
            1180 -> onPinEntranceCanceled(state, response.response)
            1183 -> onPinDigitEntered(state, response.response)
            1190 -> onPinEntryScreenShown(state, response.response)
            1281 -> onDisplayText(state, response.response)
            // Code 1285 leaves the state unchanged without the unknown-command log line.
            1285 -> state
            // Insert, swipe and contactless read share one handler and differ only in the
            // CardPresenceState passed.
            33171 -> onCardPresented(state, CardPresenceState.CardInserted)
            33172 -> onCardRemoved(state, response.response)
            33173 -> onCardPresented(state, CardPresenceState.CardSwiped)
            33174 -> onCardPresented(state, CardPresenceState.CtlsCardRead)
            33182 -> onDeviceCvmRequired(state, response.response)
            33185 -> onTryOtherCard(state, response.response)
            33186 -> onTryOtherInterface(state, response.response)
            // Both charge codes share one handler, with true for 33431 and false for 33432.
            33431 -> onChargeStateChanged(state, true)
            33432 -> onChargeStateChanged(state, false)
            else -> {
                logger.d("Unknown command: ${response.response}")
                state
            }
        }
    }

    /**
     * Connect only starts from Initial or Disconnected. A repeated Connect while attaching or
     * connected is a no-op.
     */
    private fun reduce(state: ReaderState, connect: Action.Connect): ReaderState = when (state) {
        is ReaderState.Initial -> DatecsReader.State.AttachedToTransport
        is ReaderState.Disconnected -> DatecsReader.State.AttachedToTransport
        else -> state
    }

    /**
     * Both connect and post-update reconnect land in Unknown. That is the only state where GetInfo
     * is sent.
     */
    private fun reduce(state: ReaderState, ready: Action.TransportReady): ReaderState = when (state) {
        is ReaderState.Connecting -> DatecsReader.State.Unknown
        is DatecsReader.State.UpdateReconnecting -> DatecsReader.State.Unknown
        else -> state
    }

    /**
     * A drop while Rebooting is expected during an update. It resumes as UpdateApplying with the
     * same info, stats and configuration. Every other state except AttachedToTransport becomes
     * Disconnected.
     */
    private fun reduce(state: ReaderState, disconnected: Action.TransportDisconnected): ReaderState = when (state) {
        is UpdateReaderStates.Rebooting -> DatecsReader.State.UpdateApplying(
            state.info,
            state.stats,
            state.configuration
        )
        is DatecsReader.State.AttachedToTransport -> DatecsReader.State.Connecting
        else -> DatecsReader.State.Disconnected
    }

    /**
     * Idempotent: disconnecting twice keeps the current Disconnected or Disconnecting state.
     */
    private fun reduce(state: ReaderState, disconnect: Action.Disconnect): ReaderState = when (state) {
        is ReaderState.Disconnected,
        is ReaderState.Disconnecting -> state
        else -> DatecsReader.State.Disconnecting
    }

    /**
     * Never changes state. The command is sent only when the state matches its kind, otherwise it
     * is dropped with a log line. Command types not listed are ignored silently. The send happens
     * from inside reduce.
     */
    private fun reduce(state: ReaderState, request: Action.Request): ReaderState {
        when (val command = request.command) {
            is ManagerReaderCommand.GetInfo -> when (state) {
                is ReaderState.Unknown -> doSend(request.command)
                else -> logger.d("Command: ${request.command} was dropped. Condition is not met.")
            }
            is ReaderConfigurator.Command.BatchCommand -> when (state) {
                is DatecsReader.State.ConfigurationBatch -> doSend(request.command)
                else -> logger.d("Command: ${request.command} was dropped. Condition is not met.")
            }
            is DatecsUpdateDescriptorsFetcher.Command.RunCommand -> when (state) {
                is DatecsReader.State.FetchUpdateDescriptorsBatch -> doSend(request.command)
                else -> logger.d("Command: ${request.command} was dropped. Condition is not met.")
            }
            is DatecsDescriptorsFetcherCommands.RunCommand -> when (state) {
                is DatecsReader.State.FetchDescriptorsBatch -> doSend(request.command)
                else -> logger.d("Command: ${request.command} was dropped. Condition is not met.")
            }
            else -> {}
        }
        return state
    }

    /**
     * Timeouts are ignored while Rebooting so the update flow is not torn down. Elsewhere any
     * timeout moves to Disconnecting.
     */
    private fun reduce(state: ReaderState, timeout: Action.CommandTimeout): ReaderState = when (state) {
        is ReaderState.Disconnected -> state
        is UpdateReaderStates.Rebooting -> state
        else -> DatecsReader.State.Disconnecting
    }

    /**
     * Same rule as timeouts: a failed send is ignored in Disconnected and Rebooting, and
     * disconnects otherwise.
     */
    private fun reduce(state: ReaderState, sent: Action.CommandNotSent): ReaderState = when (state) {
        is ReaderState.Disconnected -> state
        is UpdateReaderStates.Rebooting -> state
        else -> DatecsReader.State.Disconnecting
    }

    /**
     * Configuration first passes through EnableBarcodeScanner, not straight into a batch. Start is
     * honoured only from NotConfigured.
     */
    private fun reduce(state: ReaderState, start: Action.ConfigurationStart): ReaderState = when (state) {
        is DatecsReader.State.NotConfigured -> DatecsReader.State.EnableBarcodeScanner(state.info, start.message, start.context)
        else -> state
    }

    /**
     * A batch may follow either the start or a previous result, which allows several batches in a
     * row. Each batch begins with an empty response list.
     */
    private fun reduce(state: ReaderState, batch: Action.ConfigurationBatch): ReaderState = when (state) {
        is DatecsReader.State.ConfigurationStarted -> DatecsReader.State.ConfigurationBatch(
            state.info,
            state.configurationContext,
            batch.commands,
            emptyList(),
            batch.context
        )
        is DatecsReader.State.ConfigurationResult -> DatecsReader.State.ConfigurationBatch(
            state.info,
            state.configurationContext,
            batch.commands,
            emptyList(),
            batch.context
        )
        else -> state
    }

    /**
     * A result outside ConfigurationBatch is passed to throwIfConnected instead of being applied.
     */
    private fun reduce(state: ReaderState, result: Action.ConfigurationBatchResult): ReaderState = when (state) {
        is DatecsReader.State.ConfigurationBatch -> DatecsReader.State.ConfigurationResult(
            state.info,
            state.configurationContext,
            result.result,
            result.context
        )
        else -> throwIfConnected(state, result)
    }

}
