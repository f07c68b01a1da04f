package com.zalsavel.payments.android.readers.vendors.datecs

import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.payments.android.bluetooth.Peripheral
import com.zalsavel.payments.android.readers.core.ReaderCommand
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.manager.ManagerReaderCommand
import com.zalsavel.payments.android.readers.vendors.datecs.ReaderV2Transport.Command
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CommandBuilder
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CroneCommand
import com.zalsavel.payments.android.readers.vendors.datecs.crone.buildDisplayTextPayload
import com.zalsavel.payments.android.readers.vendors.datecs.crone.toCroneCommand

internal class DatecsReaderV2(
    name: String,
    peripheral: Peripheral,
    eventsLoop: EventsLoop,
    private val transport: ReaderV2Transport,
    private val sequence: SequenceNumberImpl,
    private val transportObserver: StateObserver<ReaderV2Transport.State>
) : DatecsReader {

    private val name: String = name
    private val peripheral: Peripheral = peripheral
    private val loop: EventsLoop = eventsLoop

    /**
     * Each pairing handler acts on a reply only in its expected previous state and otherwise
     * returns the state unchanged. The chain runs Unauthorized, PairingStarted, ConfirmShared,
     * NonceShared, DisplayingCheckValue, CheckValueConfirmed, PairingFinished.
     */
    private fun onStartPairing(readerState: ReaderState, croneCommand: CroneCommand): ReaderState {
        return if (readerState is DatecsReader.State.Unauthorized) {
            // A reply needs at least two bytes before any data can be read: the one passed on as
            // the first PairingStarted value, and the length byte.
            if (croneCommand.status != 0 || croneCommand.size < 2) {
                DatecsReader.State.PairingFailed
            } else {
                // Byte 1 holds the length of the data that follows from byte 2 on
                val size =
                    croneCommand[1].toInt() and 0xFF
                // The declared length must fit in the bytes after the two header bytes. With 6
                // bytes in all, a length byte of 5 leaves only 4 data bytes, so the reply is
                // treated as a failed pairing rather than read short.
                if (size > croneCommand.size - 2) {
                    DatecsReader.State.PairingFailed
                } else {
                    val bytes = ByteArray(size)
                    // Since size never exceeds the bytes after the header, this fills the whole
                    // array. A length byte of 0 gives an empty array.
                    croneCommand.asSequence().drop(2).take(size).forEachIndexed { index, byte -> bytes[index] = byte }
                    DatecsReader.State.PairingStarted(croneCommand[0], bytes)
                }
            }
        } else if (readerState is DatecsReader.State.VerifyKey) {
            if (croneCommand.status != 0) {
                DatecsReader.State.InvalidKey
            } else {
                DatecsReader.State.Unknown
            }
        } else {
            readerState
        }
    }

    private fun onConfirmShared(readerState: ReaderState, croneCommand: CroneCommand): ReaderState {
        return if (readerState !is DatecsReader.State.PairingStarted) {
            readerState
        } else {
            if (croneCommand.status != 0) {
                DatecsReader.State.PairingFailed
            } else {
                // The whole reply is kept, unlike the start reply, whose two header bytes are
                // dropped.
                val bytes = ByteArray(croneCommand.size)
                croneCommand.asSequence().forEachIndexed { index, byte -> bytes[index] = byte }
                DatecsReader.State.ConfirmShared(bytes)
            }
        }
    }

    private fun onNonceShared(readerState: ReaderState, croneCommand: CroneCommand): ReaderState {
        return if (readerState !is DatecsReader.State.ConfirmShared) {
            readerState
        } else {
            if (croneCommand.status != 0) {
                DatecsReader.State.PairingFailed
            } else {
                val bytes = ByteArray(croneCommand.size)
                croneCommand.asSequence().forEachIndexed { index, byte -> bytes[index] = byte }
                DatecsReader.State.NonceShared(bytes)
            }
        }
    }

    private fun onDisplayCheckValue(readerState: ReaderState, croneCommand: CroneCommand): ReaderState {
        return if (readerState !is DatecsReader.State.NonceShared) {
            readerState
        } else {
            if (croneCommand.status != 0) {
                DatecsReader.State.PairingFailed
            } else {
                DatecsReader.State.DisplayingCheckValue
            }
        }
    }

    private fun onCompletePairing(readerState: ReaderState, croneCommand: CroneCommand): ReaderState {
        return if (readerState !is DatecsReader.State.DisplayingCheckValue) {
            readerState
        } else {
            // Status 0 confirms, 9 maps to a timeout and 18 to a rejection. Every other status
            // fails the pairing.
            when (croneCommand.status) {
                0 -> DatecsReader.State.CheckValueConfirmed
                9 -> DatecsReader.State.CheckValueTimeout
                18 -> DatecsReader.State.CheckValueRejected
                else -> DatecsReader.State.PairingFailed
            }
        }
    }

    private fun onFinalizeBonding(readerState: ReaderState, croneCommand: CroneCommand): ReaderState {
        return if (readerState !is DatecsReader.State.CheckValueConfirmed) {
            readerState
        } else {
            if (croneCommand.status != 0) {
                DatecsReader.State.PairingFailed
            } else {
                DatecsReader.State.PairingFinished
            }
        }
    }

    // Sends the transport the commands that the change from state to newState calls for
    internal fun mutate(state: ReaderState, newState: ReaderState) {
        // Only the first matching branch runs. A new state that matches no branch sends nothing.
        when {
            newState == DatecsReader.State.AttachedToTransport -> {
                // Reaching AttachedToTransport straight from Connecting throws rather than being
                // ignored.
                if (state is ReaderState.Connecting) {
                    throw AssertionError("The state transition is not allowed")
                }
                // The observer is added here and removed only when the new state is Disconnected,
                // so each attach should be matched by a disconnect.
                transport.state.addObserver(transportObserver, loop)
            }
            newState is DatecsReader.State.UpdateReconnecting || newState is DatecsReader.State.Connecting -> {
                // Connecting, or reconnecting during an update, is allowed only from DeepSleep,
                // AttachedToTransport or UpdateApplying. Any other previous state throws.
                if (state !is DatecsReader.State.DeepSleep && state !is DatecsReader.State.AttachedToTransport && state !is DatecsReader.State.UpdateApplying) {
                    throw AssertionError("The state transition is not allowed")
                }
                transport.command(Command.Connect(name, peripheral))
            }
            newState is DatecsReader.State.Unknown -> {
                if (state is DatecsReader.State.VerifyKey) {
                    transport.command(Command.Encrypt(state.encryption))
                }
            }
            newState is DatecsReader.State.VerifyKey -> {
                transport.command(Command.Send(DatecsReaderCommand.VerifyKey(newState.encryption.kcv).toCroneCommand(sequence.nextValue())))
            }
            newState is DatecsReader.State.ConfigurationStarting -> {
                // Every display-text command in this method uses the same command code and
                // terminator value. A new message state should build its payload the same way.
                val payload = newState.message.buildDisplayTextPayload(interNewLineTerminator = 3)
                transport.command(Command.Send(CommandBuilder(sequence.nextValue(),
                        1281)
                        .data(payload)
                        .build()))
            }
            newState is DatecsReader.State.ConfigurationFailing -> {
                transport.command(Command.Send(CommandBuilder(sequence.nextValue(),
                        1281)
                        .data(newState.message.buildDisplayTextPayload(interNewLineTerminator = 3))
                        .build()))
            }
            newState is DatecsReader.State.AwaitingAwake -> {
                transport.command(Command.WakeUp(newState.wakeUpChain))
            }
            newState is DatecsReader.State.FetchingBatteryStats -> {
                transport.command(Command.Send(ManagerReaderCommand.GetInfo.toCroneCommand(sequence.nextValue())))
            }
            newState is DatecsReader.State.FetchingCardPresenceStats -> {
                transport.command(Command.Send(CommandBuilder(sequence.nextValue(),
                        258)
                        .build()))
            }
            newState is DatecsReader.State.SwitchingToReady -> {
                // Most sending branches skip the command when the previous state has the same
                // type. Re-entering such a state neither resends nor takes another sequence
                // number. Branches without this check send on every entry.
                if (state !is DatecsReader.State.SwitchingToReady) {
                    transport.command(Command.Send(CommandBuilder(sequence.nextValue(),
                            1281)
                            .data(newState.message.buildDisplayTextPayload(interNewLineTerminator = 3))
                            .build()))
                }
            }
            newState is DatecsReader.State.SwitchingToWaitingForAmount -> {
                if (state !is DatecsReader.State.SwitchingToWaitingForAmount) {
                    transport.command(Command.Send(CommandBuilder(sequence.nextValue(),
                            1281)
                            .data(newState.message.buildDisplayTextPayload(interNewLineTerminator = 3))
                            .build()))
                }
            }
            newState is DatecsReader.State.TransactionFetchingCardState -> {
                if (state !is DatecsReader.State.TransactionFetchingCardState) {
                    transport.command(Command.Send(CommandBuilder(sequence.nextValue(),
                            258)
                            .build()))
                }
            }
            newState is DatecsReader.State.WaitingForGratuity -> {
                if (state !is DatecsReader.State.WaitingForGratuity) {
                    // This command goes out exactly as the state built it, and no new sequence
                    // number is taken.
                    transport.command(Command.Send(newState.command, false))
                }
            }
            newState is DatecsReader.State.CancelingGratuityRequest -> {
                if (state !is DatecsReader.State.CancelingGratuityRequest) {
                    transport.command(Command.Send(CommandBuilder(sequence.nextValue(),
                            1030)
                            .build()))
                }
            }
            newState is DatecsReader.State.ShowingGratuityErrorMessage -> {
                if (state !is DatecsReader.State.ShowingGratuityErrorMessage) {
                    transport.command(Command.Send(CommandBuilder(sequence.nextValue(),
                            1281)
                            .data(newState.message.buildDisplayTextPayload(interNewLineTerminator = 3))
                            .build()))
                }
            }
            newState is DatecsReader.State.ShowingWaitingForInstallmentMessage -> {
                if (state !is DatecsReader.State.ShowingWaitingForInstallmentMessage) {
                    transport.command(Command.Send(CommandBuilder(sequence.nextValue(),
                            1281)
                            .data(newState.message.buildDisplayTextPayload(interNewLineTerminator = 3))
                            .build()))
                }
            }
            newState is DatecsReader.State.TransactionInitializing -> {
                if (state !is DatecsReader.State.TransactionInitializing) {
                    // This is sent as the state carries it, so no sequence number is taken here
                    // either.
                    transport.command(Command.Send(newState.command))
                }
            }
            newState is DatecsReader.State.TransactionAuthBatchWaiting -> {
                if (state !is DatecsReader.State.TransactionAuthBatchWaiting) {
                    transport.command(Command.Send(newState.command.toCroneCommand(sequence.nextValue())))
                }
            }
            newState is DatecsReader.State.PinEntranceCanceledByApp || newState is DatecsReader.State.OnlinePinEntranceCanceledByApp -> {
                if (state !is DatecsReader.State.PinEntranceCanceledByApp) {
                    transport.command(Command.Send(CommandBuilder(sequence.nextValue(),
                            1027)
                            .build()
                    ))
                }
            }
            newState is DatecsReader.State.SignatureCollecting -> {
                transport.command(Command.Send(CommandBuilder(sequence.nextValue(),
                        1281)
                        .data(newState.message.buildDisplayTextPayload(interNewLineTerminator = 3))
                        .build()))
            }
            newState is DatecsReader.State.WaitingCardStatus -> {
                if (state !is DatecsReader.State.WaitingCardStatus) {
                    transport.command(Command.Send(CommandBuilder(sequence.nextValue(),
                            258)
                            .build()))
                }
            }
            newState is DatecsReader.State.ShowingRemoveCardMessage -> {
                if (state !is DatecsReader.State.ShowingRemoveCardMessage) {
                    // The command must be a ReaderCommand. Anything else makes this cast throw
                    // ClassCastException.
                    transport.command(Command.Send((newState.command as ReaderCommand).toCroneCommand(sequence.nextValue())))
                }
            }
            newState is DatecsReader.State.DisplayApprovedMessage -> {
                transport.command(Command.Send(CommandBuilder(sequence.nextValue(),
                        1281)
                        .data(newState.message.buildDisplayTextPayload(interNewLineTerminator = 3))
                        .build()))
            }
            newState is DatecsReader.State.ShowingThankYouMessage -> {
                transport.command(Command.Send(CommandBuilder(sequence.nextValue(),
                        1281)
                        .data(newState.message.buildDisplayTextPayload(interNewLineTerminator = 3))
                        .build()))
            }
            newState is DatecsReader.State.ShowingPaymentCanceledMessage -> {
                transport.command(Command.Send(CommandBuilder(sequence.nextValue(),
                        1281)
                        .data(newState.message.buildDisplayTextPayload(interNewLineTerminator = 3))
                        .build()))
            }
            // Events collected during the batch are posted as responses only when the batch ends
            // from TransactionAuthBatch or TransactionAuthBatchStandby. From any other state
            // nothing is posted.
            newState is DatecsReader.State.TransactionAuthBatchDone -> {
                when {
                    state is DatecsReader.State.TransactionAuthBatch -> {
                        for (it in state.events) {
                            post(Action.Response(null, it))
                        }
                    }
                    state is DatecsReader.State.TransactionAuthBatchStandby -> {
                        for (it in state.events) {
                            post(Action.Response(null, it))
                        }
                    }
                }
            }
            newState is DatecsReader.State.TransactionCanceling -> {
                if (state !is DatecsReader.State.TransactionCanceling) {
                    transport.command(Command.Send(CommandBuilder(sequence.nextValue(),
                            1027)
                            .build()
                    ))
                }
            }
            newState is DatecsReader.State.TransactionCanceled -> {
                when {
                    state is DatecsReader.State.TransactionCanceling -> {
                        // The completion event is optional and is posted only when leaving
                        // TransactionCanceling.
                        state.completeEvent?.let {
                            post(Action.Response(null, it))
                        }
                    }
                }
            }
            newState is DatecsReader.State.SwitchingToUpdating -> {
                if (state !is DatecsReader.State.SwitchingToUpdating) {
                    transport.command(Command.Send(CommandBuilder(sequence.nextValue(),
                            1281)
                            .data(newState.message.buildDisplayTextPayload(interNewLineTerminator = 3))
                            .build()))
                }
            }
            newState is DatecsReader.State.UpdateBatching -> {
                if (state !is DatecsReader.State.UpdateBatching) {
                    transport.command(Command.Send(newState.command.toCroneCommand(sequence.nextValue())))
                }
            }
            newState is DatecsReader.State.UpdateRebooting -> {
                if (state !is DatecsReader.State.UpdateRebooting) {
                    transport.command(Command.Send(newState.command.toCroneCommand(sequence.nextValue())))
                }
            }
            // Disconnecting only asks the transport to disconnect. The observer stays registered
            // until the state becomes Disconnected.
            newState is ReaderState.Disconnecting -> {
                transport.command(Command.Disconnect)
            }
            newState is ReaderState.Disconnected -> {
                // After this, transport state changes no longer reach transportObserver until
                // AttachedToTransport adds it again.
                transport.state.removeObserver(transportObserver)
            }
        }
    }
}
