package com.zalsavel.payments.android.readers.vendors.datecs

import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.payment.vendors.datecs.DatecsDescriptorsFetcherCommands
import com.zalsavel.payments.android.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.zalsavel.payments.android.readers.configuration.ReaderConfigurator
import com.zalsavel.payments.android.readers.core.CardPresenceState
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.core.update.UpdateReaderStates
import com.zalsavel.payments.android.readers.manager.ManagerReaderCommand
import com.zalsavel.payments.android.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher

class DatecsReaderV1(
    private val loop: EventsLoop,
    private val logger: Log
) : DatecsReader {

    /**
     * The action is queued on the events loop rather than applied inline, so reduction runs on the
     * loop's thread after the caller returns.
     */
    private fun post(newAction: Action) {
        loop.post { action(newAction) }
    }

    /**
     * This when is used as a value, so it must cover every Action subtype. A new subtype needs a
     * branch here, and Kotlin picks each reduce overload by the smart-cast action type.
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
     * Branch order matters here. Responses in the configuration, update-descriptor,
     * descriptor-fetcher, online-auth and update batch states go to their own handlers before any
     * validity check, so an invalid response there does not cause a disconnect.
     */
    private fun reduce(state: ReaderState, response: Action.Response): ReaderState {
        return when {
            // Every response during a configuration batch is routed here, whatever its command
            // code.
            state is DatecsReader.State.ConfigurationBatch -> onConfigurationResponse(
                state,
                response.request,
                response.response
            )
            state is DatecsReader.State.FetchUpdateDescriptorsBatch -> onFetchUpdateDescriptorsResponse(
                state,
                response.request,
                response.response
            )
            state is DatecsDescriptorsFetcherStates -> onFetchDescriptorsResponse(
                state,
                response.request,
                response.response
            )
            // Standby, waiting and active auth batch states all share one response handler.
            state is DatecsReader.State.TransactionAuthBatch -> onOnlineAuthResponse(
                state,
                response.request,
                response.response
            )
            state is DatecsReader.State.TransactionAuthBatchStandby -> onOnlineAuthResponse(
                state,
                response.request,
                response.response
            )
            state is DatecsReader.State.TransactionAuthBatchWaiting -> onOnlineAuthResponse(
                state,
                response.request,
                response.response
            )
            state is DatecsReader.State.UpdateBatching -> onUpdateBatchResponse(
                state,
                response.request,
                response.response
            )
            // Outside the batch states, one invalid response ends the session by moving to
            // Disconnecting.
            !response.response.isValid() -> {
                logger.d("Not valid command received: ${response.response}")
                DatecsReader.State.Disconnecting
            }
            else -> {
                // Codes not listed below are only logged, and the state is returned unchanged.
                var s = state
                // Dispatch on the reader's command / event code
                when (response.response.command) {
                    257 -> s = onDeviceInfo(s, response.response)
                    258 -> s = onCardStatus(s, response.response)
                    1025 -> s = onInitTransaction(s, response.response)
                    1027 -> s = onTransactionCanceled(s, response.response)
                    1281 -> s = onDisplayText(s, response.response)
                    1029 -> s = onCaptureGratuity(s, response.response)
                    33172 -> s = onCardRemoved(s, response.response)
                    33171 -> s = onCardPresented(s, CardPresenceState.CardInserted)
                    33173 -> s = onCardPresented(s, CardPresenceState.CardSwiped)
                    33174 -> s = onCardPresented(s, CardPresenceState.CtlsCardRead)
                    33182 -> s = onDeviceCvmRequired(s, response.response)
                    33185 -> s = onTryOtherCard(s, response.response)
                    33186 -> s = onTryOtherInterface(s, response.response)
                    33431 -> s = onChargeStateChanged(s, true)
                    33432 -> s = onChargeStateChanged(s, false)
                    1153 -> s = onOnlineAuthRequired(s, response.response)
                    1154 -> s = onTransactionCompleted(s, response.response)
                    1178 -> s = onPinEntranceStarted(s, response.response)
                    1183 -> s = onPinDigitEntered(s, response.response)
                    1155 -> s = onOnlinePinCompleted(s, response.response)
                    1180 -> s = onPinEntranceCanceled(s, response.response)
                    else -> logger.d("Unknown command: ${response.response}")
                }
                return s
            }
        }
    }

    /**
     * A connect is honoured only from Initial or Disconnected. Any other state ignores it, so a
     * repeated connect is a no-op.
     */
    private fun reduce(state: ReaderState, connect: Action.Connect): ReaderState {
        return when (state) {
            is ReaderState.Initial, is ReaderState.Disconnected -> {
                DatecsReader.State.AttachedToTransport
            }
            else -> state
        }
    }

    /**
     * Unknown is the only state in which a GetInfo request is actually sent, so this transition is
     * what lets the device info query go out after connecting or reconnecting for an update.
     */
    private fun reduce(state: ReaderState, ready: Action.TransportReady): ReaderState {
        return when {
            state is ReaderState.Connecting || state is DatecsReader.State.UpdateReconnecting -> {
                DatecsReader.State.Unknown
            }
            else -> state
        }
    }

    /**
     * A reader that drops the link while Rebooting moves on to UpdateApplying and keeps its info,
     * stats and configuration. A drop while AttachedToTransport goes to Connecting. Every other
     * state, Disconnecting included, ends in Disconnected.
     */
    private fun reduce(state: ReaderState, disconnected: Action.TransportDisconnected): ReaderState {
        return when {
            state is UpdateReaderStates.Rebooting -> {
                DatecsReader.State.UpdateApplying(state.info, state.stats, state.configuration)
            }
            state is DatecsReader.State.AttachedToTransport -> {
                DatecsReader.State.Connecting
            }
            else -> {
                DatecsReader.State.Disconnected
            }
        }
    }

    /**
     * Disconnecting twice is harmless, because an already Disconnected or Disconnecting state is
     * returned as is.
     */
    private fun reduce(state: ReaderState, disconnect: Action.Disconnect): ReaderState {
        return when (state) {
            is ReaderState.Disconnected, is ReaderState.Disconnecting -> {
                state
            }
            else -> {
                DatecsReader.State.Disconnecting
            }
        }
    }

    /**
     * Each command kind is sent only in the one state that expects it. Otherwise it is dropped
     * with a log line. Sending happens as a side effect inside the reducer, and the state is never
     * changed here.
     */
    private fun reduce(state: ReaderState, request: Action.Request): ReaderState {
        when (request.command) {
            is ManagerReaderCommand.GetInfo -> {
                when (state) {
                    is ReaderState.Unknown -> doSend(request.command)
                    else -> logger.d("Command: ${request.command.javaClass.simpleName} was dropped. Condition is not met.")
                }
            }
            is ReaderConfigurator.Command.BatchCommand -> {
                when (state) {
                    is DatecsReader.State.ConfigurationBatch -> doSend(request.command)
                    else -> logger.d("Command: ${request.command.javaClass.simpleName} was dropped. Condition is not met.")
                }
            }
            is DatecsUpdateDescriptorsFetcher.Command.RunCommand -> {
                when (state) {
                    is DatecsReader.State.FetchUpdateDescriptorsBatch -> doSend(request.command)
                    else -> logger.d("Command: ${request.command.javaClass.simpleName} was dropped. Condition is not met.")
                }
            }
            is DatecsDescriptorsFetcherCommands.RunCommand -> {
                when (state) {
                    is DatecsReader.State.FetchDescriptorsBatch -> doSend(request.command)
                    else -> logger.d("Command: ${request.command.javaClass.simpleName} was dropped. Condition is not met.")
                }
            }
        }
        return state
    }

    /**
     * A timeout tears the session down except when already Disconnected or Rebooting. In those
     * states the state is kept, so silence during a reboot does not abort the update.
     */
    private fun reduce(state: ReaderState, timeout: Action.CommandTimeout): ReaderState {
        return when (state) {
            is ReaderState.Disconnected, is UpdateReaderStates.Rebooting -> state
            else -> DatecsReader.State.Disconnecting
        }
    }

    /**
     * Uses the same rule as a timeout: a command that failed to send forces Disconnecting unless
     * the reader is Disconnected or Rebooting.
     */
    private fun reduce(state: ReaderState, sent: Action.CommandNotSent): ReaderState {
        return when (state) {
            is ReaderState.Disconnected, is UpdateReaderStates.Rebooting -> state
            else -> DatecsReader.State.Disconnecting
        }
    }

    /**
     * Configuration can begin only from NotConfigured. A start in any other state is ignored and
     * its message and context are lost.
     */
    private fun reduce(state: ReaderState, start: Action.ConfigurationStart): ReaderState {
        return when (state) {
            is DatecsReader.State.NotConfigured -> {
                DatecsReader.State.ConfigurationStarting(state.info, start.message, start.context)
            }
            else -> state
        }
    }

    /**
     * A batch may follow the start or the result of a previous batch. Each new batch replaces the
     * command list and starts with an empty result list.
     */
    private fun reduce(state: ReaderState, batch: Action.ConfigurationBatch): ReaderState {
        return when (state) {
            is DatecsReader.State.ConfigurationStarted -> {
                DatecsReader.State.ConfigurationBatch(
                    state.info,
                    state.configurationContext,
                    batch.commands,
                    listOf(),
                    batch.context
                )
            }
            is DatecsReader.State.ConfigurationResult -> {
                DatecsReader.State.ConfigurationBatch(
                    state.info,
                    state.configurationContext,
                    batch.commands,
                    listOf(),
                    batch.context
                )
            }
            else -> state
        }
    }

    /**
     * The result carries its own context forward, so the next batch or finish step sees the latest
     * configuration context.
     */
    private fun reduce(state: ReaderState, result: Action.ConfigurationBatchResult): ReaderState {
        return when (state) {
            is DatecsReader.State.ConfigurationBatch -> DatecsReader.State.ConfigurationResult(
                state.info,
                state.configurationContext,
                result.result,
                result.context
            )
            else -> throwIfConnected(state, result)
        }
    }

    /**
     * Finishing is accepted only after a batch result. The named commands, software update flag
     * and PIN bypass support chosen here are carried into ConfigurationCommunicationFinished.
     */
    private fun reduce(state: ReaderState, command: Action.FinishConfigurationCommand): ReaderState {
        return when (state) {
            is DatecsReader.State.ConfigurationResult -> {
                DatecsReader.State.ConfigurationCommunicationFinished(
                    state.info,
                    command.namedCommands,
                    command.softwareUpdate,
                    command.pinByPassSupport
                )
            }
            else -> state
        }
    }

    /**
     * A failure is honoured from any of the four configuration states. Once the reader has left
     * configuration, a late failure has no effect.
     */
    private fun reduce(state: ReaderState, failed: Action.ConfigurationFailed): ReaderState {
        return when (state) {
            is DatecsReader.State.ConfigurationStarted -> {
                DatecsReader.State.ConfigurationFailing(state.info, failed.error, failed.message)
            }
            is DatecsReader.State.ConfigurationBatch -> {
                DatecsReader.State.ConfigurationFailing(state.info, failed.error, failed.message)
            }
            is DatecsReader.State.ConfigurationCommunicationFinished -> {
                DatecsReader.State.ConfigurationFailing(state.info, failed.error, failed.message)
            }
            is DatecsReader.State.ConfigurationResult -> {
                DatecsReader.State.ConfigurationFailing(state.info, failed.error, failed.message)
            }
            else -> state
        }
    }

    /**
     * Done may arrive straight after ConfigurationStarted, with no batches run, or after
     * communication finished. Both paths go on to fetch update descriptors with the given
     * configuration.
     */
    private fun reduce(state: ReaderState, done: Action.ConfigurationDone): ReaderState {
        return when (state) {
            is DatecsReader.State.ConfigurationCommunicationFinished -> {
                DatecsReader.State.FetchUpdateDescriptors(
                    state.info,
                    done.configuration
                )
            }
            is DatecsReader.State.ConfigurationStarted -> {
                DatecsReader.State.FetchUpdateDescriptors(
                    state.info,
                    done.configuration
                )
            }
            else -> state
        }
    }

    private class ActionNotSupportedError(state: ReaderState, action: Action) :
        AssertionError("Action $action is not supported in state $state")
}
