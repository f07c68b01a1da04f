package com.zalsavel.payments.android.readers.vendors.datecs

import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.payments.android.bluetooth.Peripheral
import com.zalsavel.payments.android.readers.copy
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.core.update.UpdateReaderStates
import com.zalsavel.payments.android.readers.manager.ManagerReaderCommand
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CommandBuilder
import com.zalsavel.payments.android.readers.vendors.datecs.crone.buildDisplayTextPayload
import com.zalsavel.payments.android.readers.vendors.datecs.crone.toCroneCommand
import com.zalsavel.payments.android.readers.vendors.datecs.update.DatecsSoftwareUpdater

/**
 * Reader that keeps its progress as ReaderState values: the reduce functions compute the next
 * state from an action, and mutate sends the transport commands for each transition.
 */
class DatecsReaderV1(
    private val peripheral: Peripheral,
    private val name: String
) : DatecsReader {

    /**
     * Transport state changes reach transportObserver on this loop, because it is registered with
     * this loop in mutate.
     */
    private val loop = EventsLoop.newBuilder().build()
    private val transport = ReaderV1Transport(peripheral)
    /**
     * One counter for every command this reader builds; each command takes its own nextValue(),
     * including display, cancel and update commands.
     */
    private val sequence = SequenceNumberImpl()
    /**
     * Registered when entering AttachedToTransport and removed on Disconnected or Invalid, so it
     * is attached for the whole connected lifetime.
     */
    private val transportObserver: StateObserver<ReaderV1Transport.State>

    /**
     * Only moves UpdateStarted from Preparing to InProgress. Any other status leaves the state
     * unchanged, other Updating states go to throwIfConnected, and non-updating states pass
     * through.
     */
    private fun reduce(state: ReaderState, progress: Action.UpdateSetInProgress): ReaderState {
        return when (state) {
            is ReaderState.Updating -> when (state) {
                is DatecsReader.State.UpdateStarted -> {
                    if (state.stats.updateStatus is DatecsSoftwareUpdater.Status.Preparing) {
                        // InProgress starts with an empty list next to the commands and context
                        // from the action.
                        val status = DatecsSoftwareUpdater.Status.InProgress(
                            listOf(), progress.commands, progress.context
                        )
                        DatecsReader.State.UpdateStarted(
                            state.info,
                            state.stats.copy(updateStatus = status),
                            state.configuration
                        )
                    } else {
                        state
                    }
                }
                else -> state.throwIfConnected(progress)
            }
            else -> state
        }
    }

    /**
     * Only UpdateStarted becomes UpdateFailed, carrying the action's error. UpdateReaderStates is
     * matched before the else branch, so those states are returned unchanged and never reach
     * throwIfConnected.
     */
    private fun reduce(state: ReaderState, failed: Action.UpdateSetFailed): ReaderState {
        return when (state) {
            is ReaderState.Updating -> when (state) {
                is DatecsReader.State.UpdateStarted -> DatecsReader.State.UpdateFailed(
                    state.info,
                    state.stats,
                    state.configuration,
                    failed.error
                )
                is UpdateReaderStates -> state
                else -> state.throwIfConnected(failed)
            }
            else -> state
        }
    }

    /**
     * Unlike the other update reducers, this does not check ReaderState.Updating first.
     * UpdateFailed restarts as UpdateStarted with the same info, stats and configuration, which
     * drops the error. UpdateStarted is rebuilt only while still Preparing.
     */
    private fun reduce(state: ReaderState, restart: Action.UpdateRestart): ReaderState {
        return when (state) {
            is DatecsReader.State.UpdateStarted -> if (state.stats.updateStatus is DatecsSoftwareUpdater.Status.Preparing) {
                DatecsReader.State.UpdateStarted(state.info, state.stats, state.configuration)
            } else {
                state
            }
            is DatecsReader.State.UpdateFailed -> DatecsReader.State.UpdateStarted(
                state.info,
                state.stats,
                state.configuration
            )
            else -> state
        }
    }

    /**
     * A batch can only open from UpdateStarted; mutate sends nothing when entering UpdateBatch.
     */
    private fun reduce(state: ReaderState, batch: Action.UpdateSetBatch): ReaderState {
        return when (state) {
            is ReaderState.Updating -> when (state) {
                is DatecsReader.State.UpdateStarted -> DatecsReader.State.UpdateBatch(
                    state.info,
                    state.stats,
                    state.configuration
                )
                else -> state.throwIfConnected(batch)
            }
            else -> state
        }
    }

    /**
     * Only UpdateBatch accepts a command. The resulting UpdateBatching carries it, and mutate
     * sends it with a fresh sequence number.
     */
    private fun reduce(state: ReaderState, command: Action.UpdateRunCommand): ReaderState {
        return when (state) {
            is ReaderState.Updating -> when (state) {
                is DatecsReader.State.UpdateBatch -> DatecsReader.State.UpdateBatching(
                    state.info,
                    state.stats,
                    state.configuration,
                    command.command
                )
                else -> state.throwIfConnected(command)
            }
            else -> state
        }
    }

    /**
     * Rebooting is entered from UpdateBatch, keeping the reboot command that mutate then sends.
     */
    private fun reduce(state: ReaderState, rebooting: Action.UpdateSetRebooting): ReaderState {
        return when (state) {
            is ReaderState.Updating -> when (state) {
                is DatecsReader.State.UpdateBatch -> DatecsReader.State.UpdateRebooting(
                    state.info,
                    state.stats,
                    state.configuration,
                    rebooting.command
                )
                else -> state.throwIfConnected(rebooting)
            }
            else -> state
        }
    }

    /**
     * Reconnecting is only allowed after UpdateApplying; mutate answers it with a new Connect.
     */
    private fun reduce(state: ReaderState, reconnect: Action.UpdateReconnect): ReaderState {
        return when (state) {
            is ReaderState.Updating -> when (state) {
                is DatecsReader.State.UpdateApplying -> DatecsReader.State.UpdateReconnecting(
                    state.info,
                    state.stats,
                    state.configuration
                )
                else -> state.throwIfConnected(reconnect)
            }
            else -> state
        }
    }

    /**
     * Only UpdateReaderStates.Rebooting reacts to the timeout, and it gives up by disconnecting.
     */
    private fun reduce(state: ReaderState, timeout: Action.UpdateRebootTimeout): ReaderState {
        return when (state) {
            is UpdateReaderStates.Rebooting -> DatecsReader.State.Disconnecting
            else -> state
        }
    }

    /**
     * Applies only while TransactionMessageFromReader is current, keeping its descriptors and
     * context alongside the new transaction.
     */
    private fun reduce(state: ReaderState, transaction: Action.UpdateTransaction): ReaderState = when (state) {
        is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.TransactionInitialized(
            state.info,
            state.stats,
            state.configuration,
            transaction.transaction,
            state.descriptors,
            state.context
        )
        else -> state
    }

    /**
     * Sends to the transport the commands that belong to the transition from [ps] to [ns].
     */
    internal fun mutate(ps: ReaderState, ns: ReaderState) {
        // Many branches return early when ps is already the same state, so repeating a state does
        // not resend its command. The return exits mutate entirely.
        when (ns) {
            DatecsReader.State.AttachedToTransport -> {
                // Entering AttachedToTransport twice in a row would register transportObserver a
                // second time, so it is rejected.
                if (ps is DatecsReader.State.AttachedToTransport) throw AssertionError("The state transition is not allowed")
                transport.state.addObserver(transportObserver, loop)
            }
            is DatecsReader.State.Connecting, is DatecsReader.State.UpdateReconnecting -> {
                // The empty branch marks the allowed predecessors; any other previous state throws
                // before Connect is sent.
                when (ps) {
                    is DatecsReader.State.AttachedToTransport, is DatecsReader.State.UpdateApplying -> {
                    }
                    else -> throw AssertionError("The state transition is not allowed")
                }
                // Both the first connection and the reconnect after an update use the same name
                // and peripheral.
                transport.command(ReaderV1Transport.Command.Connect(name, peripheral))
            }
            is DatecsReader.State.FetchingBatteryStats -> transport.command(ReaderV1Transport.Command.Send(ManagerReaderCommand.GetInfo.toCroneCommand(sequence.nextValue())))
            is DatecsReader.State.FetchingCardPresenceStats -> {
                // Command 258 has no payload; the same command is sent for
                // TransactionFetchingCardState and WaitingCardStatus.
                val command = CommandBuilder(sequence.nextValue(), 258)
                    .build()
                transport.command(ReaderV1Transport.Command.Send(command))
            }
            is DatecsReader.State.SwitchingToReady -> {
                if (ps is DatecsReader.State.SwitchingToReady) return

                // Command 1281 shows ns.message with speed 0x3; every display branch below builds
                // it the same way.
                val command = CommandBuilder(sequence.nextValue(), 1281)
                    .data(
                        buildDisplayTextPayload(
                            ns.message,
                            speed = 0x3
                        )
                    )
                    .build()
                transport.command(ReaderV1Transport.Command.Send(command))
            }
            is DatecsReader.State.SwitchingToWaitingForAmount -> {
                if (ps is DatecsReader.State.SwitchingToWaitingForAmount) return

                val command = CommandBuilder(sequence.nextValue(), 1281)
                    .data(
                        buildDisplayTextPayload(
                            ns.message,
                            speed = 0x3
                        )
                    )
                    .build()
                transport.command(ReaderV1Transport.Command.Send(command))
            }

            is DatecsReader.State.TransactionFetchingCardState -> {
                if (ps is DatecsReader.State.TransactionFetchingCardState) return
                val command = CommandBuilder(sequence.nextValue(), 258).build()
                transport.command(ReaderV1Transport.Command.Send(command))
            }
            is DatecsReader.State.ConfigurationStarting -> {
                // No repeat guard here: every transition into ConfigurationStarting sends the
                // display command, including one from itself. The same holds for
                // ConfigurationFailing, SignatureCollecting, the PIN cancel states and the
                // approved, canceled and thank-you messages.
                val command = CommandBuilder(sequence.nextValue(), 1281)
                    .data(
                        buildDisplayTextPayload(
                            ns.message,
                            speed = 0x3
                        )
                    )
                    .build()
                transport.command(ReaderV1Transport.Command.Send(command))
            }
            is DatecsReader.State.ConfigurationFailing -> {
                val command = CommandBuilder(sequence.nextValue(), 1281)
                    .data(
                        buildDisplayTextPayload(
                            ns.message,
                            speed = 0x3
                        )
                    )
                    .build()
                transport.command(ReaderV1Transport.Command.Send(command))
            }
            is DatecsReader.State.SignatureCollecting -> {
                val command = CommandBuilder(sequence.nextValue(), 1281)
                    .data(
                        buildDisplayTextPayload(
                            ns.message,
                            speed = 0x3
                        )
                    )
                    .build()
                transport.command(ReaderV1Transport.Command.Send(command))
            }
            is DatecsReader.State.WaitingForGratuity -> {
                if (ps is DatecsReader.State.WaitingForGratuity) return
                // The state's own command is sent as-is with the extra false argument; no new
                // sequence number is drawn.
                transport.command(ReaderV1Transport.Command.Send(ns.command, false))
            }
            is DatecsReader.State.CancelingGratuityRequest -> {
                if (ps is DatecsReader.State.CancelingGratuityRequest) return
                val command = CommandBuilder(sequence.nextValue(), 0x0406).build()
                transport.command(ReaderV1Transport.Command.Send(command))
            }
            is DatecsReader.State.ShowingGratuityErrorMessage -> {
                if (ps is DatecsReader.State.ShowingGratuityErrorMessage) return
                val command = CommandBuilder(sequence.nextValue(), 1281)
                    .data(
                        buildDisplayTextPayload(
                            ns.message,
                            speed = 0x3
                        )
                    )
                    .build()
                transport.command(ReaderV1Transport.Command.Send(command))
            }
            is DatecsReader.State.ShowingWaitingForInstallmentMessage -> {
                if (ps is DatecsReader.State.ShowingWaitingForInstallmentMessage) return
                val command = CommandBuilder(sequence.nextValue(), 1281)
                    .data(
                        buildDisplayTextPayload(
                            ns.message,
                            speed = 0x3
                        )
                    )
                    .build()
                transport.command(ReaderV1Transport.Command.Send(command))
            }
            is DatecsReader.State.TransactionInitializing -> {
                if (ps is DatecsReader.State.TransactionInitializing) return
                // ns.command already holds a built command and is sent without a new sequence
                // number.
                transport.command(ReaderV1Transport.Command.Send(ns.command))
            }
            is DatecsReader.State.TransactionAuthBatchWaiting -> {
                if (ps is DatecsReader.State.TransactionAuthBatchWaiting) return
                // The state holds a manager command, so it is converted here with a fresh sequence
                // number.
                transport.command(ReaderV1Transport.Command.Send(ns.command.toCroneCommand(sequence.nextValue())))
            }
            is DatecsReader.State.TransactionAuthBatchDone -> when (ps) {
                is DatecsReader.State.TransactionAuthBatch -> {
                    // Events collected while the batch ran are posted back as responses with no
                    // uuid. Any other predecessor posts nothing and sends no command.
                    ps.events.forEach {
                        this@DatecsReaderV1.post(DatecsReaderV1.Action.Response(null, it))
                    }
                }
                is DatecsReader.State.TransactionAuthBatchStandby -> {
                    ps.events.forEach {
                        this@DatecsReaderV1.post(DatecsReaderV1.Action.Response(null, it))
                    }
                }
            }
            is DatecsReader.State.TransactionCanceling -> {
                if (ps is DatecsReader.State.TransactionCanceling) return
                val command = CommandBuilder(sequence.nextValue(), 1027).build()
                transport.command(ReaderV1Transport.Command.Send(command))
            }
            is DatecsReader.State.TransactionCanceled -> {
                // The completion event is only replayed when the cancel came through
                // TransactionCanceling; a null completeEvent posts nothing.
                if (ps !is DatecsReader.State.TransactionCanceling) return
                ps.completeEvent?.let {
                    this@DatecsReaderV1.post(DatecsReaderV1.Action.Response(uuid = null, event = it))
                }
            }
            is DatecsReader.State.PinEntranceCanceledByApp -> {
                // Sends command 1027, the same command that TransactionCanceling sends.
                val command = CommandBuilder(sequence.nextValue(), 1027).build()
                transport.command(ReaderV1Transport.Command.Send(command))
            }
            is DatecsReader.State.OnlinePinEntranceCanceledByApp -> {
                val command = CommandBuilder(sequence.nextValue(), 1027).build()
                transport.command(ReaderV1Transport.Command.Send(command))
            }
            is DatecsReader.State.WaitingCardStatus -> {
                if (ps is DatecsReader.State.WaitingCardStatus) return
                val command = CommandBuilder(sequence.nextValue(), 258).build()
                transport.command(ReaderV1Transport.Command.Send(command))
            }
            is DatecsReader.State.ShowingRemoveCardMessage -> {
                if (ps is DatecsReader.State.ShowingRemoveCardMessage) return
                transport.command(ReaderV1Transport.Command.Send(ns.command.toCroneCommand(sequence.nextValue())))
            }
            is DatecsReader.State.DisplayApprovedMessage -> {
                val command = CommandBuilder(sequence.nextValue(), 1281)
                    .data(
                        buildDisplayTextPayload(
                            ns.message,
                            speed = 0x3
                        )
                    )
                    .build()
                transport.command(ReaderV1Transport.Command.Send(command))
            }
            is DatecsReader.State.ShowingPaymentCanceledMessage -> {
                val command = CommandBuilder(sequence.nextValue(), 1281)
                    .data(
                        buildDisplayTextPayload(
                            ns.message,
                            speed = 0x3
                        )
                    )
                    .build()
                transport.command(ReaderV1Transport.Command.Send(command))
            }
            is DatecsReader.State.ShowingThankYouMessage -> {
                val command = CommandBuilder(sequence.nextValue(), 1281)
                    .data(
                        buildDisplayTextPayload(
                            ns.message,
                            speed = 0x3
                        )
                    )
                    .build()
                transport.command(ReaderV1Transport.Command.Send(command))
            }
            is DatecsReader.State.SwitchingToUpdating -> {
                if (ps is DatecsReader.State.SwitchingToUpdating) return
                val command = CommandBuilder(sequence.nextValue(), 1281)
                    .data(
                        buildDisplayTextPayload(
                            ns.message,
                            speed = 0x3
                        )
                    )
                    .build()
                transport.command(ReaderV1Transport.Command.Send(command))
            }
            is DatecsReader.State.UpdateBatching -> {
                if (ps is DatecsReader.State.UpdateBatching) return
                transport.command(ReaderV1Transport.Command.Send(ns.command.toCroneCommand(sequence.nextValue())))
            }
            is DatecsReader.State.UpdateRebooting -> {
                if (ps is DatecsReader.State.UpdateRebooting) return
                // Sends the reboot command stored by the UpdateSetRebooting reducer.
                transport.command(ReaderV1Transport.Command.Send(ns.command.toCroneCommand(sequence.nextValue())))
            }

            is ReaderState.Disconnecting -> transport.command(ReaderV1Transport.Command.Disconnect)
            is ReaderState.Disconnected, is ReaderState.Invalid -> transport.state.removeObserver(
                transportObserver
            )
        }
    }

}
