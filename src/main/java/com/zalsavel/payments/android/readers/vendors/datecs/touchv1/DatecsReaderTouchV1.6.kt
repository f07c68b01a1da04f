package com.zalsavel.payments.android.readers.vendors.datecs.touchv1

import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.payments.android.readers.copy
import com.zalsavel.payments.android.readers.core.CardReaderInfo
import com.zalsavel.payments.android.readers.core.ReaderCapabilities
import com.zalsavel.payments.android.readers.core.ReaderColor
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.manager.ManagerReaderCommand
import com.zalsavel.payments.android.readers.vendors.datecs.DatecsReader
import com.zalsavel.payments.android.readers.vendors.datecs.DatecsReaderCommand
import com.zalsavel.payments.android.readers.vendors.datecs.SequenceNumberImpl
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CommandBuilder
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CroneCommand
import com.zalsavel.payments.android.readers.vendors.datecs.crone.buildDisplayTextPayload
import com.zalsavel.payments.android.readers.vendors.datecs.crone.toCroneCommand
import com.zalsavel.payments.android.readers.vendors.datecs.crone.toDeviceInfo

/**
 * Datecs Touch V1 reader driven by ReaderState transitions: mutate() issues the transport command
 * tied to each state it enters, and the private handlers map reader replies to the next state.
 */
class DatecsReaderTouchV1 internal constructor(
    private val name: String,
    private val loop: EventsLoop,
    private val transport: ReaderTouchV1Transport,
    private val sequence: SequenceNumberImpl,
    private val transportObserver: StateObserver<ReaderTouchV1Transport.State>
) : DatecsReader {

    /**
     * Runs the side effect of entering newState. Many branches check that oldState is a different
     * type, so replacing a state with an updated copy of the same type does not resend its
     * command. Unguarded branches send again on every entry, even from the same state type.
     */
    internal fun mutate(oldState: ReaderState, newState: ReaderState) {
        when (newState) {
            State.AttachedToTransport -> {
                if (oldState is State.AttachedToTransport) {
                    // Attaching twice would register transportObserver a second time and deliver
                    // every transport state change twice.
                    throw AssertionError("The state transition is not allowed")
                }
                // Transport state changes reach transportObserver on loop. The observer is removed
                // again only on Disconnected or Invalid.
                transport.state.addObserver(transportObserver, loop)
            }
            is State.Connecting, is State.UpdateReconnecting -> {
                // Connect is allowed only right after attaching, or after an update has been
                // applied. Any other origin is a broken transition, not a retry.
                if (oldState !is State.AttachedToTransport && oldState !is State.UpdateApplying) {
                    throw AssertionError("The state transition is not allowed")
                }
                // The first connect and the reconnect after an update both use the same Connect
                // command.
                transport.command(ReaderTouchV1Transport.Command.Connect)
            }
            is State.FetchingBatteryStats -> {
                // Not guarded by oldState, so every entry into this state asks again for device
                // info and uses a new sequence number.
                transport.command(
                    ReaderTouchV1Transport.Command.Send(
                        rawCommand = toCroneCommand(ManagerReaderCommand.GetInfo, sequence.nextValue())
                    )
                )
            }
            is State.FetchingCardPresenceStats -> {
                // This command id is also sent on entering TransactionFetchingCardState and
                // WaitingCardStatus.
                transport.command(
                    ReaderTouchV1Transport.Command.Send(
                        rawCommand = CommandBuilder(
                            sequenceNumber = sequence.nextValue(),
                            id = 258
                        ).build()
                    )
                )
            }
            is State.SwitchingToReady -> {
                // Sent once per entry, so refreshing the message within this state does not redraw
                // the display.
                if (oldState !is State.SwitchingToReady) {
                    transport.command(
                        ReaderTouchV1Transport.Command.Send(
                            rawCommand = CommandBuilder(
                                sequenceNumber = sequence.nextValue(),
                                id = 1281
                            )
                                .data(buildDisplayTextPayload(newState.message, mode = 3))
                                .build()
                        )
                    )
                }
            }
            is State.SwitchingToWaitingForAmount -> {
                if (oldState !is State.SwitchingToWaitingForAmount) {
                    transport.command(
                        ReaderTouchV1Transport.Command.Send(
                            rawCommand = CommandBuilder(
                                sequenceNumber = sequence.nextValue(),
                                id = 1281
                            )
                                .data(buildDisplayTextPayload(newState.message, mode = 3))
                                .build()
                        )
                    )
                }
            }
            is State.TransactionFetchingCardState -> {
                if (oldState !is State.TransactionFetchingCardState) {
                    transport.command(
                        ReaderTouchV1Transport.Command.Send(
                            rawCommand = CommandBuilder(
                                sequenceNumber = sequence.nextValue(),
                                id = 258
                            ).build()
                        )
                    )
                }
            }
            is State.ConfigurationStarting -> {
                // Not guarded, so this branch and the other unguarded display-text branches redraw
                // the text each time the state is set, even from the same state type.
                transport.command(
                    ReaderTouchV1Transport.Command.Send(
                        rawCommand = CommandBuilder(
                            sequenceNumber = sequence.nextValue(),
                            id = 1281
                        )
                            .data(buildDisplayTextPayload(newState.message, mode = 3))
                            .build()
                    )
                )
            }
            is State.ConfigurationFailing -> {
                transport.command(
                    ReaderTouchV1Transport.Command.Send(
                        rawCommand = CommandBuilder(
                            sequenceNumber = sequence.nextValue(),
                            id = 1281
                        )
                            .data(buildDisplayTextPayload(newState.message, mode = 3))
                            .build()
                    )
                )
            }
            is State.SignatureCollecting -> {
                transport.command(
                    ReaderTouchV1Transport.Command.Send(
                        rawCommand = CommandBuilder(
                            sequenceNumber = sequence.nextValue(),
                            id = 1281
                        )
                            .data(buildDisplayTextPayload(newState.message, mode = 3))
                            .build()
                    )
                )
            }
            is State.WaitingForGratuity -> {
                // The prebuilt command carries its own sequence number, so none is drawn here. It
                // alone is sent with mutatingState = false.
                if (oldState !is State.WaitingForGratuity) {
                    transport.command(
                        ReaderTouchV1Transport.Command.Send(
                            rawCommand = newState.command,
                            mutatingState = false
                        )
                    )
                }
            }
            is State.CancelingGratuityRequest -> {
                if (oldState !is State.CancelingGratuityRequest) {
                    // Sent once when cancelling starts. Repeated updates within this state do not
                    // cancel again.
                    transport.command(
                        ReaderTouchV1Transport.Command.Send(
                            rawCommand = CommandBuilder(
                                sequenceNumber = sequence.nextValue(),
                                id = 1030
                            ).build()
                        )
                    )
                }
            }
            is State.ShowingGratuityErrorMessage -> {
                if (oldState !is State.ShowingGratuityErrorMessage) {
                    transport.command(
                        ReaderTouchV1Transport.Command.Send(
                            rawCommand = CommandBuilder(
                                sequenceNumber = sequence.nextValue(),
                                id = 1281
                            )
                                .data(buildDisplayTextPayload(newState.message, mode = 3))
                                .build()
                        )
                    )
                }
            }
            is State.ShowingWaitingForInstallmentMessage -> {
                if (oldState !is State.ShowingWaitingForInstallmentMessage) {
                    transport.command(
                        ReaderTouchV1Transport.Command.Send(
                            rawCommand = CommandBuilder(
                                sequenceNumber = sequence.nextValue(),
                                id = 1281
                            )
                                .data(buildDisplayTextPayload(newState.message, mode = 3))
                                .build()
                        )
                    )
                }
            }
            is State.TransactionInitializing -> {
                // The command comes prebuilt in the state and is sent unchanged, so no sequence
                // number is used.
                if (oldState !is State.TransactionInitializing) {
                    transport.command(
                        ReaderTouchV1Transport.Command.Send(
                            rawCommand = newState.command
                        )
                    )
                }
            }
            is State.SelectingPaymentApp -> {
                if (oldState !is State.SelectingPaymentApp) {
                    transport.command(
                        ReaderTouchV1Transport.Command.Send(
                            rawCommand = newState.command
                        )
                    )
                }
            }
            is State.TransactionAuthBatchWaiting -> {
                // Each batch command gets a fresh sequence number when it is wrapped.
                if (oldState !is State.TransactionAuthBatchWaiting) {
                    transport.command(
                        ReaderTouchV1Transport.Command.Send(
                            rawCommand = toCroneCommand(newState.command, sequence.nextValue())
                        )
                    )
                }
            }
            is State.PinEntranceCanceledByApp, is State.OnlinePinEntranceCanceledByApp -> transport.command(
                ReaderTouchV1Transport.Command.Send(
                    rawCommand = CommandBuilder(
                        sequenceNumber = sequence.nextValue(),
                        id = 1027
                    ).build()
                )
            )
            is State.WaitingCardStatus -> {
                if (oldState !is State.WaitingCardStatus) {
                    transport.command(
                        ReaderTouchV1Transport.Command.Send(
                            rawCommand = CommandBuilder(
                                sequenceNumber = sequence.nextValue(),
                                id = 258
                            ).build()
                        )
                    )
                }
            }
            is State.ShowingRemoveCardMessage -> {
                if (oldState !is State.ShowingRemoveCardMessage) {
                    transport.command(
                        ReaderTouchV1Transport.Command.Send(
                            rawCommand = toCroneCommand(newState.command, sequence.nextValue())
                        )
                    )
                }
            }
            is State.DisplayApprovedMessage -> transport.command(
                ReaderTouchV1Transport.Command.Send(
                    rawCommand = CommandBuilder(
                        sequenceNumber = sequence.nextValue(),
                        id = 1281
                    ).data(
                        buildDisplayTextPayload(
                            text = newState.message,
                            mode = 3
                        )
                    ).build()
                )
            )
            is State.ShowingPaymentCanceledMessage -> transport.command(
                ReaderTouchV1Transport.Command.Send(
                    rawCommand = CommandBuilder(
                        sequenceNumber = sequence.nextValue(),
                        id = 1281
                    ).data(
                        buildDisplayTextPayload(
                            text = newState.message,
                            mode = 3
                        )
                    ).build()
                )
            )
            is State.ShowingThankYouMessage -> {
                transport.command(
                    ReaderTouchV1Transport.Command.Send(
                        rawCommand = CommandBuilder(
                            sequenceNumber = sequence.nextValue(),
                            id = 1281
                        )
                            .data(buildDisplayTextPayload(newState.message, mode = 3))
                            .build()
                    )
                )
            }
            is State.TransactionAuthBatchDone -> {
                // Replay the events collected while the batch was running
                if (oldState is State.TransactionAuthBatch) {
                    // Events are posted in the order they were collected, with no raw command
                    // attached. A batch and its standby state both hold events, so both must be
                    // drained. Any other previous state has nothing to replay.
                    oldState.events.map { Action.Response(null, it) }.forEach(::post)
                } else if (oldState is State.TransactionAuthBatchStandby) {
                    oldState.events.map { Action.Response(null, it) }.forEach(::post)
                }
            }
            is State.TransactionCanceling -> {
                if (oldState !is State.TransactionCanceling) {
                    // Uses the same command id as the app-initiated PIN cancel. It is sent only
                    // once per cancel.
                    transport.command(
                        ReaderTouchV1Transport.Command.Send(
                            rawCommand = CommandBuilder(
                                sequenceNumber = sequence.nextValue(),
                                id = 1027
                            ).build()
                        )
                    )
                }
            }
            is State.TransactionCanceled -> {
                // The completion event is forwarded only when the cancel finished from
                // TransactionCanceling. A null completeEvent posts nothing.
                if (oldState is State.TransactionCanceling) {
                    oldState.completeEvent?.let { post(Action.Response(null, it)) }
                }
            }
            is State.SwitchingToUpdating -> {
                if (oldState !is State.SwitchingToUpdating) {
                    transport.command(
                        ReaderTouchV1Transport.Command.Send(
                            rawCommand = CommandBuilder(
                                sequenceNumber = sequence.nextValue(),
                                id = 1281
                            )
                                .data(buildDisplayTextPayload(newState.message, mode = 3))
                                .build()
                        )
                    )
                }
            }
            is State.UpdateBatching -> {
                // Each update batch step is sent once per entry, with a fresh sequence number.
                if (oldState !is State.UpdateBatching) {
                    transport.command(
                        ReaderTouchV1Transport.Command.Send(
                            rawCommand = toCroneCommand(newState.command, sequence.nextValue())
                        )
                    )
                }
            }
            is State.UpdateRebooting -> {
                if (oldState !is State.UpdateRebooting) {
                    transport.command(
                        ReaderTouchV1Transport.Command.Send(
                            rawCommand = toCroneCommand(newState.command, sequence.nextValue())
                        )
                    )
                }
            }
            is ReaderState.Disconnecting -> transport.command(ReaderTouchV1Transport.Command.Disconnect)
            is ReaderState.Disconnected, is ReaderState.Invalid -> transport.state.removeObserver(transportObserver)
            is State.EnableBarcodeScanner -> transport.command(
                ReaderTouchV1Transport.Command.Send(
                    rawCommand = toCroneCommand(DatecsReaderCommand.EnableBarcodeScanner, sequence.nextValue())
                )
            )
        }
    }

    /**
     * Turns a device-info reply into the next state. A nonzero status, or a missing serial or
     * software value, makes the reader Invalid whatever the current state is.
     */
    private fun onDeviceInfo(state: ReaderState, command: CroneCommand): ReaderState {
        if (command.status != 0) {
            return State.Invalid
        }
        val info = command.toDeviceInfo()
        val serial = info.serial ?: return State.Invalid
        val software = info.software ?: return State.Invalid
        return when (state) {
            is State.Unknown -> {
                // This model always gets a fixed model, an unknown color and fixed capabilities,
                // whatever the reply says.
                val model = ReaderModel.DatecsTouchV1
                val color = ReaderColor.Unknown
                val capabilities = ReaderCapabilities(
                    supportsUpdate = false,
                    supportsEnableInputAmount = true,
                    supportsSelectBrand = false,
                    supportsAbort = true
                )
                // Arguments are positional, so their order must match CardReaderInfo's parameters.
                // Swapping serial and software would still compile.
                val readerInfo = CardReaderInfo(
                    model,
                    name,
                    color,
                    serial,
                    capabilities,
                    software
                )
                // The first valid info reply moves an unknown reader to NotConfigured. Any later
                // reply does not reach this branch.
                State.NotConfigured(readerInfo)
            }
            is State.FetchingBatteryStats -> State.FetchingCardPresenceStats(
                info = state.info, configuration = state.configuration,
                stats = state.stats.copy(battery = info.batteryState)
            )
            else -> state
        }
    }

    /**
     * Only Ready and WaitingForAmount record the charging flag. In every other state the change is
     * dropped and the state is returned unchanged.
     */
    private fun onChargeStateChanged(state: ReaderState, charging: Boolean): ReaderState = when (state) {
        is State.Ready -> State.Ready(
            info = state.info, stats = state.stats.copy(isCharging = charging),
            configuration = state.configuration
        )
        is State.WaitingForAmount -> State.WaitingForAmount(
            info = state.info, stats = state.stats.copy(isCharging = charging),
            configuration = state.configuration
        )
        else -> state
    }

}
