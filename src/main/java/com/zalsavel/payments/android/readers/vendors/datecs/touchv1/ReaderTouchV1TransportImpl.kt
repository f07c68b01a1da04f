/*
 * Runs one pinpad connection as a state machine. Caller commands become actions posted to the
 * events loop, and reduce maps the current state and an action to the next state. mutate is handed
 * to the state holder and performs the side effects of each transition: it starts the worker
 * thread, writes commands, schedules timeouts and closes the socket, and it posts follow-up
 * actions that carry the flow on. The worker thread opens the socket, applies Connected and each
 * frame it reads directly rather than through the loop, and finally applies Disconnected.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.touchv1

import com.zalsavel.payments.android.readers.vendors.datecs.touchv1.ReaderTouchV1Transport.Command
import com.zalsavel.payments.android.readers.vendors.datecs.touchv1.ReaderTouchV1Transport.State
import com.zalsavel.payments.android.readers.manager.ReadersManagerKt
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.thread.MonitoredThreads
import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CroneCommand
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * The loop defaults to the readers transport loop, and all caller-driven actions and follow-ups
 * from mutate run on it.
 */
internal class ReaderTouchV1TransportImpl(
    private val loop: EventsLoop = ReadersManagerKt.getTransport(EventsLoop.Companion),
    private val manager: LanvarioManagerWrapper
) :
    ReaderTouchV1Transport {

    private val logger = ReaderTouchV1TransportKt.getDatecsReaderTouchV1Transport(Log)
    /**
     * The state starts as Disconnected, and mutate is the transition hook passed to the state
     * holder.
     */
    private val _state = MutableState.create<State>(State.Disconnected.INSTANCE, this::mutate)
    override fun getState(): com.zalsavel.android.commons.state.State<State> = _state

    /**
     * Only queues work, so reduce never runs on the caller's thread; a Command subtype not handled
     * here fails with AssertionError.
     */
    override fun command(command: Command) {
        logger.d("Command: $command")

        val action = when (command) {
            is Command.Connect -> Action.Connect
            is Command.Send -> Action.Request(command.command, command.hasResponse)
            is Command.Disconnect -> Action.Disconnect
            else -> throw AssertionError(command)
        }

        post(action)
    }

    /**
     * doReadData checks the returned value to learn whether Connected was applied.
     */
    private fun action(action: Action) = _state.update {
        val state = reduce(it, action)
        logger.d("State: $it -> $state Action: $action")
        state
    }

    private fun post(action: Action) {
        loop.post { action(action) }
    }

    /**
     * The when is exhaustive over the sealed Action, so a new subclass needs a branch here.
     */
    internal fun reduce(state: State, action: Action): State {
        return when (action) {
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
    }

    /**
     * A Connect in any state other than Disconnected is ignored, so only one worker is started.
     */
    private fun reduce(state: State, connect: Action.Connect): State = when (state) {
        is State.Disconnected -> State.Connecting.INSTANCE
        else -> state
    }

    private fun reduce(state: State, connected: Action.Connected): State = when (state) {
        is State.Connecting -> State.Ready(connected.socket)
        else -> state
    }

    /**
     * From Received, a new request is accepted only when no host command is pending and the
     * frame's sequence is 0. A request arriving during or after teardown is dropped silently.
     */
    private fun reduce(state: State, request: Action.Request): State {
        return when (state) {
            is State.Ready -> State.Sent(state.socket, request.command, request.waitForResponse)
            is State.Received -> State.Sent(
                state.socket.takeIf { state.command == null && state.response.sequence == 0.toShort() }
                    ?: throw UnsupportedActionError(state, request),
                request.command,
                request.waitForResponse
            )
            is State.Disconnecting,
            is State.Disconnected -> state
            else -> throw UnsupportedActionError(state, request)
        }
    }

    private fun reduce(state: State, output: Action.Response): State {
        // A frame the worker read just before the link was closed: the closing link drops it (the
        // worker then reads the end and applies Disconnected).
        if (state is State.Disconnecting) return state
        // Past Disconnecting, a frame can only be applied to a state that owns a socket.
        if (state !is SocketHolder) {
            throw AssertionError("Received command in unappropriated state")
        }

        logger.d("App <- Reader ${output.command}")

        return when (state) {
            is State.Ready -> State.Received(state.socket, null, output.command)
            is State.Received -> {
                // If the held host command already matched the previous frame, that pair is done
                // and the new frame is treated as unsolicited. Otherwise the command stays
                // pending; for example, with command 5 and frame 3 held, a frame 5 keeps command
                // 5.
                if (state.command?.sequence == state.response.sequence) {
                    State.Received(state.socket, null, output.command)
                } else {
                    State.Received(state.socket, state.command, output.command)
                }
            }
            is State.Sent -> State.Received(state.socket, state.command, output.command)
            is State.NotSent -> {
                when {
                    // After a failed write, a sequence-0 frame is unsolicited, while a reply to
                    // the unsent command leads to teardown.
                    output.command.sequence == 0.toShort() -> State.Received(
                        state.socket,
                        null,
                        output.command
                    )
                    state.command.sequence == output.command.sequence -> {
                        State.Disconnecting.INSTANCE
                    }
                    else -> throw UnsupportedActionError(state, output)
                }
            }
            else -> throw UnsupportedActionError(state, output)
        }
    }

    /**
     * Ready carries the object that produced it, and the identity checks (===) drop stale Ready
     * posts that belong to an earlier frame or command.
     */
    private fun reduce(state: State, ready: Action.Ready): State {
        return when (state) {
            is State.Timeout -> State.Ready(state.socket)
            is State.NotSent -> State.Ready(state.socket)
            is State.Received -> {
                if (ready.command === state.response) {
                    State.Ready(state.socket)
                } else {
                    state
                }
            }

            is State.Sent -> {
                when {
                    ready.command !== state.command -> state
                    // Only a send that expects no reply posts Ready for its own command, so a
                    // Ready for a send that is waiting breaks the protocol.
                    state.waitForResponse -> throw UnsupportedActionError(state, ready)
                    else -> State.Ready(state.socket)
                }
            }
            is State.Ready,
            is State.Disconnecting,
            is State.Disconnected,
            is State.Invalid -> state
            else -> throw UnsupportedActionError(state, ready)
        }
    }

    /**
     * Resumes waiting for the host command after an unrelated frame, but only if that frame is
     * still the current one.
     */
    private fun reduce(state: State, lf: Action.ListenFor): State {
        return when (state) {
            is State.Received -> {
                if (state.response === lf.response) {
                    State.Sent(state.socket, lf.command, true)
                } else {
                    state
                }
            }
            is State.Disconnecting,
            is State.Disconnected,
            is State.Invalid -> state
            else -> throw UnsupportedActionError(state, lf)
        }
    }

    /**
     * The write failed, so the socket is kept and the command is recorded as NotSent.
     */
    private fun reduce(state: State, fail: Action.RequestFail): State {
        return when (state) {
            is State.Sent -> State.NotSent(state.socket, state.command)
            is State.Disconnected,
            is State.Disconnecting,
            is State.Invalid -> state
            else -> throw UnsupportedActionError(state, fail)
        }
    }

    /**
     * The identity check turns a timer left from an earlier command into a no-op.
     */
    private fun reduce(state: State, timeout: Action.Timeout): State {
        return when (state) {
            is State.Sent -> if (state.command === timeout.command) {
                State.Timeout(state.socket, state.command)
            } else {
                state
            }
            else -> state
        }
    }

    /**
     * Applied by the worker when it finishes, whatever the state.
     */
    private fun reduce(state: State, disconnected: Action.Disconnected): State = State.Disconnected.INSTANCE

    /**
     * Repeated Disconnect requests leave the state unchanged.
     */
    private fun reduce(state: State, disconnect: Action.Disconnect): State = when (state) {
        is State.Disconnecting, State.Disconnected.INSTANCE -> state
        else -> State.Disconnecting.INSTANCE
    }

    private fun reduce(state: State, paired: Action.NotPaired): State = when (state) {
        is State.Connecting -> State.Invalid.INSTANCE
        else -> throw UnsupportedActionError(state, paired)
    }

    /**
     * Runs with the old and new state after each transition and may post further actions.
     */
    private fun mutate(state: State, newState: State) {
        when (newState) {
            is State.Connecting -> {
                // A second Connecting would start a second reader thread on the same transport.
                if (state is State.Connecting) {
                    throw AssertionError("The state transition is not allowed")
                }
                // The hash code keeps thread names distinct between transport instances.
                MonitoredThreads.thread("touchV1-${hashCode()}-worker") {
                    doReadData()
                }.start()
            }
            is State.Disconnecting,
            is State.Disconnected -> if (state is SocketHolder) {
                val socket = state.socket
                try {
                    socket.close()
                } catch (e: IOException) {
                    logger.e("Can't close connection", e)
                }
            }
            is State.Sent -> if (state is State.Ready || (state is State.Received && state.command == null)) {
                logger.d("App -> Reader ${newState.command}")
                try {
                    newState.command.write(newState.socket)
                    if (newState.waitForResponse) {
                        // The timer uses one fixed key, and a matching reply cancels it under that
                        // key.
                        loop.schedule("TouchReaderV1TransportConnectionTimeout", ReaderTouchV1TransportKt.COMMAND_TIMEOUT_SEC, TimeUnit.SECONDS) {
                            post(Action.Timeout(newState.command))
                        }
                    } else {
                        // A send that expects no reply completes at once, and the Ready returns
                        // the state to Ready.
                        post(Action.Ready(newState.command))
                    }
                } catch (e: IOException) {
                    logger.e("Error sending data", e)
                    // The chain runs RequestFail to NotSent, then Ready(null) back to Ready.
                    post(Action.RequestFail)
                }
            }
            is State.Received -> {
                val hostCommand = newState.command
                when {
                    hostCommand == null -> post(Action.Ready(newState.response))
                    hostCommand.sequence == newState.response.sequence -> {
                        // The matching reply arrived, so the pending Timeout must not fire.
                        loop.cancel("TouchReaderV1TransportConnectionTimeout")
                        post(Action.Ready(newState.response))
                    }
                    else -> post(Action.ListenFor(hostCommand, newState.response))
                }
            }
            is State.Timeout,
            is State.NotSent -> post(Action.Ready(null))
            else -> if (state is SocketHolder && newState !is SocketHolder) {
                throw AssertionError("Leaked connection. $state -> $newState")
            }
        }
    }

    /**
     * Runs on the worker thread started by mutate. Each frame is applied synchronously, so frames
     * are reduced in the order they are read.
     */
    private fun doReadData() {
        logger.d("Starting reader thread")

        // A null socket means the pinpad could not be opened within the connect timeout.
        val socket = manager.openPinpad(ReaderTouchV1TransportKt.CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS)
        if (socket != null) {
            // If the update returns false, the socket is not kept and is closed here.
            if (action(Action.Connected(socket))) {
                try {
                    // Reads commands until the socket returns null
                    generateSequence { socket.read() }
                        .map { Action.Response(it) }
                        .forEach { action(it) }
                } catch (e: IOException) {
                    logger.e("Error reading data", e)
                }
            } else {
                try {
                    socket.close()
                } catch (ignored: IOException) {
                }
            }
        } else {
            logger.d("Could not open pinpad")
        }

        // Also applied after a failed open, so the state does not remain Connecting.
        action(Action.Disconnected)

        logger.d("Reader thread stopped")
    }

    /**
     * Thrown from reduce inside the state update and reaches whoever applied the action, either
     * the loop or the worker thread.
     */
    private class UnsupportedActionError(state: State, action: Action) :
        AssertionError("Action $action is not supported in state $state")

    /**
     * Ready, Timeout and ListenFor are matched against states by reference, so they must carry the
     * same CroneCommand objects the states hold.
     */
    sealed class Action {
        internal object Connect : Action() {
            override fun toString(): String = "Connect"
        }

        internal class Connected(val socket: PinpadSocket) : Action() {
            override fun toString(): String = "Connected"
        }

        class Request(val command: CroneCommand, val waitForResponse: Boolean) : Action() {
            override fun toString(): String = "Request($command, $waitForResponse)"
        }

        class Response(val command: CroneCommand) : Action() {
            override fun toString(): String = "Response($command)"
        }

        class Timeout(val command: CroneCommand) : Action() {
            override fun toString(): String = "Timeout($command)"
        }

        object RequestFail : Action() {
            override fun toString(): String = "RequestFail"
        }

        class ListenFor(val command: CroneCommand, val response: CroneCommand) : Action() {
            override fun toString(): String =
                "ListenFor($command, $response)"
        }

        /**
         * A null command is the recovery signal used after Timeout or NotSent.
         */
        class Ready(val command: CroneCommand?) : Action() {
            override fun toString(): String = "Ready($command)"
        }

        internal object Disconnect : Action() {
            override fun toString(): String = "Disconnect"
        }

        internal object Disconnected : Action() {
            override fun toString(): String = "Disconnected"
        }

        internal object NotPaired : Action() {
            override fun toString(): String = "NotPaired"
        }
    }
}
