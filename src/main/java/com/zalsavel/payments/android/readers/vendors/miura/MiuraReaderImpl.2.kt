package com.zalsavel.payments.android.readers.vendors.miura

import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.vendors.miura.command.RequestContainer
import com.zalsavel.payments.android.readers.vendors.miura.command.ResponseContainer
import com.zalsavel.payments.android.readers.vendors.miura.command.toMiuraContainer

internal class MiuraReaderImpl(
    private val transportConnector: TransportConnector,
    private val emvTransactionSupplier: EmvTransactionDataSupplier,
    private val readerServices: ReaderServices,
    private val timeProvider: TimeProvider,
    private val schemeProvider: DescriptorProvider,
    private val keyProvider: LoadKeyProvider,
    private val logger: Log,
    private val deviceContext: ConfigurationContext
) : MiuraReader {

    /**
     * The starting state is supplied by readerServices.
     */
    private val _state: MutableState<ReaderState> = readerServices.getInitialState()

    /**
     * Exposes the same state object through the read-only State type, so callers observe updates
     * but cannot change them.
     */
    override val state: com.zalsavel.android.commons.state.State<ReaderState> = _state

    /**
     * Each action is reduced inside _state.update, so the new state is computed from the value
     * being replaced. The transition is logged from that same update.
     */
    private fun action(action: Action): Boolean {
        return _state.update { previous ->
            val current = reduce(previous, action)
            logger.d("State: $previous -> $current. Action: $action")
            current
        }
    }

    @Suppress("LongMethod", "CyclomaticComplexMethod", "ComplexMethod")
    internal fun reduce(state: ReaderState, action: Action): ReaderState {
        return when (action) {
            is Action.Connect -> reduce(state, action)
            is Action.Disconnect -> reduce(state, action)
            is Action.TransportReady -> reduce(state, action)
            is Action.TransportDisconnected -> reduce(state, action)
            is Action.CommandTimeout -> reduce(state, action)
            is Action.CommandNotSent -> reduce(state, action)
            is Action.Request -> reduce(state, action)
            is Action.Response -> reduce(state, action)
            is Action.InvalidTransport -> reduce(state, action)

            // KeyInjection
            is Action.FetchKeyStatus -> reduce(state, action)
            is Action.StartKeyInjection -> reduce(state, action)
            is Action.SetKeyInjectionBatch -> reduce(state, action)
            is Action.RunKeyInjectionCommand -> reduce(state, action)
            is Action.SetKeyInjectionBatchResult -> reduce(state, action)
            is Action.SetKeyIsValid -> reduce(state, action)
            is Action.SetInjectionFailed -> reduce(state, action)

            // Configuration
            is Action.ConfigurationBatch -> reduce(state, action)
            is Action.SetNotConfiguredState -> reduce(state, action)
            is Action.ConfigurationBatchResult -> reduce(state, action)
            is Action.FinishConfiguration -> reduce(state, action)
            is Action.ConfigurationStart -> reduce(state, action)
            is Action.ConfigurationDone -> reduce(state, action)
            is Action.ConfigurationFailed -> reduce(state, action)
            is Action.SetReady -> reduce(state, action)

            // * -> StartingTransaction
            is Action.SetWaitingForAmount -> reduce(state, action)
            is Action.StartTransaction -> reduce(state, action)
            is Action.CancelTransaction -> reduce(state, action)
            is Action.TransactionApproved -> reduce(state, action)

            // StartingTransaction
            is Action.RequestCard -> reduce(state, action)
            is Action.RequestCardTimeout -> reduce(state, action)
            is Action.WaitForCard -> reduce(state, action)
            is Action.SetHasDescriptors -> reduce(state, action)
            is Action.FailDescriptorsFetching -> reduce(state, action)
            is Action.ShowReadingCardMessage -> reduce(state, action)
            is Action.SetGratuityValue -> reduce(state, action)
            is Action.FailInstallment -> reduce(state, action)
            is Action.WaitForInstallment -> reduce(state, action)
            is Action.SelectInstallment -> reduce(state, action)

            // * -> TransactionRunning
            is Action.SetFinalAmount -> reduce(state, action)
            is Action.TransactionFetchSoftwareInfo -> reduce(state, action)
            is Action.TransactionFetchHardwareInfo -> reduce(state, action)
            is Action.TransactionFetchBatteryInfo -> reduce(state, action)
            is Action.EmvTransactionStart -> reduce(state, action)
            is Action.StartSwipeTransaction -> reduce(state, action)

            // TransactionRunning
            is Action.TransactionInitFail -> reduce(state, action)
            is Action.ShowAuthMessage -> reduce(state, action)
            is Action.SkipOnlineAuth -> reduce(state, action)
            is Action.TransactionAuthorizerFailed -> reduce(state, action)
            is Action.TransactionAuthorizerBatch -> reduce(state, action)
            is Action.TransactionAuthorizerBatchDone -> reduce(state, action)
            is Action.TransactionAuthorizerRunCommand -> reduce(state, action)
            is Action.WaitingAbortTimeout -> reduce(state, action)
            is Action.CheckOnlinePin -> reduce(state, action)
            is Action.RunOnlinePinCommand -> reduce(state, action)
            is Action.OnlinePinDone -> reduce(state, action)

            is Action.SetTransactionValidated -> reduce(state, action)
            is Action.TransactionValidationRestart -> reduce(state, action)
            is Action.SetValidationFailed -> reduce(state, action)

            is Action.TransactionRequireSignature -> reduce(state, action)
            is Action.TransactionSignatureCollected -> reduce(state, action)
            is Action.TransactionSignatureUploaded -> reduce(state, action)
            is Action.TransactionSignatureFailed -> reduce(state, action)

            // TransactionFinished
            is Action.ShowApprovedMessage -> reduce(state, action)
            is Action.SetApprovedMessageShown -> reduce(state, action)
            is Action.GetCardStatus -> reduce(state, action)
            is Action.ShowRemoveCardMessage -> reduce(state, action)
            is Action.RemoveCard -> reduce(state, action)
            is Action.ShowThankYouMessage -> reduce(state, action)
            is Action.ShowPaymentCanceledMessage -> reduce(state, action)
            is Action.CompleteTransaction -> reduce(state, action)

            // ->StopTransaction()
            is Action.StopTransaction -> reduce(state, action)
        }
    }

    private fun reduce(state: ReaderState, action: Action.Connect): ReaderState {
        // Connect is honoured only from Initial or Disconnected. In any other state it is a no-op,
        // so a repeated Connect does not restart the connection.
        return if (state is ReaderState.Initial ||
            state is ReaderState.Disconnected
        ) {
            MiuraReader.State.AttachedToTransport
        } else {
            state
        }
    }

    private fun reduce(state: ReaderState, action: Action.TransportReady): ReaderState {
        // Compared with ==, and only Connecting advances. A TransportReady arriving in any other
        // state is ignored.
        return if (state == MiuraReader.State.Connecting) {
            MiuraReader.State.UnknownHardware
        } else {
            state
        }
    }

    // region Key injection

    private fun reduce(
        state: ReaderState,
        action: Action.FetchKeyStatus
    ): ReaderState = when (state) {
        is MiuraReader.State.NoKeyInjected -> {
            // Key status can be fetched on first connect (NoKeyInjected) or again after a failed
            // injection. Only info is kept.
            MiuraReader.State.FetchingKeyStatus(
                state.info
            )
        }
        is MiuraReader.State.KeyInjectionFailed -> {
            MiuraReader.State.FetchingKeyStatus(
                state.info
            )
        }
        else -> throwIfConnected(
            state,
            action
        )
    }

    private fun reduce(
        state: ReaderState,
        action: Action.SetKeyIsValid
    ): ReaderState = when (state) {
        is MiuraReader.State.InjectedKeyState -> {
            // A valid key skips further injection and moves straight to NotConfigured. This can
            // happen before injection or after a batch result.
            MiuraReader.State.NotConfigured(
                state.info
            )
        }
        is MiuraReader.State.KeyInjectionBatchResult -> {
            MiuraReader.State.NotConfigured(
                state.info
            )
        }
        else -> throwIfConnected(
            state,
            action
        )
    }

    private fun reduce(
        state: ReaderState,
        action: Action.StartKeyInjection
    ): ReaderState = when (state) {
        is MiuraReader.State.InjectedKeyState -> {
            // The message is wrapped as a reader DisplayText command, so the reader shows it while
            // injection starts.
            MiuraReader.State.KeyInjectionStarting(
                state.info,
                action.config, MiuraReader.Command.DisplayText(action.message).toMiuraContainer()
            )
        }
        else -> throwIfConnected(
            state,
            action
        )
    }

    private fun reduce(
        state: ReaderState,
        action: Action.SetKeyInjectionBatch
    ): ReaderState = when (state) {
        is MiuraReader.State.KeyInjectionStarted -> {
            // Each batch starts with an empty result list.
            MiuraReader.State.KeyInjectionBatch(
                state.info,
                action.config,
                action.commands,
                emptyList()
            )
        }
        is MiuraReader.State.KeyInjectionBatchResult -> {
            // Continue
            MiuraReader.State.KeyInjectionBatch(
                state.info,
                action.config,
                action.commands,
                emptyList()
            )
        }
        else -> throwIfConnected(
            state,
            action
        )
    }

    private fun reduce(
        state: ReaderState,
        action: Action.RunKeyInjectionCommand
    ): ReaderState = when (state) {
        is MiuraReader.State.KeyInjectionBatch -> {
            // Config, commands and results are copied from the batch so it can resume once the
            // command answers. The backend command is rebuilt and repacked as a reader request.
            MiuraReader.State.WaitingKeyInjectionCommand(
                state.info,
                state.config,
                state.commands,
                state.results,
                RequestContainer.repackFromBackendCommand(action.command.build())
            )
        }
        else -> throwIfConnected(
            state,
            action
        )
    }

    private fun reduce(
        state: ReaderState,
        action: Action.SetKeyInjectionBatchResult
    ): ReaderState = when (state) {
        is MiuraReader.State.KeyInjectionBatch -> {
            // Config and results are taken from the action, not from the batch state.
            MiuraReader.State.KeyInjectionBatchResult(
                state.info,
                action.config,
                action.results
            )
        }
        else -> throwIfConnected(
            state,
            action
        )
    }

    private fun reduce(
        state: ReaderState,
        action: Action.SetInjectionFailed
    ): ReaderState = when (state) {
        is MiuraReader.State.KeyInjectionStarted -> {
            // Injection can fail while starting or after a batch result. Only info and the error
            // are kept.
            MiuraReader.State.KeyInjectionFailed(
                state.info,
                action.error
            )
        }
        is MiuraReader.State.KeyInjectionBatchResult -> {
            MiuraReader.State.KeyInjectionFailed(
                state.info,
                action.error
            )
        }
        else -> throwIfConnected(
            state,
            action
        )
    }

    // endregion

    private fun reduce(
        state: ReaderState,
        action: Action.TransportDisconnected
    ): ReaderState {
        // Losing the transport while only AttachedToTransport counts as still connecting, not as a
        // disconnect. From any other state, including Initial, the reader drops to Disconnected.
        return when (state) {
            MiuraReader.State.AttachedToTransport -> {
                MiuraReader.State.Connecting
            }
            else -> MiuraReader.State.Disconnected
        }
    }

    private fun reduce(
        state: ReaderState,
        action: Action.Disconnect
    ): ReaderState {
        // Disconnect is idempotent. Repeating it while Disconnected or Disconnecting leaves the
        // state unchanged.
        return when (state) {
            is ReaderState.Disconnected,
            is ReaderState.Disconnecting -> state
            else -> {
                MiuraReader.State.Disconnecting
            }
        }
    }

    private fun reduce(
        state: ReaderState,
        action: Action.CommandTimeout
    ): ReaderState {
        // A command timeout forces Disconnecting from every state except Disconnected. This
        // includes Disconnecting itself, which yields the same state.
        return when (state) {
            is ReaderState.Disconnected -> {
                state
            }
            else -> {
                MiuraReader.State.Disconnecting
            }
        }
    }

    private fun reduce(
        state: ReaderState,
        action: Action.CommandNotSent
    ): ReaderState {
        // Handled exactly like CommandTimeout. A command that could not be sent tears the
        // connection down unless it is already Disconnected.
        return when (state) {
            is ReaderState.Disconnected -> {
                state
            }
            else -> {
                MiuraReader.State.Disconnecting
            }
        }
    }

    // region Configuration

    private fun reduce(
        state: ReaderState,
        action: Action.ConfigurationBatch
    ): ReaderState = when (state) {
        is MiuraReader.State.ConfigurationStarted -> {
            // Configuration actions that arrive out of order fall through to `else -> state` and
            // are ignored. Most other reducers hand such cases to throwIfConnected instead.
            MiuraReader.State.ConfigurationBatch(
                state.info,
                state.configurationContext,
                action.commands,
                action.context,
                emptyList()
            )
        }
        is MiuraReader.State.ConfigurationResult -> {
            // Reached from ConfigurationResult when a further batch follows. Results start empty
            // again for each batch, while configurationContext carries over from the previous
            // state.
            MiuraReader.State.ConfigurationBatch(
                state.info,
                state.configurationContext,
                action.commands,
                action.context,
                emptyList()
            )
        }
        else -> state
    }

    private fun reduce(
        state: ReaderState,
        action: Action.ConfigurationBatchResult
    ): ReaderState = when (state) {
        is MiuraReader.State.ConfigurationBatch -> {
            // The result and context come from the action. The info and configurationContext come
            // from the batch state.
            MiuraReader.State.ConfigurationResult(
                state.info,
                state.configurationContext,
                action.result,
                action.context
            )
        }
        else -> throwIfConnected(
            state,
            action
        )
    }

    private fun reduce(
        state: ReaderState,
        action: Action.FinishConfiguration
    ): ReaderState = when (state) {
        is MiuraReader.State.ConfigurationResult -> {
            // ConfigurationFinished keeps only info from the result state. The
            // configurationContext is not carried forward.
            MiuraReader.State.ConfigurationFinished(
                state.info,
                action.namedCommands,
                action.pinByPassSupport,
                action.softwareUpdate
            )
        }
        else -> state
    }

    private fun reduce(
        state: ReaderState,
        action: Action.ConfigurationFailed
    ): ReaderState = when (state) {
        is MiuraReader.State.ConfigurationStarted -> {
            // Any of the four in-progress configuration states can fail into ConfigurationFailing.
            // Other states ignore ConfigurationFailed.
            MiuraReader.State.ConfigurationFailing(
                state.info,
                action.error,
                action.message
            )
        }
        is MiuraReader.State.ConfigurationBatch -> {
            MiuraReader.State.ConfigurationFailing(
                state.info,
                action.error,
                action.message
            )
        }
        is MiuraReader.State.ConfigurationFinished -> {
            MiuraReader.State.ConfigurationFailing(
                state.info,
                action.error,
                action.message
            )
        }
        is MiuraReader.State.ConfigurationResult -> {
            MiuraReader.State.ConfigurationFailing(
                state.info,
                action.error,
                action.message
            )
        }
        else -> state
    }

    private fun reduce(
        state: ReaderState,
        action: Action.SetNotConfiguredState
    ): ReaderState = when (state) {
        is MiuraReader.State.ConfigurationFailed -> {
            // Only ConfigurationFailed, not ConfigurationFailing, can return to NotConfigured.
            // This lets configuration be started again.
            MiuraReader.State.NotConfigured(
                state.info
            )
        }
        else -> throwIfConnected(
            state,
            action
        )
    }

    private fun reduce(
        state: ReaderState,
        action: Action.ConfigurationStart
    ): ReaderState = when (state) {
        is MiuraReader.State.NotConfigured -> {
            // Configuration can only start from NotConfigured. NotConfigured is reached after a
            // valid key or after a failed configuration.
            MiuraReader.State.ConfigurationStarting(
                state.info,
                action.message,
                action.context
            )
        }
        else -> state
    }

    private fun reduce(
        state: ReaderState,
        action: Action.ConfigurationDone
    ): ReaderState = when (state) {
        is MiuraReader.State.ConfigurationFinished -> {
            // After configuration the reader fetches battery info and carries the finished
            // configuration forward.
            MiuraReader.State.FetchingBatteryInfo(
                state.info,
                action.configuration
            )
        }
        else -> throwIfConnected(
            state,
            action
        )
    }

    private fun reduce(
        state: ReaderState,
        action: Action.SetReady
    ): ReaderState = when (state) {
        is MiuraReader.State.Configured -> {
            // Coming from Configured there is no pending card event, so null is passed.
            MiuraReader.State.SwitchingToReady(
                state.info,
                state.stats,
                state.configuration,
                action.message,
                null
            )
        }
        is MiuraReader.State.WaitingForAmount -> {
            // Coming from WaitingForAmount, the card event already seen is kept so it is not lost
            // on the way back to ready.
            MiuraReader.State.SwitchingToReady(
                state.info,
                state.stats,
                state.configuration,
                action.message,
                state.cardEvent
            )
        }
        is MiuraReader.State.SwitchingToReady,
        is MiuraReader.State.SwitchingToWaitingForAmount -> {
            // A SetReady that arrives while a switch is already in progress is a no-op.
            state
        }
        else -> throwIfConnected(
            state,
            action
        )
    }

    /**
     * Raised as an AssertionError whose message names both the response and the state it arrived
     * in.
     */
    private class UnexpectedResponseError(
        state: ReaderState,
        response: ResponseContainer
    ) : AssertionError("Response $response is not expected in state $state")
}
