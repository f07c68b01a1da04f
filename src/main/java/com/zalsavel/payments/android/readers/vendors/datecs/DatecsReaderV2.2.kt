package com.zalsavel.payments.android.readers.vendors.datecs

import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.payment.vendors.datecs.DatecsDescriptorsFetcherCommands
import com.zalsavel.payments.android.readers.configuration.ReaderConfigurator
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.core.update.UpdateReaderStates
import com.zalsavel.payments.android.readers.manager.ManagerReaderCommand
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CroneCommand
import com.zalsavel.payments.android.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher

internal class DatecsReaderV2(
    private val loop: EventsLoop,
    private val logger: Log,
    private val _state: MutableState<ReaderState>,
    private val state: com.zalsavel.android.commons.state.State<ReaderState>
) : DatecsReader {

    /**
     * The message names both the action and the state it arrived in.
     */
    private class UnsupportedActionError(state: ReaderState, action: Action) :
        AssertionError("Action $action is not supported in state $state")

    private class UnexpectedCommandError(state: ReaderState, command: CroneCommand) :
        AssertionError("Command $command is not expected in state $state")

    /**
     * Runs the reducer inside the state update and logs each transition, including those that
     * leave the state unchanged.
     */
    private fun action(action: Action) = _state.update {
        reduce(it, action).also { newState ->
            logger.d("State: $it -> $newState Action: $action")
        }
    }

    /**
     * Queues the action on the events loop, so reductions run one at a time in posting order
     * rather than on the caller's thread.
     */
    private fun post(action: Action) {
        loop.post { this.action(action) }
    }

    /**
     * Each branch smart-casts the action, so the call picks the private overload for that type. An
     * Action type with no matching overload would resolve back to this function and recurse
     * without end. Being an expression, the when must list every Action subtype.
     */
    internal fun reduce(state: ReaderState, action: Action): ReaderState {
        val nextState = when (action) {
            is Action.Connect -> reduce(state, action)
            is Action.Disconnect -> reduce(state, action)
            is Action.DisconnectTransport -> reduce(state, action)
            is Action.Connected -> reduce(state, action)
            is Action.AwaitingRx -> reduce(state, action)
            is Action.Request -> reduce(state, action)
            is Action.Response -> reduce(state, action)
            is Action.SetEncryption -> reduce(state, action)
            is Action.SetKeyIsInvalid -> reduce(state, action)
            is Action.CommandTimeout -> reduce(state, action)
            is Action.CommandNotSent -> reduce(state, action)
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
            is Action.WakeUp -> reduce(state, action)
            is Action.SendWakeupChain -> reduce(state, action)
            is Action.TransactionAuthorizerBatch -> reduce(state, action)
            is Action.TransactionAuthorizerBatchDone -> reduce(state, action)
            is Action.TransactionAuthorizerRunCommand -> reduce(state, action)
            is Action.GetCardStatus -> reduce(state, action)
            is Action.ShowRemoveCardMessage -> reduce(state, action)
            is Action.SetTransactionValidated -> reduce(state, action)
            is Action.TransactionValidationRestart -> reduce(state, action)
            is Action.SetValidationFailed -> reduce(state, action)
            is Action.RemoveCard -> reduce(state, action)
            is Action.TransactionRequireSignature -> reduce(state, action)
            is Action.TransactionSignatureCollected -> reduce(state, action)
            is Action.TransactionSignatureUploaded -> reduce(state, action)
            is Action.TransactionSignatureFailed -> reduce(state, action)
            is Action.ShowApprovedMessage -> reduce(state, action)
            is Action.SetApprovedMessageShown -> reduce(state, action)
            is Action.ShowPaymentCanceledMessage -> reduce(state, action)
            is Action.ShowThankYouMessage -> reduce(state, action)
            is Action.CompleteTransaction -> reduce(state, action)
            is Action.CancelTransaction -> reduce(state, action)
            is Action.SetReady -> reduce(state, action)
            is Action.SetWaitingForAmount -> reduce(state, action)
            is Action.StopTransaction -> reduce(state, action)
            is Action.CheckSleep -> reduce(state, action)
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
        return nextState
    }

    /**
     * A connect is only accepted from Initial or Disconnected. Repeating it while attached or
     * connected leaves the state as is.
     */
    private fun reduce(state: ReaderState, action: Action.Connect): ReaderState {
        return when (state) {
            is ReaderState.Initial,
            is ReaderState.Disconnected -> DatecsReader.State.AttachedToTransport
            else -> state
        }
    }

    /**
     * Only DeepSleep reacts to CheckSleep, by starting to connect again.
     */
    private fun reduce(state: ReaderState, action: Action.CheckSleep): ReaderState {
        return when (state) {
            is DatecsReader.State.DeepSleep -> DatecsReader.State.Connecting
            else -> state
        }
    }

    /**
     * Idempotent: a second disconnect, or one before any connect, keeps the current state. Any
     * other state starts Disconnecting.
     */
    private fun reduce(state: ReaderState, action: Action.Disconnect): ReaderState {
        return when (state) {
            is ReaderState.Initial,
            is ReaderState.Disconnecting,
            is ReaderState.Disconnected -> state
            else -> DatecsReader.State.Disconnecting
        }
    }

    /**
     * A transport drop while Rebooting is expected during an update. It moves to UpdateApplying
     * and keeps info, stats and configuration so the update can continue. Any state not listed
     * ends in Disconnected.
     */
    private fun reduce(state: ReaderState, action: Action.DisconnectTransport): ReaderState {
        return when (state) {
            is UpdateReaderStates.Rebooting -> DatecsReader.State.UpdateApplying(state.info, state.stats, state.configuration)
            is DatecsReader.State.AttachedToTransport -> DatecsReader.State.Connecting
            is DatecsReader.State.FallingInSleep -> DatecsReader.State.DeepSleep
            else -> DatecsReader.State.Disconnected
        }
    }

    /**
     * Only the connecting, sleeping, awaiting-awake and update-reconnect states lead to
     * Unauthorized. In any other state a Connected action is ignored.
     */
    private fun reduce(state: ReaderState, action: Action.Connected): ReaderState {
        return when (state) {
            // Connecting is matched by equality, not by type like the other states.
            DatecsReader.State.Connecting,
            is DatecsReader.State.Sleeping,
            is DatecsReader.State.AwaitingAwake,
            is DatecsReader.State.UpdateReconnecting -> DatecsReader.State.Unauthorized
            else -> state
        }
    }

    /**
     * WakingUp and Rebooting ignore AwaitingRx. Connecting becomes Sleeping with the received
     * cnData. Every other state is treated as the reader going to sleep.
     */
    private fun reduce(state: ReaderState, action: Action.AwaitingRx): ReaderState {
        return when (state) {
            is ReaderState.WakingUp,
            is UpdateReaderStates.Rebooting -> state
            is DatecsReader.State.Connecting -> DatecsReader.State.Sleeping(action.cnData)
            else -> DatecsReader.State.FallingInSleep
        }
    }

    /**
     * This reducer never changes state. Its only effect is to send the command or drop it with a
     * debug log. The send happens inside the state update, not after it.
     */
    private fun reduce(state: ReaderState, action: Action.Request): ReaderState {
        // Used as a statement, so a command of any type not listed here matches no branch and is
        // neither sent nor logged.
        when (action.command) {
            is DatecsReaderCommand.StartPairing -> {
                if (state is DatecsReader.State.Unauthorized) {
                    doSend(action.command)
                } else {
                    logger.d("Command: ${action.command::class.java.simpleName} was dropped. Condition is not met.")
                }
            }
            is DatecsReaderCommand.ShareConfirm -> {
                if (state is DatecsReader.State.PairingStarted) {
                    doSend(action.command)
                } else {
                    logger.d("Command: ${action.command::class.java.simpleName} was dropped. Condition is not met.")
                }
            }
            is DatecsReaderCommand.ShareNonce -> {
                if (state is DatecsReader.State.ConfirmShared) {
                    doSend(action.command)
                } else {
                    logger.d("Command: ${action.command::class.java.simpleName} was dropped. Condition is not met.")
                }
            }
            is DatecsReaderCommand.DisplayCheckValue -> {
                if (state is DatecsReader.State.NonceShared) {
                    doSend(action.command)
                } else {
                    logger.d("Command: ${action.command::class.java.simpleName} was dropped. Condition is not met.")
                }
            }
            is DatecsReaderCommand.FinalizeBonding -> {
                if (state is DatecsReader.State.CheckValueConfirmed) {
                    doSend(action.command)
                } else {
                    logger.d("Command: ${action.command::class.java.simpleName} was dropped. Condition is not met.")
                }
            }
            is ManagerReaderCommand.GetInfo -> {
                // GetInfo is only sent while the state is Unknown.
                if (state is ReaderState.Unknown) {
                    doSend(action.command)
                } else {
                    logger.d("Command: ${action.command::class.java.simpleName} was dropped. Condition is not met.")
                }
            }
            is ReaderConfigurator.Command.BatchCommand -> {
                if (state is DatecsReader.State.ConfigurationBatch) {
                    doSend(action.command)
                } else {
                    logger.d("Command: ${action.command::class.java.simpleName} was dropped. Condition is not met.")
                }
            }
            is DatecsUpdateDescriptorsFetcher.Command.RunCommand -> {
                if (state is DatecsReader.State.FetchUpdateDescriptorsBatch) {
                    doSend(action.command)
                } else {
                    logger.d("Command: ${action.command::class.java.simpleName} was dropped. Condition is not met.")
                }
            }
            is DatecsDescriptorsFetcherCommands.RunCommand -> {
                if (state is DatecsReader.State.FetchDescriptorsBatch) {
                    doSend(action.command)
                } else {
                    logger.d("Command: ${action.command::class.java.simpleName} was dropped. Condition is not met.")
                }
            }
        }
        // The state is returned untouched whether or not the command was sent.
        return state
    }
}
