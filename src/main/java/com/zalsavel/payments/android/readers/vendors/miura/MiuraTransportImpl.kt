/*
 * Runs a serial-port link to a card reader over a Bluetooth peripheral as a state machine driven
 * by a reducer. Outside commands become Actions posted onto the events loop, and reduce picks the
 * next state for each pair of state and action. mutate, registered with the mutable state,
 * performs the side effects of each transition: starting the worker thread, writing a request,
 * arming or cancelling the response timeout, and closing the channel. Those side effects post
 * further Actions, so a request runs Ready -> Sent -> Received, Timeout or NotSent -> Ready. A
 * worker thread opens the characteristic, reports Connected, feeds each container it reads back as
 * a Response, and reports Disconnected when it stops.
 */
package com.zalsavel.payments.android.readers.vendors.miura

import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.thread.MonitoredThreads
import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.bluetooth.CharacteristicValueWriter
import com.zalsavel.payments.android.bluetooth.Peripheral
import com.zalsavel.payments.android.bluetooth.StreamableCharacteristic
import com.zalsavel.payments.android.bluetooth.WritableCharacteristic
import com.zalsavel.payments.android.bluetooth.classic.DeviceIsNotBondedException
import com.zalsavel.payments.android.readers.vendors.miura.command.MiuraContainerReader
import com.zalsavel.payments.android.readers.vendors.miura.command.RequestContainer
import com.zalsavel.payments.android.readers.vendors.miura.command.ResponseContainer
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * tag prefixes the log lines and is also the key under which the response timeout is scheduled and
 * cancelled on the loop.
 */
internal class MiuraTransportImpl(private val tag: String, private val loop: EventsLoop) : MiuraTransport {

    private val logger = MiuraReaderTransportKt.getMiuraReaderTransport(Log).get("[$tag]")

    /**
     * Starts Disconnected; mutate is handed over as the callback that receives the old and new
     * state of a transition.
     */
    private val _state = MutableState.create<MiuraTransport.State>(MiuraTransport.State.Disconnected, ::mutate)

    override val state: com.zalsavel.android.commons.state.State<MiuraTransport.State> = _state

    /**
     * This only translates and posts the command, so the state change happens later on the loop
     * thread and state read right after this call may not show it yet.
     */
    override fun command(command: MiuraTransport.Command) {
        logger.d("Command: ${command.javaClass.simpleName}")

        val action = when (command) {
            is MiuraTransport.Command.Connect -> Action.Connect(command.name, command.peripheral)
            is MiuraTransport.Command.Send -> Action.Request(command.container, command.noResponse)
            is MiuraTransport.Command.Disconnect -> Action.Disconnect
        }
        post(action)
    }

    /**
     * Applies one action at once on the calling thread and returns what the state update returns;
     * doReadData calls this directly so it can test the result after Connected, while other paths
     * go through post.
     */
    private fun action(action: Action) =
            _state.update { state ->
                reduce(state, action).also {
                    logger.d("State: $state -> $it Action: $action")
                }
            }

    private fun post(action: Action): Unit = loop.post { action(action) }

    sealed class Action {
        class Connect(val name: String, val peripheral: Peripheral) : Action() {
            override fun toString(): String = "Connect($name)"
        }

        class Connected(val reader: MiuraContainerReader, val writer: CharacteristicValueWriter) : Action() {
            override fun toString(): String = "Connected"
        }

        class Request(val container: RequestContainer, val noResponse: Boolean) : Action() {
            override fun toString(): String = "Request[$noResponse]"
        }

        class Response(val container: ResponseContainer) : Action() {
            override fun toString(): String = "Response"
        }

        class Timeout(val container: RequestContainer) : Action() {
            override fun toString(): String = "Timeout"
        }

        object RequestFail : Action() {
            override fun toString(): String = "RequestFail"
        }

        class ListenFor(val container: RequestContainer, val response: ResponseContainer) : Action() {
            override fun toString(): String = "ListenFor"
        }

        class Ready(val container: ResponseContainer?) : Action() {
            override fun toString(): String = "Ready"
        }

        object Disconnect : Action() {
            override fun toString(): String = "Disconnect"
        }

        object Disconnected : Action() {
            override fun toString(): String = "Disconnected"
        }

        object NotPaired : Action() {
            override fun toString(): String = "NotPaired"
        }
    }

    /**
     * The when is exhaustive over the sealed Action type, so a new Action subclass must get a
     * branch here before the code compiles.
     */
    internal fun reduce(state: MiuraTransport.State, action: Action): MiuraTransport.State =
            when (action) {
                is Action.Connect -> reduce(state, action)
                is Action.Connected -> reduce(state, action)
                is Action.Request -> reduce(state, action)
                is Action.Response -> reduce(state, action)
                is Action.ListenFor -> reduce(state, action)
                is Action.Ready -> reduce(state, action)
                is Action.RequestFail -> reduce(state, action)
                is Action.Timeout -> reduce(state, action)
                is Action.Disconnect -> reduce(state, action)
                is Action.Disconnected -> reduce(state, action)
                is Action.NotPaired -> reduce(state, action)
            }

    /**
     * Connect in any other state is ignored, including Invalid, which lasts until the worker
     * reports Disconnected.
     */
    private fun reduce(state: MiuraTransport.State, connect: Action.Connect): MiuraTransport.State = when (state) {
        is MiuraTransport.State.Disconnected -> MiuraTransport.State.Connecting(connect.name, connect.peripheral)
        else -> state
    }

    /**
     * If the state already left Connecting, for example after Disconnect, it stays as it is, and
     * the worker uses the update result to decide whether to keep the streams.
     */
    private fun reduce(state: MiuraTransport.State, connected: Action.Connected): MiuraTransport.State = when (state) {
        is MiuraTransport.State.Connecting -> MiuraTransport.State.Ready(connected.reader, connected.writer)
        else -> state
    }

    /**
     * Only one request may be in flight: a Send while Sent, Received, Timeout, NotSent, Connecting
     * or Invalid throws, so callers must wait for Ready.
     */
    private fun reduce(state: MiuraTransport.State, request: Action.Request): MiuraTransport.State = when (state) {
        is MiuraTransport.State.Ready -> MiuraTransport.State.Sent(state.reader, state.writer, request.container, request.noResponse)
        is MiuraTransport.State.Disconnecting,
        is MiuraTransport.State.Disconnected -> state
        else -> throw UnsupportedActionException(state, request)
    }

    private fun reduce(state: MiuraTransport.State, response: Action.Response): MiuraTransport.State {
        // Data that arrives after a disconnect was requested is dropped.
        if (state is MiuraTransport.State.Disconnecting || state is MiuraTransport.State.Disconnected) return state
        if (state !is MiuraChannel) throw AssertionError("Received command in unappropriated state")

        logger.d("App <- Reader ${response.container}")

        return when {
            state is MiuraTransport.State.Ready -> MiuraTransport.State.Received(state.reader, state.writer, null, response.container)
            // A noResponse request never waits for an answer, so the incoming container is paired
            // with no command.
            state is MiuraTransport.State.Sent && state.noResponse -> MiuraTransport.State.Received(state.reader, state.writer, null, response.container)
            // The awaited reply is paired with its command; mutate then cancels the timeout,
            // unless the container is flagged unsolicited.
            state is MiuraTransport.State.Sent && !state.noResponse -> MiuraTransport.State.Received(state.reader, state.writer, state.command, response.container)
            state is MiuraTransport.State.NotSent && response.container.isUnsolicited -> MiuraTransport.State.Received(state.reader, state.writer, null, response.container)
            // A solicited container arriving after a failed write ends the connection.
            state is MiuraTransport.State.NotSent -> MiuraTransport.State.Disconnecting
            state is MiuraTransport.State.Received -> when {
                // If the previous Received already paired the command with a solicited reply, that
                // exchange is over and the new container carries no command; otherwise the earlier
                // container was unsolicited or commandless, and the pending command stays
                // attached.
                state.command != null && !state.response.isUnsolicited -> MiuraTransport.State.Received(state.reader, state.writer, null, response.container)
                else -> MiuraTransport.State.Received(state.reader, state.writer, state.command, response.container)
            }
            else -> throw UnsupportedActionException(state, response)
        }
    }

    private fun reduce(state: MiuraTransport.State, ready: Action.Ready): MiuraTransport.State = when {
        state is MiuraTransport.State.Timeout -> MiuraTransport.State.Ready(state.reader, state.writer)
        state is MiuraTransport.State.NotSent -> MiuraTransport.State.Ready(state.reader, state.writer)
        state is MiuraTransport.State.Received -> when {
            // Identity check: Received(A) posts Ready(A), but if B arrives first the state becomes
            // Received(B), and the late Ready(A) must not end it.
            state.response === ready.container -> MiuraTransport.State.Ready(state.reader, state.writer)
            else -> state
        }
        // A Sent that awaits a reply should only leave through Response, Timeout or RequestFail,
        // because mutate posts Ready(null) after a write only for noResponse requests.
        state is MiuraTransport.State.Sent -> when {
            state.noResponse -> MiuraTransport.State.Ready(state.reader, state.writer)
            else -> throw AssertionError()
        }
        state is MiuraTransport.State.Disconnecting ||
        state is MiuraTransport.State.Disconnected ||
        state is MiuraTransport.State.Ready ||
        state is MiuraTransport.State.Invalid -> state
        else -> throw UnsupportedActionException(state, ready)
    }

    private fun reduce(state: MiuraTransport.State, listenFor: Action.ListenFor): MiuraTransport.State = when {
        state is MiuraTransport.State.Received -> when {
            // An unsolicited container came while a command was pending: return to Sent with the
            // same command; mutate skips the write on a Received -> Sent transition, so the
            // timeout already running keeps counting.
            state.response === listenFor.response -> MiuraTransport.State.Sent(state.reader, state.writer, listenFor.container, false)
            else -> state
        }
        state is MiuraTransport.State.Disconnecting ||
        state is MiuraTransport.State.Disconnected ||
        state is MiuraTransport.State.Invalid -> state
        else -> throw UnsupportedActionException(state, listenFor)
    }

    /**
     * NotSent keeps the command, so a solicited reply that arrives later can be detected and lead
     * to disconnect.
     */
    private fun reduce(state: MiuraTransport.State, fail: Action.RequestFail): MiuraTransport.State = when {
        state is MiuraTransport.State.Sent -> MiuraTransport.State.NotSent(state.reader, state.writer, state.command)
        state is MiuraTransport.State.Disconnected ||
        state is MiuraTransport.State.Disconnecting ||
        state is MiuraTransport.State.Invalid -> state
        else -> throw UnsupportedActionException(state, fail)
    }

    private fun reduce(state: MiuraTransport.State, timeout: Action.Timeout): MiuraTransport.State = when {
        // The identity match stops a timeout scheduled for an earlier command from firing on a
        // later one.
        state is MiuraTransport.State.Sent && state.command === timeout.container -> MiuraTransport.State.Timeout(state.reader, state.writer, state.command)
        else -> state
    }

    /**
     * Reached from any state, so the worker's final report also resets Invalid.
     */
    private fun reduce(state: MiuraTransport.State, disconnected: Action.Disconnected): MiuraTransport.State = MiuraTransport.State.Disconnected

    private fun reduce(state: MiuraTransport.State, disconnect: Action.Disconnect): MiuraTransport.State = when (state) {
        is MiuraTransport.State.Disconnecting,
        is MiuraTransport.State.Disconnected -> state
        else -> MiuraTransport.State.Disconnecting
    }

    private fun reduce(state: MiuraTransport.State, paired: Action.NotPaired): MiuraTransport.State {
        if (state is MiuraTransport.State.Disconnecting) return state
        // The lambda throws UnsupportedActionException itself instead of building a message, so a
        // wrong state raises that error rather than IllegalStateException.
        check(state is MiuraTransport.State.Connecting) { throw UnsupportedActionException(state, paired) }
        return MiuraTransport.State.Invalid
    }

    /**
     * Runs the side effects of a transition; the branches are tried in order and only the first
     * match runs, and most post follow-up actions instead of applying them directly.
     */
    private fun mutate(state: MiuraTransport.State, newState: MiuraTransport.State) {
        when {
            newState is MiuraTransport.State.Connecting -> when {
                state is MiuraTransport.State.Connecting -> throw AssertionError("The state transition is not allowed")
                else -> MonitoredThreads.thread(newState.name + "-" + hashCode() + "-worker") {
                    doReadData(newState.peripheral)
                }.start()
            }
            newState is MiuraTransport.State.Disconnected || newState is MiuraTransport.State.Disconnecting -> when {
                // Leaving any state that holds the channel toward Disconnecting or Disconnected
                // closes both streams here.
                state is MiuraChannel -> {
                    state.reader.close()
                    state.writer.close()
                }
            }
            newState is MiuraTransport.State.Sent -> when (state) {
                is MiuraTransport.State.Ready -> {
                    logger.d("App -> Reader ${newState.command}")
                    try {
                        // An IOException from the write becomes RequestFail, so the state moves to
                        // NotSent and then back to Ready.
                        newState.command.write(newState.writer)
                        when {
                            newState.noResponse -> post(Action.Ready(null))
                            else -> loop.schedule(tag, MiuraReaderTransportKt.COMMAND_TIMEOUT_SEC, TimeUnit.SECONDS) {
                                post(Action.Timeout(newState.command))
                            }
                        }
                    } catch (e: IOException) {
                        logger.e("Error sending data", e)
                        post(Action.RequestFail)
                    }
                }
                is MiuraTransport.State.Received -> Unit
                else -> throw AssertionError(state)
            }
            newState is MiuraTransport.State.Received -> when {
                newState.command == null -> post(Action.Ready(newState.response))
                // An unsolicited container while a command is pending: the timeout is left armed
                // and the transport keeps listening.
                newState.response.isUnsolicited -> post(Action.ListenFor(newState.command, newState.response))
                else -> {
                    // The solicited reply arrived, so the pending timeout under tag is cancelled
                    // before returning to Ready.
                    loop.cancel(tag)
                    post(Action.Ready(newState.response))
                }
            }
            // Both failure states go straight back to Ready, so the next Send is accepted.
            newState is MiuraTransport.State.Timeout || newState is MiuraTransport.State.NotSent -> post(Action.Ready(null))
            // Any other transition that leaves a state holding the channel for one without it
            // would leave the streams open.
            state is MiuraChannel && newState !is MiuraChannel -> throw AssertionError("Leaked connection. $state -> $newState")
        }
    }

    /**
     * Runs on the worker thread; it opens the writer and then the reader, reports Connected, and
     * loops on reads until end of stream or an IOException.
     */
    private fun doReadData(peripheral: Peripheral) {
        logger.d("Starting reader thread")

        var writer: CharacteristicValueWriter? = null
        var reader: MiuraContainerReader? = null

        @Suppress("LoopToCallChain")
        connect@ for (s in peripheral.services) {
            // Only the first service with the SPP UUID is checked; the label jumps out even when
            // no matching characteristic is found.
            if (s.uuid == MiuraReaderTransportKt.SPP_UUID) {
                for (ch in s.characteristics) {
                    if (ch.uuid == MiuraReaderTransportKt.SPP_UUID) {
                        val ch = ch
                        // Without a streamable characteristic nothing is opened and the thread
                        // falls through to Disconnected.
                        if (ch !is StreamableCharacteristic) {
                            break@connect
                        }

                        logger.d("Connecting to SPP characteristic")
                        try {
                            writer = (ch as WritableCharacteristic).newWriter()
                        } catch (e: DeviceIsNotBondedException) {
                            // An unbonded device moves Connecting to Invalid; the Disconnected at
                            // the end of the method then resets the state.
                            action(Action.NotPaired)
                            break@connect
                        } catch (e: IOException) {
                            logger.e("Can't open SPP characteristic", e)
                            break@connect
                        }
                        try {
                            reader = MiuraContainerReader.Companion.INSTANCE.create(ch.newReader())
                        } catch (e: DeviceIsNotBondedException) {
                            // The writer was already opened, so it is closed before the method
                            // gives up.
                            writer?.close()
                            action(Action.NotPaired)
                            break@connect
                        } catch (e: IOException) {
                            logger.e("Can't open SPP characteristic", e)
                            writer?.close()
                            writer = null
                            reader = null
                            break@connect
                        }
                        break@connect
                    }
                }
                break@connect
            }
        }

        writer?.let { writer ->
            logger.d("Connection to SPP is established")
            reader?.let { reader ->
                when {
                    // Reading starts only when the update for Connected returns true; otherwise
                    // the streams are closed here.
                    action(Action.Connected(reader, writer)) -> try {
                        while (true) {
                            when (val container = reader.read()) {
                                // A null container means the stream ended, which ends the loop and
                                // leads to Disconnected.
                                null -> break
                                else -> action(Action.Response(container))
                            }
                        }
                    } catch (e: IOException) {
                        logger.e("Error reading data", e)
                    }
                    else -> {
                        logger.d("Reader is in wrong state. Closing SPP")
                        reader.close()
                        writer.close()
                        // Action.Disconnected is applied before returning, so this path does not
                        // leave the state as it is.
                        action(Action.Disconnected)
                        return
                    }
                }
            }
        }
        // Reached after end of stream, a read error or a failed open, so every exit from the
        // worker resets the state.
        action(Action.Disconnected)
        logger.d("Reader thread stopped")
    }

    /**
     * Extends AssertionError, an Error, so handlers that catch Exception or IOException do not
     * catch an unsupported transition.
     */
    private class UnsupportedActionException(state: MiuraTransport.State, action: Action) :
            AssertionError("Action ${action.javaClass} is not supported in state $state")
}
