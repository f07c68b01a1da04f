package com.zalsavel.payments.android.readers.vendors.miura

import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.readers.configuration.ReaderConfigurator
import com.zalsavel.payments.android.readers.core.CardReaderInfo
import com.zalsavel.payments.android.readers.core.ReaderCapabilities
import com.zalsavel.payments.android.readers.core.ReaderColor
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.manager.ManagerReaderCommand
import com.zalsavel.payments.android.readers.vendors.miura.command.Response
import com.zalsavel.payments.android.readers.vendors.miura.command.ResponseContainer
import com.zalsavel.payments.android.readers.vendors.miura.command.toDeviceInfo
import com.zalsavel.payments.android.readers.vendors.miura.command.toMiuraContainer

/**
 * Reduces each action against the current ReaderState and returns the next state. Request actions
 * only send commands; responses from the transport are what move the state forward.
 */
internal class MiuraReaderImpl(private val name: String,
                               private val transport: MiuraTransport,
                               private val logger: Log) : MiuraReader {

    // region Reducers

    private fun reduce(state: ReaderState, request: Action.Request): ReaderState {
        // A command is sent only when the state matches its step and is otherwise logged and
        // dropped. The state is never changed here, so repeating a request while waiting for its
        // reply sends nothing new once the state has moved on.
        val command = request.command
        when (command) {
            is Command.GetHardwareInfo -> {
                // The hardware query is sent only while the hardware is still unknown. Its reply
                // leads to Unknown, where GetInfo is then accepted.
                when (state) {
                    is MiuraReader.State.UnknownHardware -> transport.command(MiuraTransport.Command.Send(command.toMiuraContainer()))
                    else -> {
                        logger.d("Command: $command was dropped. Condition is not met.")
                    }
                }
            }
            is ManagerReaderCommand.GetInfo -> {
                when (state) {
                    is MiuraReader.State.Unknown -> transport.command(MiuraTransport.Command.Send(command.toMiuraContainer()))
                    else -> logger.d("Command: $command was dropped. Condition is not met.")
                }
            }
            is ReaderConfigurator.Command.Start -> {
                when (state) {
                    is MiuraReader.State.NotConfigured -> transport.command(MiuraTransport.Command.Send(command.toMiuraContainer()))
                    else -> {
                        logger.d("Command: $command was dropped. Condition is not met.")
                    }
                }
            }
            is ReaderConfigurator.Command.BatchCommand -> {
                when (state) {
                    is MiuraReader.State.ConfigurationBatch -> transport.command(MiuraTransport.Command.Send(command.toMiuraContainer()))
                    else -> {
                        logger.d("Command: $command was dropped. Condition is not met.")
                    }
                }
            }
            else -> {
            }
        }
        // The state is always returned unchanged, even when a command was sent.
        return state
    }

    private fun reduce(state: ReaderState, message: Action.ShowApprovedMessage): ReaderState {
        // The transaction id must match, so a message meant for an earlier transaction cannot
        // change the current one.
        if (state is MiuraReader.State.CardIsRemoved && state.transaction.id == message.transactionId)
            return MiuraReader.State.DisplayApprovedMessage(state.info,
                                                            state.stats,
                                                            state.configuration,
                                                            state.transaction,
                                                            state.transactionConfig,
                                                            state.payload,
                                                            message.message)
        return state
    }

    /**
     * Two states can reach ApprovedMessageShown. From CardIsRemoved, the step of displaying the
     * approved message is skipped entirely.
     */
    private fun reduce(state: ReaderState, shown: Action.SetApprovedMessageShown): ReaderState {
        if (state is MiuraReader.State.ShowingApprovedMessage && state.transaction.id == shown.transactionId)
            return MiuraReader.State.ApprovedMessageShown(state.info,
                                                          state.stats,
                                                          state.configuration,
                                                          state.transaction,
                                                          state.transactionConfig,
                                                          state.payload)

        if (state is MiuraReader.State.CardIsRemoved && state.transaction.id == shown.transactionId)
            return MiuraReader.State.ApprovedMessageShown(state.info,
                                                          state.stats,
                                                          state.configuration,
                                                          state.transaction,
                                                          state.transactionConfig,
                                                          state.payload)

        return state
    }

    private fun reduce(state: ReaderState, message: Action.ShowPaymentCanceledMessage): ReaderState {
        // A cancel message is shown only for a declined transaction with the same id. The decline
        // reason is kept so it survives the message step.
        if (state is MiuraReader.State.TransactionDeclined && state.transaction.id == message.transactionId)
            return MiuraReader.State.ShowingPaymentCanceledMessage(state.info,
                                                                   state.stats,
                                                                   state.configuration,
                                                                   state.transaction,
                                                                   state.reason,
                                                                   message.message)

        return state
    }

    private fun reduce(state: ReaderState, message: Action.ShowThankYouMessage): ReaderState {
        // The thank-you message can follow only once the approved message has been shown for the
        // same transaction.
        if (state is MiuraReader.State.ApprovedMessageShown && state.transaction.id == message.transactionId)
            return MiuraReader.State.ShowingThankYouMessage(state.info,
                                                            state.stats,
                                                            state.configuration,
                                                            state.transaction,
                                                            state.transactionConfig,
                                                            state.payload,
                                                            message.message)
        return state
    }

    private fun reduce(state: ReaderState, response: Action.Response): ReaderState {
        // An invalid container disconnects before it is parsed or checked against the state,
        // whether it was solicited or not.
        if (!response.response.isValid)
            return MiuraReader.State.Disconnecting

        // The response is parsed once here and the tagged result is shared by every handler below.
        val tagged = response.response.toResponse()

        when (state) {
            is MiuraReader.State.ConfigurationBatch -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.UnknownHardware -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.Unknown -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.FetchingKeyStatus -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.WaitingKeyInjectionCommand -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.KeyInjectionStarting -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.ConfigurationStarting -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.ConfigurationFailing -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.FetchingBatteryInfo -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.FetchingCardState -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.SwitchingToReady -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.SwitchingToWaitingForAmount -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.Ready -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.WaitingForAmount -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.SendingRequestCardCommand -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.TransactionWaitingForCard -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.CtlsPinEntrance -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.DescriptorsFetchingFailed -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.DescriptorsFetchingFailedStatsUpdate -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.ShowingReadingCardMessage -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.TransactionDoingSoftReset -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.TransactionFetchingHardwareInfo -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.TransactionFetchingBatteryInfo -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.StartingEmvTransaction -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.StartingSwipeTransaction -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.TransactionShowingAuthorizingMessage -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.PinEntrance -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.TransactionAuthBatchWaiting -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.WaitingOnlinePinCommand -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.SignatureCollecting -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.DisplayApprovedMessage -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.WaitingCardStatus -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.CardPresentStatus -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.ShowingThankYouMessage -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.ShowingPaymentCanceledMessage -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.TransactionCanceling -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.TransactionStopping -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.ShowingWaitingForInstallmentMessage -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.WaitingForInstallment -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.TransactionAbortingDeclined -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.TransactionWaitingAbort -> return onResponse(state, tagged, response.response.isUnsolicited)
        }

        // Reached only for states not listed above. An unsolicited response there is ignored, but
        // a solicited one throws UnexpectedResponseError, an AssertionError, so any state that
        // waits for a reply must be added to the list above.
        if (response.response.isUnsolicited) return state
        else throw UnexpectedResponseError(state, response.response)
    }

    /**
     * Any state, including one in the middle of a transaction, becomes Invalid when the transport
     * is reported invalid.
     */
    private fun reduce(state: ReaderState, transport: Action.InvalidTransport): ReaderState {
        return MiuraReader.State.Invalid
    }

    private fun onResponse(hardware: MiuraReader.State.UnknownHardware, response: Response, isUnsolicited: Boolean): ReaderState {
        // Unsolicited responses never change the state in these handlers; only a reply to the
        // command just sent may advance it.
        if (isUnsolicited)
            return hardware

        return when {
            !response.isFailure -> {
                val unknown = withResponseTag(response.tlvReader(), UnknownStateMapper.instance)
                // A null result from the tag mapper, meaning the tag did not map to a state, is
                // treated the same as a failed reply.
                unknown ?: MiuraReader.State.Disconnecting
            }
            // This one status word pair is the only failure that does not disconnect. It moves on
            // to Unknown with only the first capability flag set, so the next step builds a reader
            // without the contactless model.
            response.sw1 == 0x9F && response.sw2 == 0x0F -> MiuraReader.State.Unknown(ReaderCapabilities(true, false, false, false))
            else -> MiuraReader.State.Disconnecting
        }
    }

    private fun onResponse(unknown: MiuraReader.State.Unknown, response: Response, isUnsolicited: Boolean): ReaderState {
        if (isUnsolicited)
            return unknown

        return when {
            !response.isFailure -> {
                val state = withResponseTag(response.tlvReader()) {
                    // The model follows the capabilities found in the hardware step. After the
                    // fallback above, hasContactless is false and the model is plain Miura.
                    val readerModel = if (unknown.capabilities.hasContactless) ReaderModel.MiuraContactless else ReaderModel.Miura
                    val deviceInfo = it.toDeviceInfo()
                    when {
                        // A reply that parses but lacks a serial or a software version makes the
                        // reader Invalid rather than Disconnecting, since CardReaderInfo needs
                        // both.
                        deviceInfo.serial == null || deviceInfo.software == null ->
                            MiuraReader.State.Invalid
                        else -> {
                            MiuraReader.State.NoKeyInjected(CardReaderInfo(readerModel,
                                                                           name,
                                                                           ReaderColor.Unknown,
                                                                           deviceInfo.serial,
                                                                           unknown.capabilities,
                                                                           deviceInfo.software))
                        }
                    }
                }
                // A null result means the reply tag was not the one this block handles.
                state ?: MiuraReader.State.Disconnecting
            }
            else -> MiuraReader.State.Disconnecting
        }
    }

    private fun onResponse(status: MiuraReader.State.FetchingKeyStatus, response: Response, isUnsolicited: Boolean): ReaderState {
        if (isUnsolicited)
            return status

        return when {
            !response.isFailure -> {
                // The mapper gets the current state so that the next state can carry over its
                // fields.
                val state = withResponseTag(response.tlvReader(), KeyStatusMapper(status))
                state ?: MiuraReader.State.Disconnecting
            }
            else -> MiuraReader.State.Disconnecting
        }
    }

    private fun onResponse(command: MiuraReader.State.WaitingKeyInjectionCommand, response: Response, isUnsolicited: Boolean): ReaderState {
        if (isUnsolicited)
            return command

        // The failure flag is not checked in this step. Every solicited response, failed or not,
        // is packed and appended to results, so results grow by exactly one entry per reply.
        return MiuraReader.State.KeyInjectionBatch(command.info,
                                                   command.config,
                                                   command.commands,
                                                   command.results + response.packToBackendCommand())
    }

    private fun onResponse(starting: MiuraReader.State.KeyInjectionStarting, response: Response, isUnsolicited: Boolean): ReaderState {
        if (isUnsolicited)
            return starting

        return when {
            // A successful start carries only the info and config forward. Any failure disconnects
            // instead of retrying.
            !response.isFailure -> MiuraReader.State.KeyInjectionStarted(starting.info, starting.config)
            else -> MiuraReader.State.Disconnecting
        }
    }

    private fun onResponse(starting: MiuraReader.State.ConfigurationStarting, response: Response, isUnsolicited: Boolean): ReaderState {
        if (isUnsolicited)
            return starting

        return when {
            !response.isFailure -> MiuraReader.State.ConfigurationStarted(starting.info, starting.configurationContext)
            else -> MiuraReader.State.Disconnecting
        }
    }

    private fun onResponse(failing: MiuraReader.State.ConfigurationFailing, response: Response, isUnsolicited: Boolean): ReaderState {
        if (isUnsolicited)
            return failing

        return when {
            // Even while failing, the reader must acknowledge the reply before the error is
            // reported. A failed acknowledgement disconnects and drops the error.
            !response.isFailure -> MiuraReader.State.ConfigurationFailed(failing.info, failing.error)
            else -> MiuraReader.State.Disconnecting
        }
    }

    private fun onResponse(batch: MiuraReader.State.ConfigurationBatch, response: Response, isUnsolicited: Boolean): ReaderState {
        if (isUnsolicited)
            return batch

        // As with key injection, each solicited reply is appended to results whatever its status.
        // The commands and context are carried over unchanged, so progress through the batch is
        // measured only by the size of results.
        return MiuraReader.State.ConfigurationBatch(batch.info,
                                                    batch.configurationContext,
                                                    batch.commands,
                                                    batch.context,
                                                    batch.results + response.packToBackendCommand())
    }

    private fun onResponse(info: MiuraReader.State.FetchingBatteryInfo, response: Response, isUnsolicited: Boolean): ReaderState {
        if (isUnsolicited)
            return info

        return when {
            !response.isFailure -> {
                // Any reply that cannot be mapped disconnects, the same as an explicit failure.
                withResponseTag(response.tlvReader(), FetchingCardStateMapper(info)) ?:
                MiuraReader.State.Disconnecting
            }
            else -> MiuraReader.State.Disconnecting
        }
    }

    // endregion

    private class UnexpectedResponseError(state: ReaderState, response: ResponseContainer) : AssertionError("Response $response is not expected in state $state")

}
