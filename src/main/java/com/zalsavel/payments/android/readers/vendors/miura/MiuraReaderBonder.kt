/*
 * Drives the bonding and first connection of a Bluetooth card reader as a single-threaded state
 * machine. Every action, whether from the caller, the bonding thread or the reader's state
 * observer, ends in action, which runs reduce inside _state.update to pick the next
 * MiuraBonderState. The callback given to _state then runs mutate, which starts the side effects
 * for that state: a bonding thread, Connect, GetInfo, saving the reader or disconnecting it. The
 * caller only sees the coarser ReaderBonder.State that mutate publishes into state. The normal
 * path is Initial, Bonding, Connecting, Connected, FetchingInfo, Done. Reconnects and cancels
 * branch off it.
 */
package com.zalsavel.payments.android.readers.vendors.miura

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
 * The bond thread comes from monitoredThreads and reports back by posting to eventsLoop.
 * readersFactory builds the reader once bonding succeeds or is confirmed.
 */
internal class MiuraReaderBonder(
    private val bluetooth: Bluetooth,
    peripheral: Peripheral,
    name: String,
    private val manager: ReadersManager,
    private val readersFactory: (Peripheral, String) -> MiuraReader,
    private val eventsLoop: EventsLoop,
    private val monitoredThreads: MonitoredThreads
) : ReaderBonder {

    /**
     * Default wiring passes the MiuraReader companion as the factory, the readers loop obtained
     * through ReadersManagerKt.getReaders, and the MonitoredThreads object.
     */
    constructor(bluetooth: Bluetooth, peripheral: Peripheral, name: String, manager: ReadersManager) : this(
        bluetooth,
        peripheral,
        name,
        manager,
        MiuraReader,
        eventsLoop = ReadersManagerKt.getReaders(EventsLoop.Companion),
        monitoredThreads = MonitoredThreads
    )

    /**
     * Public view of progress, starting at Initial. It is only written at the end of mutate, after
     * the side effects for the new internal state have run.
     */
    private val state = MutableState.create<ReaderBonder.State>(ReaderBonder.State.Initial.INSTANCE)
    override fun getState(): com.zalsavel.android.commons.state.State<ReaderBonder.State> = state

    /**
     * Caller entry point: wraps the action and posts it, so the reduction always runs on
     * eventsLoop and never on the caller's thread.
     */
    override fun action(action: ReaderBonder.Action) = post(MiuraBonderAction.ReaderBonderAction(action))

    /**
     * Translates reader states into bonder actions. Reader states not matched here are ignored.
     * mutate adds this observer together with eventsLoop, and onNext calls the private action
     * directly instead of posting again.
     */
    private val readerStateObserver = object : StateObserver<ReaderState> {
        override fun onNext(value: ReaderState) {
            when (value) {
                is MiuraReader.State.UnknownHardware -> {
                    // UnknownHardware means the link is up but the reader has not been identified
                    // yet, so it counts as a connection.
                    action(MiuraBonderAction.ReaderConnected)
                }
                is MiuraReader.State.Unknown -> {
                    action(MiuraBonderAction.ReaderUnknown)
                }
                is MiuraReader.State.NoKeyInjected -> {
                    // NoKeyInjected carries the reader info. It is the only state that completes
                    // bonding, and only while FetchingInfo.
                    action(MiuraBonderAction.BondingDone(value.info))
                }
                is ReaderState.Disconnected -> {
                    action(MiuraBonderAction.ReaderDisconnected)
                }
            }
        }
    }

    /**
     * Marks the states that hold a live reader. On a move to Failed, mutate uses this to
     * disconnect that reader and detach the observer. Done holds a reader but does not implement
     * this, so it is not disconnected.
     */
    interface StateWithReader {
        val reader: Reader
    }

    /**
     * Internal states. Those from Connected onward replace the peripheral with tag, which is set
     * to the peripheral address when the connection is made.
     */
    internal sealed class MiuraBonderState {
        class Initial(
            val peripheral: Peripheral,
            val name: String
        ) : MiuraBonderState() {
            override fun toString(): String = "Initial[${peripheral.address}, $name]"
        }

        class Bonding(
            val peripheral: Peripheral,
            val name: String
        ) : MiuraBonderState() {
            override fun toString(): String = "Bonding[${peripheral.address}, $name]"
        }

        class AdvertisingStopNeeded(
            val peripheral: Peripheral,
            val name: String
        ) : MiuraBonderState() {
            override fun toString(): String = "AdvertisingStopNeeded[${peripheral.address}, $name]"
        }

        class Connecting(
            val peripheral: Peripheral,
            override val reader: Reader,
            val name: String
        ) : MiuraBonderState(), StateWithReader {
            override fun toString(): String = "Connecting[${peripheral.address}, $name]"
        }

        /**
         * attempt counts connection tries, and reduce compares it with MAX_ATTEMPTS to decide when
         * to give up.
         */
        class ReConnecting(
            val peripheral: Peripheral,
            override val reader: Reader,
            val name: String,
            val attempt: Int
        ) : MiuraBonderState(), StateWithReader {
            override fun toString(): String = "ReConnecting[${peripheral.address}, $name, $attempt]"
        }

        class Connected(
            val tag: String,
            override val reader: Reader,
            val name: String
        ) : MiuraBonderState(), StateWithReader {
            override fun toString(): String = "Connected[$tag, $name]"
        }

        class FetchingInfo(
            val tag: String,
            override val reader: Reader,
            val name: String
        ) : MiuraBonderState(), StateWithReader {
            override fun toString(): String = "FetchingInfo[$tag, $name]"
        }

        class Done(
            val tag: String,
            val reader: Reader,
            val info: CardReaderInfo
        ) : MiuraBonderState() {
            override fun toString(): String = "Done[$tag, ${info.name}]"
        }

        class Failed(val error: ReaderBonder.Error) : MiuraBonderState() {
            override fun toString(): String = "Failed($error)"
        }
    }

    /**
     * Inputs to reduce: ReaderBonderAction comes from the caller, BondingResult from the bond
     * thread, and the rest from readerStateObserver.
     */
    internal sealed class MiuraBonderAction {
        class ReaderBonderAction internal constructor(val action: ReaderBonder.Action) : MiuraBonderAction() {
            override fun toString(): String = "ReaderAction[$action]"
        }

        class BondingResult internal constructor(val result: BondResult) : MiuraBonderAction() {
            override fun toString(): String = "BondingResult[$result]"
        }

        internal object ReaderConnected : MiuraBonderAction() {
            override fun toString(): String = "ReaderConnected"
        }

        internal object ReaderDisconnected : MiuraBonderAction() {
            override fun toString(): String = "ReaderDisconnected"
        }

        internal object ReaderUnknown : MiuraBonderAction() {
            override fun toString(): String = "ReaderUnknown"
        }

        internal class BondingDone(val info: CardReaderInfo) : MiuraBonderAction() {
            override fun toString(): String = "BondingDone[${info.name}]"
        }
    }

    /**
     * Internal machine state. The lambda makes every update also run mutate with the previous and
     * new value.
     */
    private val _state = MutableState.create<MiuraBonderState>(
        MiuraBonderState.Initial(
            peripheral,
            name
        )
    ) { old, new -> mutate(old, new) }

    /**
     * Reduction is queued on eventsLoop, so only one action is reduced at a time, in posting
     * order.
     */
    private fun post(action: MiuraBonderAction) {
        eventsLoop.post {
            action(action)
        }
    }

    private fun action(action: MiuraBonderAction) {
        // Reducing inside update lets mutate see the exact old state that reduce started from.
        // Each transition is logged with its triggering action.
        _state.update {
            val newState = reduce(it, action)
            MiuraReaderBonderKt.getMiuraBonder(Log).d("State: $it -> $newState. Action: $action")
            newState
        }
    }

    /**
     * Being an AssertionError, it is raised from inside the update on eventsLoop when an action
     * arrives in a state that has no rule for it.
     */
    private class UnsupportedActionException(state: MiuraBonderState, action: MiuraBonderAction) :
        AssertionError("Action $action is not supported in state $state")

    /**
     * Dispatches on the concrete state. Smart casting selects the matching private overload, and
     * the exhaustive when forces every new state class to get a reducer.
     */
    internal fun reduce(
        state: MiuraBonderState,
        action: MiuraBonderAction
    ): MiuraBonderState = when (state) {
        is MiuraBonderState.Initial -> reduce(
            state,
            action
        )
        is MiuraBonderState.Bonding -> reduce(
            state,
            action
        )
        is MiuraBonderState.AdvertisingStopNeeded -> reduce(
            state,
            action
        )
        is MiuraBonderState.Connecting -> reduce(
            state,
            action
        )
        is MiuraBonderState.ReConnecting -> reduce(
            state,
            action
        )
        is MiuraBonderState.Connected -> reduce(
            state,
            action
        )
        is MiuraBonderState.FetchingInfo -> reduce(
            state,
            action
        )
        is MiuraBonderState.Failed -> reduce(
            state,
            action
        )
        is MiuraBonderState.Done -> reduce(
            state,
            action
        )
    }

    private fun reduce(
        state: MiuraBonderState.Initial,
        action: MiuraBonderAction
    ): MiuraBonderState {
        // A BondingResult here is absorbed rather than rejected. Start is the only action that
        // leaves Initial other than Stop.
        return when (action) {
            is MiuraBonderAction.ReaderBonderAction -> when (action.action) {
                is ReaderBonder.Action.Start -> MiuraBonderState.Bonding(state.peripheral, state.name)
                is ReaderBonder.Action.Stop -> MiuraBonderState.Failed(ReaderBonder.Error.Cancelled)
                else -> throw UnsupportedActionException(state, action)
            }
            is MiuraBonderAction.BondingResult -> state
            else -> throw UnsupportedActionException(state, action)
        }
    }

    private fun reduce(
        state: MiuraBonderState.Bonding,
        action: MiuraBonderAction
    ): MiuraBonderState {
        // Stop cancels the machine, but the bond thread keeps running. Its later BondingResult
        // reaches Failed, which returns itself, so the late result does nothing.
        return when (action) {
            is MiuraBonderAction.ReaderBonderAction -> when (action.action) {
                is ReaderBonder.Action.Stop -> MiuraBonderState.Failed(ReaderBonder.Error.Cancelled)
                else -> throw UnsupportedActionException(state, action)
            }
            is MiuraBonderAction.BondingResult -> when (action.result) {
                BondResult.Failed -> MiuraBonderState.Failed(ReaderBonder.Error.Failed)
                // An existing bond pauses here until the caller sends ContinueBonding or Stop.
                BondResult.AlreadyBonded -> MiuraBonderState.AdvertisingStopNeeded(
                    state.peripheral,
                    state.name
                )
                BondResult.Bonded -> {
                    // The reader object is created only once a bond exists. mutate then observes
                    // it and sends Connect.
                    val reader = readersFactory(state.peripheral, state.name)
                    MiuraBonderState.Connecting(state.peripheral, reader, state.name)
                }
            }
            else -> throw UnsupportedActionException(state, action)
        }
    }

    private fun reduce(
        state: MiuraBonderState.AdvertisingStopNeeded,
        action: MiuraBonderAction
    ): MiuraBonderState {
        // Any action here other than Stop or ContinueBonding throws, including reader events,
        // since no reader exists yet.
        return when (action) {
            is MiuraBonderAction.ReaderBonderAction -> when (action.action) {
                is ReaderBonder.Action.Stop -> MiuraBonderState.Failed(
                    ReaderBonder.Error.Cancelled
                )
                is ReaderBonder.Action.ContinueBonding -> {
                    val reader = readersFactory(state.peripheral, state.name)
                    MiuraBonderState.Connecting(state.peripheral, reader, state.name)
                }
                else -> throw UnsupportedActionException(state, action)
            }
            else -> throw UnsupportedActionException(state, action)
        }
    }

    private fun reduce(
        state: MiuraBonderState.Connecting,
        action: MiuraBonderAction
    ): MiuraBonderState {
        // A ReaderUnknown or BondingDone arriving before the reader reports a connection throws.
        return when (action) {
            is MiuraBonderAction.ReaderBonderAction -> when (action.action) {
                is ReaderBonder.Action.Stop -> MiuraBonderState.Failed(ReaderBonder.Error.Cancelled)
                else -> throw UnsupportedActionException(state, action)
            }
            is MiuraBonderAction.ReaderDisconnected -> MiuraBonderState.ReConnecting(
                state.peripheral,
                state.reader,
                state.name,
                2
            )
            is MiuraBonderAction.ReaderConnected -> MiuraBonderState.Connected(
                state.peripheral.address,
                state.reader,
                state.name
            )
            else -> throw UnsupportedActionException(
                state,
                action
            )
        }
    }

    private fun reduce(
        state: MiuraBonderState.ReConnecting,
        action: MiuraBonderAction
    ): MiuraBonderState {
        return when (action) {
            is MiuraBonderAction.ReaderBonderAction -> when (action.action) {
                is ReaderBonder.Action.Stop -> MiuraBonderState.Failed(ReaderBonder.Error.Cancelled)
                else -> throw UnsupportedActionException(state, action)
            }
            is MiuraBonderAction.ReaderDisconnected -> {
                // Example: attempt 2 below the limit becomes 3 and mutate resends Connect. Once
                // attempt equals MAX_ATTEMPTS, the next disconnect fails with TransportError.
                if (state.attempt < MiuraReaderBonderKt.MAX_ATTEMPTS) {
                    MiuraBonderState.ReConnecting(
                        state.peripheral,
                        state.reader,
                        state.name,
                        state.attempt + 1
                    )
                } else {
                    MiuraBonderState.Failed(ReaderBonder.Error.TransportError)
                }
            }
            is MiuraBonderAction.ReaderConnected -> MiuraBonderState.Connected(
                state.peripheral.address,
                state.reader,
                state.name
            )
            else -> throw UnsupportedActionException(state, action)
        }
    }

    private fun reduce(
        state: MiuraBonderState.Connected,
        action: MiuraBonderAction
    ): MiuraBonderState {
        // No command is sent on entering Connected. The machine waits for the reader to report
        // Unknown before asking for info. A drop now fails at once, without retries.
        return when (action) {
            is MiuraBonderAction.ReaderBonderAction -> when (action.action) {
                is ReaderBonder.Action.Stop -> MiuraBonderState.Failed(ReaderBonder.Error.Cancelled)
                else -> throw UnsupportedActionException(state, action)
            }
            is MiuraBonderAction.ReaderDisconnected -> MiuraBonderState.Failed(
                ReaderBonder.Error.TransportError
            )
            is MiuraBonderAction.ReaderUnknown -> MiuraBonderState.FetchingInfo(
                state.tag,
                state.reader,
                state.name
            )
            else -> throw UnsupportedActionException(state, action)
        }
    }

    private fun reduce(
        state: MiuraBonderState.FetchingInfo,
        action: MiuraBonderAction
    ): MiuraBonderState {
        // Done is reached only from here, taking the info from the reader's NoKeyInjected state.
        return when (action) {
            is MiuraBonderAction.ReaderBonderAction -> when (action.action) {
                is ReaderBonder.Action.Stop -> MiuraBonderState.Failed(ReaderBonder.Error.Cancelled)
                else -> throw UnsupportedActionException(state, action)
            }
            is MiuraBonderAction.ReaderDisconnected -> MiuraBonderState.Failed(ReaderBonder.Error.TransportError)
            is MiuraBonderAction.BondingDone -> MiuraBonderState.Done(
                state.tag,
                state.reader,
                action.info
            )
            else -> throw UnsupportedActionException(state, action)
        }
    }

    /**
     * Terminal: every later action leaves the state as it is, including late bond results and
     * reader events.
     */
    private fun reduce(
        state: MiuraBonderState.Failed,
        @Suppress("UNUSED_PARAMETER") action: MiuraBonderAction
    ): MiuraBonderState {
        return state
    }

    /**
     * Terminal like Failed. The reader now belongs to the manager through the Save action sent in
     * mutate.
     */
    private fun reduce(
        state: MiuraBonderState.Done,
        @Suppress("UNUSED_PARAMETER") action: MiuraBonderAction
    ): MiuraBonderState {
        return state
    }

    /**
     * Runs the side effects for entering new, then publishes the mapped public state. The
     * AssertionErrors catch re-entry into the same state, which would otherwise start a second
     * bond thread, add the observer twice or repeat a reconnect attempt.
     */
    internal fun mutate(old: MiuraBonderState, new: MiuraBonderState) {
        when {
            new is MiuraBonderState.Bonding -> {
                if (old is MiuraBonderState.Bonding) throw AssertionError()
                // The bond call blocks, so it runs on its own monitored thread named after the
                // peripheral address, not on eventsLoop.
                monitoredThreads.thread("reader-bonder-${new.peripheral.address}") {
                    doBond(new.peripheral)
                }.start()
            }
            new is MiuraBonderState.Connecting -> {
                if (old is MiuraBonderState.Connecting) throw AssertionError()
                // The observer is added before Connect is sent, so state changes caused by that
                // Connect are seen.
                new.reader.state.addObserver(
                    readerStateObserver,
                    eventsLoop
                )
                // Connected and AdvertisingStopNeeded start no work of their own here and wait for
                // further actions.
                new.reader.command(ManagerReaderCommand.Connect)
            }
            new is MiuraBonderState.ReConnecting -> {
                if (old is MiuraBonderState.ReConnecting && old.attempt == new.attempt) throw AssertionError()
                new.reader.command(ManagerReaderCommand.Connect)
            }
            new is MiuraBonderState.FetchingInfo -> {
                new.reader.command(ManagerReaderCommand.GetInfo)
            }
            new is MiuraBonderState.Done -> {
                // The observer is removed before saving, so reader state changes after the
                // hand-off no longer reach this bonder.
                new.reader.state.removeObserver(readerStateObserver)
                manager.action(
                    ReadersManager.Action.Save(
                        new.tag,
                        new.info,
                        new.reader
                    )
                )
            }
            new is MiuraBonderState.Failed -> {
                // Only states with a reader need cleanup. A failure during Initial, Bonding or
                // AdvertisingStopNeeded has nothing to disconnect.
                if (old is StateWithReader) {
                    old.reader.command(ManagerReaderCommand.Disconnect)
                    old.reader.state.removeObserver(readerStateObserver)
                }
            }
        }
        state.update { new.toReaderBonderState() }
    }

    private fun doBond(peripheral: Peripheral) {
        // Blocks for up to 15 seconds. The result goes back through post, so reduction still
        // happens on eventsLoop.
        val result = bluetooth.bondWith(peripheral, 15L, TimeUnit.SECONDS)
        post(MiuraBonderAction.BondingResult(result))
    }

    /**
     * Collapses every in-progress stage (Bonding, Connecting, ReConnecting, Connected and
     * FetchingInfo) into the public Connecting state. Only Done and Failed carry data outward.
     */
    private fun MiuraBonderState.toReaderBonderState(): ReaderBonder.State {
        return when (this) {
            is MiuraBonderState.Initial -> ReaderBonder.State.Initial.INSTANCE
            is MiuraBonderState.Bonding -> ReaderBonder.State.Connecting.INSTANCE
            is MiuraBonderState.AdvertisingStopNeeded -> ReaderBonder.State.AdvertisingStopNeeded.INSTANCE
            is MiuraBonderState.Connecting -> ReaderBonder.State.Connecting.INSTANCE
            is MiuraBonderState.ReConnecting -> ReaderBonder.State.Connecting.INSTANCE
            is MiuraBonderState.Connected -> ReaderBonder.State.Connecting.INSTANCE
            is MiuraBonderState.FetchingInfo -> ReaderBonder.State.Connecting.INSTANCE
            is MiuraBonderState.Done -> ReaderBonder.State.Done(this.tag, this.info)
            is MiuraBonderState.Failed -> ReaderBonder.State.Failed(this.error)
        }
    }
}
