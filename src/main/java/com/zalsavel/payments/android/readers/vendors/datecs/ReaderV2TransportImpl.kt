/*
 * Runs the connection to a card reader over Bluetooth LE as one state machine: public commands and
 * events from two reader threads become Action objects, and a set of pure reduce functions turns
 * each Action and the current State into the next State. External commands are queued on the
 * events loop, while the reader threads call action directly and learn from its Boolean result
 * whether they may keep their handles. mutate receives each old and new state pair and does the
 * side effects: it starts the PW monitor and RX reader threads, writes commands and wake-up data,
 * schedules or cancels the timeout, and closes characteristic handles. A session runs
 * ConnectingToPw, ConnectedToPw, ConnectingToRx once the power byte reports on, then ConnectedToRx
 * or Encrypted, and then cycles through Sent and Received back to ready. Teardown goes in the
 * other order, DisconnectingFromRx then DisconnectingFromPw, so RX handles close before PW
 * handles.
 */
package com.zalsavel.payments.android.readers.vendors.datecs

import com.zalsavel.payments.android.readers.vendors.datecs.ReaderV2Transport.RxConnection
import com.zalsavel.payments.android.readers.vendors.datecs.ReaderV2Transport.PwConnection
import com.zalsavel.payments.android.readers.vendors.datecs.ReaderV2Transport.TransportStateWithEncryption
import com.zalsavel.payments.android.readers.vendors.datecs.ReaderV2Transport.TransportStateWithPwConnection
import com.zalsavel.payments.android.readers.vendors.datecs.ReaderV2Transport.TransportStateWithRxConnection
import com.zalsavel.payments.android.readers.vendors.datecs.ReaderV2Transport.Command
import com.zalsavel.payments.android.readers.vendors.datecs.ReaderV2Transport.State
import com.zalsavel.payments.android.readers.manager.ReadersManagerKt
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.thread.MonitoredThreads
import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.bluetooth.CharacteristicValueReader
import com.zalsavel.payments.android.bluetooth.CharacteristicValueWriter
import com.zalsavel.payments.android.bluetooth.Peripheral
import com.zalsavel.payments.android.bluetooth.StreamableCharacteristic
import com.zalsavel.payments.android.bluetooth.WritableCharacteristic
import com.zalsavel.payments.android.core.DataChunk
import com.zalsavel.payments.android.readers.storage.ChannelEncryption
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CroneCommand
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CroneCommandReaderV2
import com.zalsavel.payments.android.readers.vendors.datecs.crone.EncryptedResponseContainer
import com.zalsavel.payments.android.readers.vendors.datecs.crone.PlainResponseContainer
import com.zalsavel.payments.android.readers.vendors.datecs.crone.ResponseContainer
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * tag names the logger and is also the key under which the command timeout is scheduled on loop,
 * so loop.cancel(tag) in mutate drops the pending timeout for this transport.
 */
internal class ReaderV2TransportImpl(private val tag: String, private val loop: EventsLoop = ReadersManagerKt.getTransport(EventsLoop.Companion)) :
    ReaderV2Transport {

    private val logger = ReaderV2TransportKt.getDatecsReaderV2Transport(Log)[tag]

    override fun getState(): com.zalsavel.android.commons.state.State<ReaderV2Transport.State> = _state

    /**
     * The machine starts in Disconnected, and mutate is handed to MutableState as the callback
     * that gets the previous and the next state.
     */
    private val _state: MutableState<ReaderV2Transport.State> = MutableState.create(ReaderV2Transport.State.Disconnected.INSTANCE, ::mutate)

    /**
     * Turns each public Command into its internal Action and queues it on loop, so commands from
     * any thread reach the reducer in the order they were posted; a Command subtype not listed
     * throws AssertionError at once on the caller's thread.
     */
    override fun command(command: ReaderV2Transport.Command) {
        logger.d("Scheduling command $command")
        val action = when (command) {
            is ReaderV2Transport.Command.Connect -> Action.ConnectToPw(command.name, command.peripheral)
            is ReaderV2Transport.Command.Disconnect -> Action.Disconnect
            is ReaderV2Transport.Command.Send -> Action.Request(command.command, command.hasResponse)
            is ReaderV2Transport.Command.Encrypt -> Action.SetEncryption(command.encryption)
            is ReaderV2Transport.Command.WakeUp -> Action.WakeUp(command.data)
            else -> throw AssertionError(command)
        }
        post(action)
    }

    /**
     * Runs the reducer on the calling thread, not on loop; the reader threads call this directly
     * and read its Boolean result from update as acceptance of their Action.
     */
    private fun action(action: Action) = _state.update { state ->
        state.reduce(action).also { logger.d("State: $state -> $it Action: ${action.toString()}") }
    }

    private fun post(action: Action) = loop.post { this.action(action) }

    /**
     * Dispatches on the runtime type of action; each branch calls the private overload with the
     * same name, and overload resolution picks it from the smart-cast Action subtype.
     */
    internal fun ReaderV2Transport.State.reduce(action: Action): ReaderV2Transport.State = when (action) {
        is Action.ConnectToPw -> reduce(action)
        is Action.ConnectedToPw -> reduce(action)
        is Action.PowerInfo -> reduce(action)
        is Action.DisconnectFromPw -> reduce(action)
        is Action.ConnectedToRx -> reduce(action)
        is Action.DisconnectFromRx -> reduce(action)
        is Action.Request -> reduce(action)
        is Action.Response -> reduce(action)
        is Action.Ready -> reduce(action)
        is Action.ListenFor -> reduce(action)
        is Action.Timeout -> reduce(action)
        is Action.RequestFail -> reduce(action)
        is Action.SetEncryption -> reduce(action)
        is Action.Disconnect -> reduce(action)
        is Action.WakeUp -> reduce(action)
        is Action.ListenForPw -> reduce(action)
    }

    /**
     * A connect is accepted only from Disconnected; any other state ignores it, so a second
     * Connect during a session has no effect.
     */
    private fun ReaderV2Transport.State.reduce(pw: Action.ConnectToPw): ReaderV2Transport.State = when (this) {
        is State.Disconnected -> State.ConnectingToPw(pw.name, pw.peripheral)
        else -> this
    }

    /**
     * Bundles the PW reader and the CN reader and writer from the monitor thread into the state;
     * if the connection was cancelled meanwhile, the state is unchanged and the monitor thread
     * closes the handles itself.
     */
    private fun ReaderV2Transport.State.reduce(pw: Action.ConnectedToPw): ReaderV2Transport.State = when (this) {
        is State.ConnectingToPw -> State.ConnectedToPw(name, peripheral, PwConnection(pw.pwReader, pw.cnReader, pw.cnWriter))
        else -> this
    }

    /**
     * The PW monitor thread has ended. If an RX connection is still open, the next state is
     * DisconnectingFromRx with a null pwConnection, so the later DisconnectFromRx lands straight
     * in Disconnected instead of closing PW handles again. DisconnectingFromRx is matched before
     * TransportStateWithRxConnection so its own rxConnection is kept.
     */
    private fun ReaderV2Transport.State.reduce(pw: Action.DisconnectFromPw): ReaderV2Transport.State = when (this) {
        is State.CancellingConnectionAttempt -> State.Disconnected.INSTANCE
        is State.ConnectingToPw -> State.Disconnected.INSTANCE
        is State.DisconnectingFromPw -> State.Disconnected.INSTANCE
        is State.DisconnectingFromRx -> State.DisconnectingFromRx(null, rxConnection)
        is TransportStateWithRxConnection -> State.DisconnectingFromRx(null, rxConnection)
        is TransportStateWithPwConnection -> State.Disconnected.INSTANCE
        else -> throw InvalidTransitionError(this, pw)
    }

    /**
     * The power byte is compared as an Int against the two known values, and any other value
     * leaves the state as it is. Off drops a Sent exchange into DisconnectingFromRx and parks
     * other connected states in AwaitingForPower with the CN value; on moves ConnectedToPw or
     * AwaitingForPower to ConnectingToRx, which starts the RX thread in mutate.
     */
    private fun ReaderV2Transport.State.reduce(info: Action.PowerInfo): ReaderV2Transport.State = when (info.info.toInt()) {
        ReaderV2TransportKt.POWER_STATE_OFF.toInt() -> when (val old = this) {
            is State.Sent -> State.DisconnectingFromRx(old.pwConnection, old.rxConnection)
            is State.ConnectedToPw -> State.AwaitingForPower(old.name, old.peripheral, old.pwConnection, info.cnValue)
            is TransportStateWithRxConnection -> State.AwaitingForPower(old.name, old.peripheral, old.pwConnection, info.cnValue)
            else -> old
        }
        ReaderV2TransportKt.POWER_STATE_ON.toInt() -> when (val old = this) {
            is State.ConnectedToPw -> State.ConnectingToRx(old.name, old.peripheral, old.pwConnection)
            is State.AwaitingForPower -> State.ConnectingToRx(old.name, old.peripheral, old.pwConnection)
            else -> old
        }
        else -> this@reduce
    }

    /**
     * Only ConnectingToRx accepts the opened RX reader and TX writer; the RX thread closes them
     * itself when this yields no change.
     */
    private fun ReaderV2Transport.State.reduce(rx: Action.ConnectedToRx): ReaderV2Transport.State = when (this) {
        is State.ConnectingToRx -> State.ConnectedToRx(name, peripheral, pwConnection, RxConnection(rx.reader, rx.writer))
        else -> this
    }

    /**
     * The RX thread has ended. A live RX connection leads on to closing PW, a failed RX attempt in
     * ConnectingToRx falls back to ConnectedToPw so a later power-on event can retry, and
     * ConnectedToPw stays as it is.
     */
    private fun ReaderV2Transport.State.reduce(rx: Action.DisconnectFromRx): ReaderV2Transport.State = when (val old = this) {
        is State.ConnectedToPw -> old
        else -> when (old) {
            is State.DisconnectingFromRx -> when (old.pwConnection) {
                // A null pwConnection means the PW side already ended, so nothing is left to
                // close.
                null -> State.Disconnected.INSTANCE
                else -> State.DisconnectingFromPw(old.pwConnection)
            }
            is TransportStateWithRxConnection -> State.DisconnectingFromPw(old.pwConnection)
            is State.ConnectingToRx -> State.ConnectedToPw(old.name, old.peripheral, old.pwConnection)
            else -> old
        }
    }

    /**
     * New requests are taken only when the channel is idle: from ConnectedToRx or Encrypted, or
     * from Received when no command is pending and the last response carries sequence 0, the
     * unsolicited case. A request in AwaitingForPower tears down the PW connection, and states
     * that are already disconnecting ignore it.
     */
    private fun ReaderV2Transport.State.reduce(request: Action.Request)  = when (val old = this) {
        is State.Encrypted -> State.Sent(old.name, old.peripheral, old.pwConnection, old.rxConnection, old.encryption, request.command, request.waitForResponse)
        is State.ConnectedToRx -> State.Sent(old.name, old.peripheral, old.pwConnection, old.rxConnection, null, request.command, request.waitForResponse)
        is State.Received -> when {
            old.command != null || old.response.sequence != 0.toShort() -> throw InvalidTransitionError(this, request)
            else -> State.Sent(old.name, old.peripheral, old.pwConnection, old.rxConnection, old.encryption, request.command, request.waitForResponse)
        }
        is State.AwaitingForPower -> State.DisconnectingFromPw(old.pwConnection)
        is State.DisconnectingFromRx -> old
        is State.DisconnectingFromPw -> old
        is State.Disconnected -> old
        else -> throw InvalidTransitionError(this, request)
    }

    /**
     * Handles a container from the RX thread. A bad CRC or a nonzero status closes RX at once.
     * Otherwise the container is decoded, decrypted first when it is an
     * EncryptedResponseContainer, and the state moves to Received, keeping whichever command is
     * still waiting for its answer.
     */
    private fun ReaderV2Transport.State.reduce(response: Action.Response): ReaderV2Transport.State = when (this) {
        is State.AwaitingForPower,
        is State.DisconnectingFromRx,
        is State.DisconnectingFromPw -> this
        // Any remaining state must hold an RX connection; the smart cast gives the branches below
        // access to pwConnection and rxConnection.
        !is TransportStateWithRxConnection -> throw AssertionError("Received command in unappropriated state")
        else -> when {
            !response.response.isValid() -> {
                logger.e("Invalid CRC in received container")
                State.DisconnectingFromRx(pwConnection, rxConnection)
            }
            response.response.status != 0 -> {
                logger.e("Unmanageable error received from peripheral ${response.response.status}")
                State.DisconnectingFromRx(pwConnection, rxConnection)
            }
            else -> {
                // An encrypted container is accepted only when the state holds a non-null
                // encryption; either way the early return closes RX without producing Received.
                val command = when (response.response) {
                    is EncryptedResponseContainer -> when (this) {
                        is TransportStateWithEncryption -> {
                            encryption?.let { response.response.decrypt(it).toCommand() } ?: run {
                                logger.e("Encrypted command received while encryption is not set to current state [${this::class.java.simpleName}]")
                                return State.DisconnectingFromRx(pwConnection, rxConnection)
                            }
                        }
                        else -> {
                            logger.e("Encrypted command received while we don't have encrypted connection [${this::class.java.simpleName}]")
                            return State.DisconnectingFromRx(pwConnection, rxConnection)
                        }
                    }
                    is PlainResponseContainer -> {
                        response.response.toCommand()
                    }
                    else -> throw AssertionError("Unsupported container type " + response.response::class.java.toString())
                }
                logger.d("App <- Reader $command")
                when (val old = this) {
                    is State.ConnectedToRx -> State.Received(old.name, old.peripheral, old.pwConnection, old.rxConnection, null, null, command)
                    is State.Encrypted -> State.Received(old.name, old.peripheral, old.pwConnection, old.rxConnection, old.encryption, null, command)
                    is State.Sent -> State.Received(old.name, old.peripheral, old.pwConnection, old.rxConnection, old.encryption, old.command, command)
                    is State.Received -> {
                        // Responses can arrive faster than the queued Ready from mutate. For
                        // example, with command sequence 5 and the last response also 5, a new
                        // response clears the pending command because 5 was already answered; with
                        // the last response at 0, command 5 stays pending.
                        if (old.command != null && old.command.sequence == old.response.sequence) {
                            // The pending command was already answered by the previous response
                            State.Received(old.name, old.peripheral, old.pwConnection, old.rxConnection, old.encryption, null, command)
                        } else {
                            State.Received(old.name, old.peripheral, old.pwConnection, old.rxConnection, old.encryption, old.command, command)
                        }
                    }
                    is State.NotSent -> {
                        // After a failed write, a sequence-0 message is still delivered as
                        // unsolicited, a reply carrying the failed command's sequence closes RX,
                        // and any other sequence is treated as an invalid transition.
                        when (command.sequence) {
                            0.toShort() -> {
                                // This is unsolicited message
                                State.Received(old.name, old.peripheral, old.pwConnection, old.rxConnection, old.encryption, null, command)
                            }
                            old.command.sequence -> {
                                // Response to a command that failed to be sent
                                State.DisconnectingFromRx(old.pwConnection, old.rxConnection)
                            }
                            else -> {
                                // Response with unknown sequence
                                throw InvalidTransitionError(this, response)
                            }
                        }
                    }
                    else -> {
                        throw InvalidTransitionError(this, response)
                    }
                }
            }
        }
    }

    /**
     * Ready returns the channel to ConnectedToRx or Encrypted, depending on whether encryption is
     * set. Received and Sent compare by identity (===), so a Ready queued for an earlier response
     * or command cannot release a newer exchange.
     */
    private fun ReaderV2Transport.State.reduce(ready: Action.Ready): ReaderV2Transport.State = when (this) {
        is State.Received -> when {
            ready.command === response -> if (encryption == null) State.ConnectedToRx(name, peripheral, pwConnection, rxConnection) else State.Encrypted(name, peripheral, pwConnection, rxConnection, encryption)
            else -> this
        }
        is State.Timeout -> if (encryption == null) State.ConnectedToRx(name, peripheral, pwConnection, rxConnection) else State.Encrypted(name, peripheral, pwConnection, rxConnection, encryption)
        is State.NotSent -> if (encryption == null) State.ConnectedToRx(name, peripheral, pwConnection, rxConnection) else State.Encrypted(name, peripheral, pwConnection, rxConnection, encryption)
        is State.Sent -> when {
            ready.command === command -> when {
                // A fire-and-forget send is released by its own Ready; receiving that Ready for a
                // command that waits for a response counts as an invalid transition.
                waitForResponse -> throw InvalidTransitionError(this, ready)
                encryption == null -> State.ConnectedToRx(name, peripheral, pwConnection, rxConnection)
                else -> State.Encrypted(name, peripheral, pwConnection, rxConnection, encryption)
            }
            else -> this
        }
        is State.Encrypted,
        is State.ConnectedToRx,
        is State.AwaitingForPower,
        is State.DisconnectingFromRx,
        is State.DisconnectingFromPw,
        is State.Disconnected -> this
        else -> throw InvalidTransitionError(this, ready)
    }

    /**
     * mutate posts ListenFor when a response did not match the pending command. This returns to
     * Sent with waitForResponse true, and because the previous state is Received with a command,
     * the Sent branch in mutate neither resends nor schedules a new timeout, so the first timer
     * keeps running.
     */
    private fun ReaderV2Transport.State.reduce(lf: Action.ListenFor): ReaderV2Transport.State = when (this) {
        is State.AwaitingForPower,
        is State.DisconnectingFromRx,
        is State.DisconnectingFromPw,
        is State.Disconnected -> this
        is State.Received -> when {
            response === lf.response -> State.Sent(name, peripheral, pwConnection, rxConnection, encryption, lf.command, true)
            else -> this
        }
        else -> throw InvalidTransitionError(this, lf)
    }

    private fun ReaderV2Transport.State.reduce(timeout: Action.Timeout): ReaderV2Transport.State = when (this) {
        is State.Sent -> when {
            // Only a timeout for the same command instance applies; a timer from an earlier
            // exchange that fires late is ignored.
            this.command === timeout.command -> State.Timeout(name, peripheral, pwConnection, rxConnection, encryption, this.command)
            else -> this
        }
        else -> this
    }

    /**
     * The write in mutate threw; NotSent keeps the command so a late reply with its sequence can
     * be recognised in the Response reducer.
     */
    private fun ReaderV2Transport.State.reduce(fail: Action.RequestFail): ReaderV2Transport.State = when (this) {
        is State.Sent -> State.NotSent(name, peripheral, pwConnection, rxConnection, encryption, command)
        is State.AwaitingForPower,
        is State.Disconnected,
        is State.DisconnectingFromRx,
        is State.DisconnectingFromPw -> this
        else -> throw InvalidTransitionError(this, fail)
    }

    /**
     * Encryption is set only on a plain RX connection; in every other state SetEncryption is
     * dropped without notice.
     */
    private fun ReaderV2Transport.State.reduce(encryption: Action.SetEncryption): ReaderV2Transport.State = when (this) {
        is State.ConnectedToRx -> State.Encrypted(name, peripheral, pwConnection, rxConnection, encryption.encryption)
        else -> this
    }

    /**
     * Only AwaitingForPower can wake the reader, and it carries the CN value into WakingUp;
     * connected states ignore the command, and any other state throws.
     */
    private fun ReaderV2Transport.State.reduce(wakeUp: Action.WakeUp): ReaderV2Transport.State = when (this) {
        is State.AwaitingForPower -> State.WakingUp(name, peripheral, pwConnection, cnValue, wakeUp.data)
        is TransportStateWithRxConnection -> this
        else -> throw InvalidTransitionError(this, wakeUp)
    }

    /**
     * Posted by mutate after the wake-up bytes are written, this returns to AwaitingForPower so
     * that the next power-on byte can start RX.
     */
    private fun ReaderV2Transport.State.reduce(pw: Action.ListenForPw): ReaderV2Transport.State = when (this) {
        is State.WakingUp -> State.AwaitingForPower(name, peripheral, pwConnection, cnValue)
        is State.DisconnectingFromRx,
        is State.DisconnectingFromPw,
        is State.Disconnected -> this
        else -> throw InvalidTransitionError(this, pw)
    }

    /**
     * Disconnect tears down from the innermost open link outward: RX first if present, else PW. A
     * pending PW attempt becomes CancellingConnectionAttempt, which the later DisconnectFromPw
     * turns into Disconnected.
     */
    private fun ReaderV2Transport.State.reduce(disconnect: Action.Disconnect): ReaderV2Transport.State = when (this) {
        is State.DisconnectingFromRx,
        is State.DisconnectingFromPw,
        is State.Disconnected -> this
        is TransportStateWithRxConnection -> State.DisconnectingFromRx(pwConnection, rxConnection)
        is TransportStateWithPwConnection -> State.DisconnectingFromPw(pwConnection)
        is State.ConnectingToPw -> State.CancellingConnectionAttempt.INSTANCE
        else -> State.Disconnected.INSTANCE
    }

    /**
     * Side effects keyed on the new state, with the old state used to tell a real entry from a
     * repeat. The Connecting branches start one thread per entry and throw on re-entry, so the PW
     * monitor and RX reader are never started twice.
     */
    internal fun mutate(state: ReaderV2Transport.State, newState: ReaderV2Transport.State) = when (newState) {
        is State.ConnectingToPw -> when (state) {
            is State.ConnectingToPw -> throw AssertionError("The state transition is not allowed")
            else -> MonitoredThreads.thread(
                "${newState.name}-${hashCode()}-pw-monitor"
            ) { doReadPowerState(newState.peripheral) }.start()
        }
        is State.ConnectingToRx -> when (state) {
            is State.ConnectingToRx -> throw AssertionError("The state transition is not allowed")
            else -> MonitoredThreads.thread(
                "${newState.name}-${hashCode()}-rx-reader"
            ) { doReadData(newState.peripheral) }.start()
        }
        is State.Sent -> when {
            // The command is written only when entering Sent from an idle state; entering Sent
            // through ListenFor skips the write.
            state is State.ConnectedToRx || state is State.Encrypted || (state is State.Received && state.command == null) -> {
                logger.d("App -> Reader ${newState.command}")
                try {
                    // Encrypts with the state's encryption, which may be null, and writes the
                    // frame to the TX characteristic on the loop thread.
                    newState.command.encrypt(newState.encryption, 0).write(newState.rxConnection.txWriter)
                    if (newState.waitForResponse) {
                        // Arms one timeout under tag that posts Timeout for this exact command
                        // instance; the matching response cancels it below.
                        loop.schedule(tag, ReaderV2TransportKt.COMMAND_TIMEOUT_SEC, TimeUnit.SECONDS) { post(Action.Timeout(newState.command)) }
                    } else {
                        post(Action.Ready(newState.command))
                    }
                } catch (e: IOException) {
                    logger.e("Error sending data", e)
                    // RequestFail moves Sent to NotSent, whose entry below then posts Ready(null)
                    // to free the channel.
                    post(Action.RequestFail)
                }
            }
            else -> Unit
        }
        is State.Received -> when (newState.command) {
            // With nothing pending, the response is released at once; passing the same instance
            // satisfies the identity check in the Ready reducer.
            null -> post(Action.Ready(command = newState.response))
            else -> when (newState.command.sequence) {
                // Sequences match, for example sent 7 and received 7, so the timer is cancelled; a
                // mismatch such as 0 against 7 keeps waiting.
                newState.response.sequence -> {
                    // Response matches the sent command
                    loop.cancel(tag)
                    post(action = Action.Ready(command = newState.response))
                }
                else -> {
                    // Response belongs to another command, keep waiting for the sent one
                    post(action = Action.ListenFor(newState.command, newState.response))
                }
            }
        }
        is State.WakingUp -> when {
            else -> try {
                // Writes the wake-up bytes to the CN characteristic; a write failure queues
                // Disconnect instead of ListenForPw.
                newState.pwConnection.cnWriter.write(
                    DataChunk.wrap(newState.command)
                )
                post(Action.ListenForPw)
            } catch (e: IOException) {
                logger.e("Error sending waking up sequence", e)
                post(Action.Disconnect)
            }
        }
        is State.Timeout, is State.NotSent -> post(Action.Ready(null))
        is State.AwaitingForPower -> when (state) {
            is TransportStateWithRxConnection -> with(state) {
                // Power went off while RX was open; the RX handles of the old state are closed
                // because AwaitingForPower does not keep them.
                rxConnection.rxReader.close()
                rxConnection.txWriter.close()
            }
            else -> Unit
        }
        is State.DisconnectingFromRx -> when (state) {
            is State.DisconnectingFromRx -> when {
                // The DisconnectFromPw reducer can re-enter DisconnectingFromRx only with a null
                // pwConnection; anything else reaching here fails the assertion, and the RX
                // handles are not closed a second time.
                newState.pwConnection != null -> throw AssertionError()
                else -> Unit
            }
            else -> with(newState.rxConnection) {
                rxReader.close()
                txWriter.close()
            }
        }
        is State.DisconnectingFromPw -> when (state) {
            is State.DisconnectingFromPw -> throw AssertionError()
            else -> with(newState.pwConnection) {
                // All three PW-side handles are closed once on entry; a repeated
                // DisconnectingFromPw fails the assertion.
                pwReader.close()
                cnReader.close()
                cnWriter.close()
            }
        }
        else -> Unit
    }

    /**
     * Runs on the PW monitor thread. It opens CN for reading and writing, reads the CN value once,
     * then opens PW, reports ConnectedToPw, and turns each one-byte PW chunk into PowerInfo. Every
     * path that does not rethrow ends with DisconnectFromPw.
     */
    private fun doReadPowerState(peripheral: Peripheral) {
        logger.d("Starting power state reader thread")
        // Declared outside try so the catch block can close it; as a captured var it cannot be
        // smart-cast inside the lambdas, hence the !! below.
        var cnReader: CharacteristicValueReader? = null
        @Suppress("TooGenericExceptionCaught", "SwallowedException")
        try {
            peripheral
                .services
                .firstOrNull { it.uuid == ReaderV2TransportKt.getDATECS_V2_MAIN_SERVICE_UUID() }
                ?.let { service ->
                    val cnCharacteristic = service
                        .characteristics
                        .firstOrNull { it.uuid == ReaderV2TransportKt.DATECS_V2_CHARACTERISTIC_CN }
                    cnCharacteristic?.let {
                        cnReader = (it as? StreamableCharacteristic)?.newReader()
                        val cnValue = cnReader?.read()?.copyOfRange()
                        val cnWriter: CharacteristicValueWriter? = (it as? WritableCharacteristic)?.newWriter()
                        // All three CN pieces are required; partial handles are closed and the
                        // thread goes on to DisconnectFromPw without ever reporting a connection.
                        if (cnValue == null || cnReader == null || cnWriter == null) {
                            cnReader?.close()
                            cnWriter?.close()
                            logger.e("Can't get CN characteristic value")
                        } else {
                            service
                                .characteristics
                                .firstOrNull { it.uuid == ReaderV2TransportKt.DATECS_V2_CHARACTERISTIC_PW }
                                ?.let { characteristic ->
                                    (characteristic as? StreamableCharacteristic)
                                        ?.newReader()
                                        ?.let { pwReader ->
                                            pwReader.use {
                                                logger.d("Connection to PW is established")
                                                // When the reducer leaves the state unchanged, for
                                                // example after a cancel, the handles are closed at
                                                // once instead of being read.
                                                if (action(Action.ConnectedToPw(pwReader, cnReader!!, cnWriter))) {
                                                    try {
                                                        // The sequence ends when read returns null. Chunks
                                                        // of any other size are logged and dropped, and each
                                                        // single-byte chunk is reduced right here on this
                                                        // thread.
                                                        generateSequence { pwReader.read() }
                                                            .map { it.also { logger.d("New power info: $it") } }
                                                            .filter { chunk -> chunk.size == 1 }
                                                            .map { chunk -> Action.PowerInfo(chunk[0], cnValue) }
                                                            .forEach { action(it) }
                                                    } finally {
                                                        cnReader?.close()
                                                        cnWriter.close()
                                                    }
                                                } else {
                                                    pwReader.close()
                                                    cnReader?.close()
                                                    cnWriter.close()
                                                }
                                            }
                                        }
                                }
                        }
                    }
                }
        } catch (e: Exception) {
            // Only I/O and security failures are absorbed and lead to DisconnectFromPw; any other
            // exception is rethrown, and then DisconnectFromPw is not reported.
            when (e) {
                is IOException,
                is SecurityException -> {
                    logger.e("PW characteristic closed", e)
                    cnReader?.close()
                }
                else -> throw e
            }
        }
        action(Action.DisconnectFromPw)
        logger.d("Finishing power state reader thread")
    }

    /**
     * Runs on the RX reader thread: it looks up the TX writer and the RX reader on the main
     * service, then hands both to finish, which owns them from then on.
     */
    private fun doReadData(peripheral: Peripheral) {
        logger.d("Starting RX reader thread")
        var rxReader: CroneCommandReaderV2? = null
        var writer: CharacteristicValueWriter? = null
        @Suppress("TooGenericExceptionCaught", "SwallowedException")
        try {
            peripheral.services.firstOrNull { service ->
                service.uuid == ReaderV2TransportKt.getDATECS_V2_MAIN_SERVICE_UUID()
            }?.let { service ->
                writer = service.characteristics.firstOrNull { characteristic ->
                    characteristic.uuid == ReaderV2TransportKt.DATECS_V2_CHARACTERISTIC_TX
                }?.let { characteristic ->
                    (characteristic as? WritableCharacteristic)
                }?.newWriter()
                rxReader = service.characteristics.firstOrNull { characteristic ->
                        characteristic.uuid == ReaderV2TransportKt.DATECS_V2_CHARACTERISTIC_RX
                    }?.let { characteristic ->
                        (characteristic as? StreamableCharacteristic)
                    }?.let { characteristic ->
                        CroneCommandReaderV2(characteristic.newReader())
                    }
            }
        } catch (e: Exception) {
            when (e) {
                is IOException,
                is SecurityException -> {
                    logger.e("Can't open RX or TX characteristic", e)
                    writer?.close()
                    // A failure while opening still goes through finish, so DisconnectFromRx is
                    // reported and the state can leave ConnectingToRx.
                    return finish(null, null)
                }
                else -> throw e
            }
        }
        finish(rxReader, writer)
    }

    /**
     * Closes whichever handle was opened alone, or, when both exist, reports ConnectedToRx and
     * reduces each container read until read returns null or throws IOException. It ends by
     * reporting DisconnectFromRx.
     */
    private fun finish(rxReader: CroneCommandReaderV2?, writer: CharacteristicValueWriter?) {
        when (writer) {
            null -> rxReader?.close()
            else -> when {
                rxReader == null -> writer.close()
                else -> {
                    logger.d("Connections to RX and TX are established")
                    // false means the state machine did not accept the connection, for example
                    // because it is already disconnecting, so both handles are closed here.
                    if (action(Action.ConnectedToRx(rxReader, writer))) {
                        @Suppress("TooGenericExceptionCaught", "SwallowedException")
                        try {
                            generateSequence { rxReader.read() }
                                .map { Action.Response(it) }
                                .forEach { action(it) }
                        } catch (e: IOException) {
                            logger.e("Error while reading from RX", e)
                        }
                    } else {
                        logger.d("Reader is in wrong state. Closing RX and TX characteristics")
                        rxReader.close()
                        writer.close()
                    }
                }
            }
        }
        logger.d("Stopping RX reader thread")
        action(Action.DisconnectFromRx)
    }

    /**
     * Raised by the reducers for an Action that is not allowed in the current state; the message
     * carries both, using the short toString of the Action.
     */
    private class InvalidTransitionError(state: ReaderV2Transport.State, action: Action) :
        AssertionError("Action $action is not supported in state $state")

    /**
     * Internal inputs to the reducer. Each toString returns only the type name, so the state log
     * in action prints no payload such as bytes, keys or handles.
     */
    sealed class Action {
        class ConnectToPw(val name: String, val peripheral: Peripheral) : Action() {
            override fun toString(): String = "ConnectToPw"
        }
        class ConnectedToPw(
            val pwReader: CharacteristicValueReader,
            val cnReader: CharacteristicValueReader,
            val cnWriter: CharacteristicValueWriter
        ) : Action() {
            override fun toString(): String = "ConnectedToPw"
        }
        object DisconnectFromPw : Action() {
            override fun toString(): String = "DisconnectFromPw"
        }
        class ConnectedToRx(
            val reader: CroneCommandReaderV2,
            val writer: CharacteristicValueWriter
        ) : Action() {
            override fun toString(): String = "ConnectedToRx"
        }
        object DisconnectFromRx : Action() {
            override fun toString(): String = "DisconnectFromRx"
        }
        class SetEncryption(val encryption: ChannelEncryption) : Action() {
            override fun toString(): String = "SetEncryption"
        }
        /**
         * cnValue is the CN value read once at connect; it goes into AwaitingForPower and
         * WakingUp.
         */
        class PowerInfo(val info: Byte, val cnValue: ByteArray) : Action() {
            override fun toString(): String = "PowerInfo"
        }
        class Request(val command: CroneCommand, val waitForResponse: Boolean) : Action() {
            override fun toString(): String = "Request"
        }
        class Response(val response: ResponseContainer) : Action() {
            override fun toString(): String = "Response"
        }
        class Timeout(val command: CroneCommand) : Action() {
            override fun toString(): String = "Timeout"
        }
        object RequestFail : Action() {
            override fun toString(): String = "RequestFail"
        }
        /**
         * A null command is used only to release Timeout and NotSent, whose reducers do not check
         * it.
         */
        class Ready(val command: CroneCommand?) : Action() {
            override fun toString(): String = "Ready"
        }
        /**
         * Holds the still-pending command and the response that did not match it; the reducer acts
         * only if response is the current one by identity.
         */
        class ListenFor(val command: CroneCommand, val response: CroneCommand) : Action() {
            override fun toString(): String = "ListenFor"
        }
        class WakeUp(val data: ByteArray) : Action() {
            override fun toString(): String = "WakeUp"
        }
        object ListenForPw : Action() {
            override fun toString(): String = "ListenForPw"
        }
        object Disconnect : Action() {
            override fun toString(): String = "Disconnect"
        }
    }
}
