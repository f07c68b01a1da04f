/*
 * Pairs a Datecs card reader as a state machine: Bluetooth bonding, connecting, fetching reader
 * info, then handing the reader to the readers manager. Public actions, the bond result and reader
 * state changes become Action values that reduce turns into the next internal State. Each
 * transition goes to mutate, which runs the side effects of entering a state and publishes a
 * coarser ReaderBonder.State. Bonding blocks on its own monitored thread and posts its result back
 * to the events loop. Done and Failed are terminal.
 */
package com.zalsavel.payments.android.readers.vendors.datecs

import com.zalsavel.payments.android.readers.manager.ReadersManager
import com.zalsavel.payments.android.bluetooth.Bluetooth
import com.zalsavel.payments.android.readers.manager.ReadersManagerKt
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.thread.MonitoredThreads
import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.bluetooth.BondResult
import com.zalsavel.payments.android.bluetooth.Peripheral
import com.zalsavel.payments.android.readers.core.CardReaderInfo
import com.zalsavel.payments.android.readers.core.Reader
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.manager.ManagerReaderCommand
import com.zalsavel.payments.android.readers.pairing.ReaderBonder
import java.util.concurrent.TimeUnit

/**
 * Holds two state machines: the internal _state that drives the work, and the public state that
 * callers observe.
 */
internal class ReaderBonderV1(
    private val bluetooth: Bluetooth,
    private val manager: ReadersManager,
    private val eventsLoop: EventsLoop,
    state : State,
    private val monitoredThreads: MonitoredThreads) : ReaderBonder {

    /**
     * Starts in Initial with the given peripheral and name. It uses the shared MonitoredThreads
     * and the loop that ReadersManagerKt.getReaders returns.
     */
    constructor(bluetooth : Bluetooth, peripheral: Peripheral, name: String, manager: ReadersManager) :
            this(bluetooth, manager, ReadersManagerKt.getReaders(EventsLoop.Companion), State.Initial(peripheral, name), MonitoredThreads)

    /**
     * Implemented only by Connecting and FetchingInfo. mutate checks for it to tell when the
     * reader-holding stretch ends.
     */
    internal interface ReaderHolder {
        val reader : DatecsReader
    }
    /**
     * Internal states, finer than ReaderBonder.State. The tag is the peripheral address, taken
     * when bonding succeeds.
     */
    sealed class State {
        class Initial(val peripheral: Peripheral, val name : String) : State() {
            override fun toString(): String = "Initial(${peripheral.address})"
        }
        class Bonding(val peripheral: Peripheral, val name: String) : State() {
            override fun toString(): String = "Bonding(${peripheral.address})"
        }
        class Connecting(val tag : String, override val reader: DatecsReader) : State(), ReaderHolder {
            override fun toString(): String = "Connecting($tag)"
        }
        class FetchingInfo(val tag : String, override val reader: DatecsReader) : State(), ReaderHolder {
            override fun toString(): String = "FetchingInfo($tag)"
        }
        class Done(val tag : String, val reader: Reader, val info: CardReaderInfo) : State() {
            override fun toString(): String = "Done($tag)"
        }
        class Failed(val error : ReaderBonder.Error) : State() {
            override fun toString(): String = "Failed($error)"
        }
    }
    /**
     * Inputs to reduce. Public actions come in wrapped; the rest come from the bond thread or the
     * reader state observer.
     */
    sealed class Action {
        class ReaderBonderAction(val action : ReaderBonder.Action) : Action() {
            override fun toString(): String {
                return "ReaderAction[${action}]"
            }
        }
        class BondingResult(val result : BondResult) : Action() {
            override fun toString(): String {
                return "BondingResult[${result}]"
            }
        }

        /**
         * Derived from the reader reporting DatecsReader.State.Unknown after Connect.
         */
        object Connected : Action() {
            override fun toString(): String {
                return "Connected"
            }
        }
        object ConnectionFailed : Action() {
            override fun toString(): String {
                return "ConnectionFailed"
            }
        }
        /**
         * Carries the info from the reader's NotConfigured state. It completes the FetchingInfo
         * step.
         */
        class ReaderInfo(val info : CardReaderInfo) : Action() {
            override fun toString(): String {
                return "ReaderInfo[${info.name}]"
            }
        }
    }

    /**
     * The public state. It is set only at the end of mutate, so observers see a change only after
     * its side effects have been started.
     */
    private val state : MutableState<ReaderBonder.State> = MutableState.create(ReaderBonder.State.Initial.INSTANCE)
    override fun getState(): com.zalsavel.android.commons.state.State<ReaderBonder.State> = state

    /**
     * Maps reader states to actions. Any reader state not listed produces no action. The observer
     * is registered with eventsLoop in mutate.
     */
    private val readerStateObserver = object : StateObserver<ReaderState> {
        override fun onNext(state: ReaderState) {
            when (state) {
                is DatecsReader.State.Unknown -> action(Action.Connected)
                is DatecsReader.State.NotConfigured -> action(Action.ReaderInfo(state.info))
                is DatecsReader.State.Disconnected, is DatecsReader.State.Invalid -> action(Action.ConnectionFailed)
            }
        }
    }

    /**
     * Seeded with the constructor's initial State. mutate is the update callback and receives each
     * old and new pair.
     */
    private val _state = MutableState.create<State>(state) { old, new -> mutate(old, new) }

    /**
     * Public actions are wrapped and posted rather than reduced on the caller's thread. This keeps
     * reduction on the events loop.
     */
    override fun action(action: ReaderBonder.Action) {
        post(Action.ReaderBonderAction(action))
    }

    private fun post(action: Action) {
        eventsLoop.post { action(action) }
    }

    /**
     * Reduces against the current state and logs the transition. The returned state becomes the
     * new _state.
     */
    private fun action(action : Action) {
        _state.update { oldState ->
            val state = reduce(oldState, action)
            ReaderBonderV1Kt.getDatecsV1Bonder(Log).d("State: $oldState -> $state. Action: $action")
            state
        }
    }

    /**
     * Dispatches on the current state type to the matching overload. Each overload decides which
     * actions that state accepts.
     */
    internal fun reduce(state: State, action: Action): State {
        return when (state) {
            is State.Initial -> reduce(state, action)
            is State.Bonding -> reduce(state, action)
            is State.Connecting -> reduce(state, action)
            is State.FetchingInfo -> reduce(state, action)
            is State.Failed -> reduce(state, action)
            is State.Done -> reduce(state, action)
        }
    }

    /**
     * Only Start or Stop is valid here. Start moves to Bonding with the same peripheral and name.
     * Any other action throws UnsupportedActionError, which is an AssertionError.
     */
    private fun reduce(initial: State.Initial, action: Action): State {
        return when (action) {
            is Action.ReaderBonderAction -> {
                when (action.action) {
                    is ReaderBonder.Action.Start -> State.Bonding(initial.peripheral, initial.name)
                    is ReaderBonder.Action.Stop -> State.Failed(ReaderBonder.Error.Cancelled)
                    else -> throw UnsupportedActionError(initial, action)
                }
            }
            else -> throw UnsupportedActionError(initial, action)
        }
    }

    /**
     * A second Start while bonding throws. Any bond result other than BondResult.Failed counts as
     * success.
     */
    private fun reduce(bonding: State.Bonding, action: Action): State {
        return when (action) {
            is Action.ReaderBonderAction -> {
                when (action.action) {
                    is ReaderBonder.Action.Stop -> State.Failed(ReaderBonder.Error.Cancelled)
                    else -> throw UnsupportedActionError(bonding, action)
                }
            }
            is Action.BondingResult -> {
                return if (action.result == BondResult.Failed) {
                    State.Failed(ReaderBonder.Error.Failed)
                } else {
                    // The reader is created only after a successful bond. Its tag is the
                    // peripheral address.
                    val reader = DatecsReaderV1(bonding.peripheral, bonding.name)
                    State.Connecting(bonding.peripheral.address, reader)
                }
            }
            else -> throw UnsupportedActionError(bonding, action)
        }
    }

    /**
     * Reader info arriving while still Connecting is not accepted and throws.
     */
    private fun reduce(connecting: State.Connecting, action: Action): State {
        return when (action) {
            is Action.ReaderBonderAction -> {
                when (action.action) {
                    is ReaderBonder.Action.Stop -> State.Failed(ReaderBonder.Error.Cancelled)
                    else -> throw UnsupportedActionError(connecting, action)
                }
            }
            is Action.Connected -> {
                State.FetchingInfo(connecting.tag, connecting.reader)
            }
            is Action.ConnectionFailed -> {
                State.Failed(ReaderBonder.Error.TransportError)
            }
            else -> throw UnsupportedActionError(connecting, action)
        }
    }

    /**
     * Stop, a connection loss or the arrival of info are the only ways out of this state.
     */
    private fun reduce(info: State.FetchingInfo, action: Action): State {
        return when (action) {
            is Action.ReaderBonderAction -> {
                when (action.action) {
                    is ReaderBonder.Action.Stop -> State.Failed(ReaderBonder.Error.Cancelled)
                    else -> throw UnsupportedActionError(info, action)
                }
            }
            is Action.ReaderInfo -> {
                State.Done(info.tag, info.reader, action.info)
            }
            is Action.ConnectionFailed -> {
                State.Failed(ReaderBonder.Error.TransportError)
            }
            else -> throw UnsupportedActionError(info, action)
        }
    }

    /**
     * Terminal: every action is absorbed. For example, Stop during Bonding gives
     * Failed(Cancelled); when the bond thread later posts BondingResult, it lands here and changes
     * nothing.
     */
    private fun reduce(failed: State.Failed, action: Action): State {
        return failed
    }

    /**
     * Terminal, like Failed, so late reader events after the handoff are ignored.
     */
    private fun reduce(done: State.Done, action: Action): State {
        return done
    }

    /**
     * Each block fires only when entering a state, that is, when the old state was a different
     * type. Staying in the same state repeats no side effects.
     */
    internal fun mutate(state: State, next: State) {
        if (state !is State.Bonding && next is State.Bonding) {
            // Bonding blocks, so it runs on a named monitored thread per peripheral address. This
            // keeps it off the events loop.
            val thread = monitoredThreads.thread("reader-bonder-${next.peripheral.address}") {
                doBond(next.peripheral)
            }
            thread.start()
        }

        if (state !is State.Connecting && next is State.Connecting) {
            // The observer is attached before Connect is sent, so no state change caused by
            // connecting is missed. Callbacks arrive on eventsLoop.
            next.reader.state.addObserver(readerStateObserver, eventsLoop)
            next.reader.command(ManagerReaderCommand.Connect)
        }

        if (state !is State.FetchingInfo && next is State.FetchingInfo) {
            // The reply comes back through the observer as NotConfigured, which becomes
            // Action.ReaderInfo.
            next.reader.command(ManagerReaderCommand.GetInfo)
        }

        if (state !is State.Done && next is State.Done) {
            // Hands the reader, tag and info to the manager only once, on entering Done.
            manager.action(ReadersManager.Action.Save(next.tag, next.info, next.reader))
        }

        // Connecting and FetchingInfo both hold the reader, so the observer stays attached from
        // Connecting through FetchingInfo and is removed only on leaving both, to Done or Failed.
        // Failed also disconnects the reader, which no manager takes then.
        if (state is ReaderHolder && next !is ReaderHolder) {
            state.reader.state.removeObserver(readerStateObserver)
            if (next is State.Failed) state.reader.command(ManagerReaderCommand.Disconnect)
        }

        // Publishes only after the side effects above have been issued. Bonding, Connecting and
        // FetchingInfo all map to the same public Connecting.
        this.state.update { next.toReaderBonderState() }
    }

    private fun doBond(peripheral: Peripheral) {
        // Waits up to 15 seconds on the bonder thread. The result is posted back rather than
        // reduced here, so reduction stays on the events loop.
        val result = bluetooth.bondWith(peripheral, 15, TimeUnit.SECONDS)
        post(ReaderBonderV1.Action.BondingResult(result))
    }

    /**
     * A public observer cannot tell the bonding, connecting and info steps apart. Done exposes
     * only tag and info, not the reader.
     */
    private fun State.toReaderBonderState() : ReaderBonder.State {
        return when (this) {
            is State.Initial -> ReaderBonder.State.Initial.INSTANCE
            is State.Bonding -> ReaderBonder.State.Connecting.INSTANCE
            is State.Connecting -> ReaderBonder.State.Connecting.INSTANCE
            is State.FetchingInfo -> ReaderBonder.State.Connecting.INSTANCE
            is State.Done -> ReaderBonder.State.Done(tag, info)
            is State.Failed -> ReaderBonder.State.Failed(error)
        }
    }

    /**
     * Thrown from inside the _state update when an action is not valid in the current state. The
     * message names both the action and the state.
     */
    private class UnsupportedActionError(state: ReaderBonderV1.State, action: Action) :
            AssertionError("Action ${action} is not supported in state $state")

}
