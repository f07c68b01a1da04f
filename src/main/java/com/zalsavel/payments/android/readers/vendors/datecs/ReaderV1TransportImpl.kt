/*
 * Drives a serial link to a card reader as a state machine. Public commands become actions posted
 * to an event loop, reduce folds each action into the current State, and mutate performs the side
 * effects of the resulting transition. Those side effects write commands, schedule and cancel
 * response timeouts, close streams and post follow-up actions such as Ready or ListenFor, so one
 * request can pass through several states before the link is Ready again. A worker thread started
 * on entering Connecting opens the SPP characteristic, applies Connected, then turns each command
 * read from the reader into a Response until the stream ends or fails, and finally applies
 * Disconnected.
 */
package com.zalsavel.payments.android.readers.vendors.datecs

import com.zalsavel.payments.android.bluetooth.WritableCharacteristic
import com.zalsavel.payments.android.readers.vendors.datecs.ReaderV1Transport.Command
import com.zalsavel.payments.android.readers.vendors.datecs.ReaderV1Transport.State
import com.zalsavel.payments.android.readers.manager.ReadersManagerKt
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.thread.MonitoredThreads
import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.bluetooth.CharacteristicValueWriter
import com.zalsavel.payments.android.bluetooth.Peripheral
import com.zalsavel.payments.android.bluetooth.StreamableCharacteristic
import com.zalsavel.payments.android.bluetooth.classic.DeviceIsNotBondedException
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CroneCommand
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CroneCommandReaderV1
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * The tag names the logger and is the key passed to both loop.schedule and loop.cancel for the
 * response timeout.
 */
internal class ReaderV1TransportImpl(private val tag: String, private val loop: EventsLoop = ReadersManagerKt.getTransport(EventsLoop.Companion)) : ReaderV1Transport {

    private val logger = ReaderV1TransportKt.getDatecsReaderV1Transport(Log).get(tag)
    /**
     * Starts Disconnected; mutate is the transition callback that runs the side effects, which may
     * post further actions.
     */
    private val _state = MutableState.create<State>(State.Disconnected.INSTANCE) { old, new -> mutate(old, new) }
    override fun getState(): com.zalsavel.android.commons.state.State<ReaderV1Transport.State> = _state

    /**
     * Maps each command to an Action and posts it, so the reducer runs on the loop rather than on
     * the caller's thread; an unknown command subtype throws AssertionError at once on the caller.
     */
    override fun command(command: ReaderV1Transport.Command) {
        logger.d("Command: ${command::class.java.simpleName}")
        post(
            when (command) {
                is ReaderV1Transport.Command.Connect -> Action.Connect(command.name, command.peripheral)
                is ReaderV1Transport.Command.Send -> Action.Request(command.command, command.hasResponse)
                is ReaderV1Transport.Command.Disconnect -> Action.Disconnect
                else -> throw AssertionError(command)
            }
        )
    }

    /**
     * Applies one action synchronously on whatever thread calls it; loop-posted actions and the
     * worker thread in doReadData both arrive here. The result of update is returned, and
     * doReadData uses it as a condition.
     */
    private fun action(action: Action) = _state.update { state ->
        reduce(state, action).also { newState -> logger.d("State: $state -> $newState Action: $action") }
    }

    /**
     * Queues the action on the loop instead of applying it now; mutate uses this for every
     * follow-up action.
     */
    private fun post(pendingAction: Action) {
        loop.post { action(pendingAction) }
    }

    /**
     * The when is exhaustive over the sealed Action with no else, so a new Action subtype fails to
     * compile until it is routed here.
     */
    internal fun reduce(state: State, action: Action): State = when (action) {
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
     * Only a Disconnected transport starts connecting; a Connect in any other state, including
     * Invalid, is ignored.
     */
    private fun reduce(state: State, action: Action.Connect) = if (state is State.Disconnected) {
        State.Connecting(action.name, action.peripheral)
    } else {
        state
    }

    /**
     * For example, after a Disconnect has moved the state to Disconnecting, the worker's Connected
     * leaves it unchanged.
     */
    private fun reduce(state: State, action: Action.Connected) = if (state is State.Connecting) {
        State.Ready(action.reader, action.writer)
    } else {
        state
    }

    /**
     * A request is allowed only when nothing is in flight: from Ready, or from a Received with no
     * command and a sequence 0 response that has not yet been cleared by Ready. Requests after
     * Disconnect are dropped; requests while a command is outstanding, timed out or failed, and in
     * Connecting or Invalid, throw.
     */
    private fun reduce(state: State, action: Action.Request) = when (state) {
        is State.Sent,
        is State.NotSent,
        is State.Timeout -> throw InvalidTransitionError(state, action)
        is State.Ready -> State.Sent(state.reader, state.writer, action.command, action.waitForResponse)
        is State.Received -> if (state.command == null && state.response.sequence == 0.toShort()) {
            State.Sent(state.reader, state.writer, action.command, action.waitForResponse)
        } else {
            throw InvalidTransitionError(state, action)
        }
        is State.Disconnecting, is State.Disconnected -> state
        else -> throw InvalidTransitionError(state, action)
    }

    /**
     * Responses after Disconnect are dropped; responses are produced only by the worker after
     * Connected, so any other state without streams is an assertion failure.
     */
    private fun reduce(state: State, action: Action.Response) =
        if (state is State.Disconnecting || state is State.Disconnected) {
            state
        } else if (state !is ReaderWriterSource) {
            throw AssertionError("Received command in unappropriated state")
        } else {
            logger.d("App <- Reader ${action.command}")
            when (state) {
                is State.Ready -> State.Received(state.reader, state.writer, null, action.command)
                is State.Sent -> State.Received(state.reader, state.writer, state.command, action.command)
                is State.NotSent -> if (action.command.sequence == 0.toShort()) {
                    // A sequence 0 response is handled as in Ready, with no command attached, even
                    // though the last send failed.
                    State.Received(state.reader, state.writer, null, action.command)
                } else if (state.command.sequence == action.command.sequence) {
                    // The reader answered the sequence of a command whose write reported failure,
                    // so the link is torn down instead of resuming.
                    State.Disconnecting.INSTANCE
                } else {
                    throw InvalidTransitionError(state, action)
                }
                is State.Received -> if (state.command?.sequence == state.response.sequence) {
                    // If the held command was already answered, the next response starts with no
                    // command; otherwise the command is still awaited. Example: Received(cmd seq
                    // 5, resp seq 5) plus a new response gives command null, while Received(cmd 5,
                    // resp 3) keeps cmd 5. A null command compares unequal here and stays null
                    // through the else branch.
                    State.Received(state.reader, state.writer, null, action.command)
                } else {
                    State.Received(state.reader, state.writer, state.command, action.command)
                }
                else -> {
                    throw InvalidTransitionError(state, action)
                }
            }
        }

    /**
     * From Sent, Ready must carry the same command instance and is legal only for sends that wait
     * for no response; a Ready for another instance leaves the state alone. Ready(null) from
     * Timeout or NotSent matches on the state type only.
     */
    private fun reduce(state: State, action: Action.Ready) = when (state) {
        is State.Timeout -> State.Ready(state.reader, state.writer)
        is State.NotSent -> State.Ready(state.reader, state.writer)
        is State.Sent -> if (action.command === state.command) {
            if (state.waitForResponse) {
                throw InvalidTransitionError(state, action)
            } else {
                State.Ready(state.reader, state.writer)
            }
        } else {
            state
        }
        is State.Received -> if (action.command === state.response) {
            // Identity check: only the Ready posted for this exact response clears it, so a Ready
            // for an older response does not drop a newer one that arrived meanwhile.
            State.Ready(state.reader, state.writer)
        } else {
            state
        }
        is State.Ready, State.Disconnecting.INSTANCE, State.Disconnected.INSTANCE, State.Invalid.INSTANCE -> state
        else -> throw InvalidTransitionError(state, action)
    }

    /**
     * Reached after a response whose sequence differs from the pending command. The state returns
     * to Sent with the same command, and because the old state is a Received holding a command,
     * mutate neither rewrites nor reschedules, so the original timeout keeps running.
     */
    private fun reduce(state: State, action: Action.ListenFor) = when (state) {
        is State.Received -> {
            if (state.response === action.response) {
                State.Sent(state.reader, state.writer, action.command, true)
            } else {
                state
            }
        }
        State.Disconnecting.INSTANCE, State.Disconnected.INSTANCE, State.Invalid.INSTANCE -> {
            state
        }
        else -> throw InvalidTransitionError(state, action)
    }

    /**
     * A write failure in mutate turns Sent into NotSent, keeping the command so a late answer with
     * its sequence can be recognised.
     */
    private fun reduce(state: State, action: Action.RequestFail) = when (state) {
        is State.Sent -> {
            State.NotSent(state.reader, state.writer, state.command)
        }
        State.Disconnected.INSTANCE, State.Disconnecting.INSTANCE, State.Invalid.INSTANCE -> {
            state
        }
        else -> throw InvalidTransitionError(state, action)
    }

    /**
     * Matched by command identity, so a timeout scheduled for an earlier command that fires after
     * the state moved on has no effect.
     */
    private fun reduce(state: State, action: Action.Timeout) = when (state) {
        is State.Sent -> if (state.command === action.command) {
            State.Timeout(state.reader, state.writer, state.command)
        } else {
            state
        }
        else -> state
    }

    /**
     * Unconditional; mutate closes the streams if the previous state still held them.
     */
    private fun reduce(state: State, action: Action.Disconnected) = State.Disconnected.INSTANCE

    /**
     * A repeated Disconnect, or one after the link dropped, leaves the state as it is.
     */
    private fun reduce(state: State, action: Action.Disconnect) = if (state is State.Disconnecting || state == State.Disconnected.INSTANCE) {
        state
    } else {
        State.Disconnecting.INSTANCE
    }

    /**
     * Applied by the worker when opening the characteristic reports the device is not bonded; the
     * worker then applies Disconnected, so Invalid is followed by Disconnected.
     */
    private fun reduce(state: State, action: Action.NotPaired) =
        if (state is State.Connecting) {
            State.Invalid.INSTANCE
        } else {
            state
        }

    /**
     * Branch order matters: the leak check at the end sees only transitions that no earlier branch
     * handled.
     */
    private fun mutate(oldState: State, newState: State) {
        when {
            newState is State.Connecting -> if (oldState is State.Connecting) {
                throw AssertionError("The state transition is not allowed")
            } else {
                // Each Connecting starts one worker thread that holds the connection until it
                // applies Disconnected; entering Connecting twice in a row is rejected above.
                MonitoredThreads.thread("${newState.name}-${hashCode()}-worker") { doReadData(newState.peripheral) }.start()
            }
            // Leaving a state that holds the streams for Disconnecting closes the reader and
            // writer here.
            newState is State.Disconnecting -> if (oldState is ReaderWriterSource) {
                oldState.reader.close()
                oldState.writer.close()
            }
            newState is State.Disconnected -> if (oldState is ReaderWriterSource) {
                oldState.reader.close()
                oldState.writer.close()
            }
            // Writes only on a fresh send, from Ready or from a Received without a command; a Sent
            // re-entered through ListenFor comes from a Received holding a command and skips this
            // block.
            newState is State.Sent -> if (oldState is State.Ready || (oldState is State.Received && oldState.command == null)) {
                logger.d("App -> Reader ${newState.command}")
                try {
                    newState.command.write(newState.writer)

                    // A send that waits gets a timeout keyed by tag that posts Timeout for this
                    // command instance. A send that does not wait posts Ready with the same
                    // instance, which reduce matches by identity.
                    if (newState.waitForResponse) {
                        loop.schedule(tag, ReaderV1TransportKt.COMMAND_TIMEOUT_SEC, TimeUnit.SECONDS) { post(Action.Timeout(newState.command)) }
                    } else {
                        post(Action.Ready(newState.command))
                    }
                } catch (e: IOException) {
                    logger.e("Error sending data", e)
                    post(Action.RequestFail)
                }
            }
            // A response with no pending command is cleared right away.
            newState is State.Received -> if (newState.command == null) {
                post(Action.Ready(newState.response))
            } else if (newState.command.sequence == newState.response.sequence) {
                // Matching sequence: the response answers the command, so the scheduled timeout is
                // cancelled before returning to Ready.
                loop.cancel(tag)
                post(Action.Ready(newState.response))
            } else {
                // Mismatched sequence: the response is consumed but the command is still awaited.
                post(Action.ListenFor(newState.command, newState.response))
            }
            // Ready(null) returns Timeout and NotSent to Ready, keeping the connection open.
            newState is State.Timeout || newState is State.NotSent -> {
                post(Action.Ready(null))
            }
            // Any other move from a state holding streams to one without them would leave them
            // open, so it fails with an assertion.
            oldState is ReaderWriterSource && newState !is ReaderWriterSource ->
                throw AssertionError("Leaked connection. $oldState -> $newState")
        }
    }

    /**
     * Runs on the worker thread and calls action directly instead of post, so the result of
     * Connected can be checked before reading starts.
     */
    private fun doReadData(peripheral: Peripheral) {
        logger.d("Starting reader thread")

        var writer: CharacteristicValueWriter? = null
        // The service and its characteristic must both carry SPP_UUID, and the characteristic must
        // be streamable and writable; otherwise reader stays null and the thread goes straight to
        // Disconnected.
        val reader = peripheral.services
            .firstOrNull { it.uuid == ReaderV1TransportKt.SPP_UUID }
            ?.characteristics
            ?.firstOrNull { it.uuid == ReaderV1TransportKt.SPP_UUID }
            ?.let { characteristic ->
                if (characteristic is StreamableCharacteristic && characteristic is WritableCharacteristic) {
                    try {
                        writer = characteristic.newWriter()
                        CroneCommandReaderV1(characteristic.newReader())
                    } catch (e: DeviceIsNotBondedException) {
                        writer?.close()
                        writer = null
                        // Connecting becomes Invalid; the final Disconnected below still runs.
                        action(Action.NotPaired)
                        null
                    } catch (e: IOException) {
                        logger.e("Can't open SPP characteristic", e)
                        writer?.close()
                        writer = null
                        null
                    }
                } else {
                    null
                }
            }

        writer?.let { sppWriter ->
            logger.d("Connection to SPP is established")
            if (reader != null) {
                // If the state was not Connecting, Connected is rejected. This thread still owns
                // the streams, so it closes them before posting Disconnected below.
                if (action(Action.Connected(reader, sppWriter))) {
                    try {
                        // Reads until read returns null, which ends the sequence, or throws; each
                        // command is applied as a Response on this thread.
                        generateSequence { reader.read() }
                            .map { command -> Action.Response(command) }
                            .forEach { response -> action(response) }
                    } catch (e: IOException) {
                        logger.e("Error reading data", e)
                    }
                } else {
                    logger.d("Reader is in wrong state. Closing SPP")
                    reader.close()
                    sppWriter.close()
                }
            }
        }

        // Reached on every exit. Disconnected closes any streams still held in state.
        action(Action.Disconnected)
        logger.d("Reader thread stopped")
    }

    /**
     * Inputs to reduce: Connect, Request and Disconnect come from command, and the others come
     * from mutate or the worker thread.
     */
    sealed class Action {
        class Connect(val name: String, val peripheral: Peripheral) : Action() {
            override fun toString() = "Connect(${peripheral.address})"
        }
        class Connected(val reader: CroneCommandReaderV1, val writer: CharacteristicValueWriter) : Action() {
            override fun toString(): String = "Connected"
        }
        class Request(val command: CroneCommand, val waitForResponse: Boolean) : Action() {
            override fun toString() = "Request($command)"
        }
        class Response(val command: CroneCommand) : Action() {
            override fun toString() = "Response($command)"
        }
        class Timeout(val command: CroneCommand) : Action() {
            override fun toString() = "Timeout($command)"
        }
        object RequestFail : Action() {
            override fun toString() = "RequestFail"
        }
        class ListenFor(val command: CroneCommand, val response: CroneCommand) : Action() {
            override fun toString() = "ListenFor($command, $response)"
        }
        /**
         * The command is null for recovery from Timeout and NotSent; otherwise it is compared by
         * identity with the sent command or the received response.
         */
        class Ready(val command: CroneCommand?) : Action() {
            override fun toString() = "Ready($command)"
        }
        object Disconnect : Action() {
            override fun toString() = "Disconnect"
        }
        object Disconnected : Action() {
            override fun toString() = "Disconnected"
        }
        object NotPaired : Action() {
            override fun toString() = "NotPaired"
        }
    }

    /**
     * Thrown by reduce for state and action pairs it treats as protocol errors; the message names
     * the action class and the state.
     */
    private class InvalidTransitionError(state: State, action: Action) :
        AssertionError("Action ${action.javaClass} is not supported in state $state")
}
