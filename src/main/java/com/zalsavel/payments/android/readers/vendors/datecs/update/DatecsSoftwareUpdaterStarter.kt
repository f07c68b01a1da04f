/*
 * Restarts a Datecs reader whose update has failed, right away when the network is up and after a
 * 15-second delay when it is not. Each registered reader gets its own ReaderStateObserver, which
 * watches both the network state and the reader state on the events loop. The observer keeps the
 * latest value of each in two MutableStates, so either source can react with the other's current
 * value. Registration and removal are keyed by tag, and forgetting a reader also cancels any
 * restart still pending for it.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.update

import com.zalsavel.android.commons.network.Network
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.payments.android.readers.core.Reader
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.core.ReaderStateManager
import com.zalsavel.payments.android.readers.core.update.UpdateReaderStates
import java.util.concurrent.TimeUnit

internal class DatecsSoftwareUpdaterStarter(private val network: Network, private val eventsLoop: EventsLoop)
    : ReaderStateManager {

    /**
     * Keyed by reader tag and guarded by synchronized(this); each observer's register and
     * unregister calls run outside that lock.
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        // Only these three Datecs models get an observer, and any other model is ignored without
        // error. Registering a tag that is already held throws AssertionError, so the tag must be
        // forgotten before it is registered again.
        if (model == ReaderModel.DatecsV1 || model == ReaderModel.DatecsV2 || model == ReaderModel.DatecsTouchV1) {
            synchronized(this) {
                if (observers.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")
                val observer = ReaderStateObserver(tag, reader, network, eventsLoop)
                observers[tag] = observer
                observer
            }.register()
        }
    }

    override fun forget(tag: String) {
        synchronized(this) {
            // An unknown tag gives null, so nothing is unregistered.
            observers.remove(tag)
        }?.unregister()
    }

    class ReaderStateObserver(tag: String, private val reader: Reader, private val network: Network, private val eventsLoop: EventsLoop) {
        /**
         * The task name includes the tag, so cancelling or rescheduling one reader's restart
         * leaves other readers' restarts alone.
         */
        private val restartTask = "RESTART_UPDATE_TASK_$tag"

        private val readerStateObserver: StateObserver<ReaderState> = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                // The network state is read by wrapping the reader-state write in a network-state
                // update that returns the same value. Only UpdateReaderStates.Failed maps to
                // Failed; every other reader state clears it.
                networkState.update { networkState ->
                    readerState.update { _ ->
                        val firmwareUpdateState = if (state is UpdateReaderStates.Failed)
                            ReaderFailedState.Failed
                        else
                            ReaderFailedState.NotFailed
                        onStateChanged(firmwareUpdateState, networkState)
                        firmwareUpdateState
                    }
                    networkState
                }
            }
        }
        private val networkObserver: StateObserver<Network.State> = object : StateObserver<Network.State> {
            override fun onNext(state: Network.State) {
                // Mirrors the reader-state observer with the nesting reversed. Disconnected and
                // Unknown both count as having no connection.
                readerState.update { readerState ->
                    networkState.update { _ ->
                        val networkState = when (state) {
                            is Network.State.Disconnected, is Network.State.Unknown -> NetworkState.HasNoInternetConnection
                            is Network.State.Connected -> NetworkState.HasInternetConnection
                        }
                        onStateChanged(readerState, networkState)
                        networkState
                    }
                    readerState
                }
            }
        }

        /**
         * This starts as connected, so a failure reported before the first network emission
         * restarts the reader at once.
         */
        internal val networkState = MutableState.create<NetworkState>(NetworkState.HasInternetConnection)
        internal val readerState = MutableState.create<ReaderFailedState>(ReaderFailedState.NotFailed)

        fun register() {
            network.state.addObserver(networkObserver, eventsLoop)
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            network.state.removeObserver(networkObserver)
            reader.state.removeObserver(readerStateObserver)
            // Cancelling here stops a scheduled restart from firing after the reader is forgotten.
            eventsLoop.cancel(restartTask)
        }

        @Suppress("MoveVariableDeclarationIntoWhen")
        internal fun onStateChanged(firmwareUpdateState: ReaderFailedState, networkState: NetworkState) {
            // This runs on every emission from either source while the reader is in the failed
            // state, not only on the change into it.
            when (firmwareUpdateState) {
                is ReaderFailedState.Failed -> {
                    // Cancelling first keeps at most one restart pending. For example, a failure
                    // while offline schedules a restart in 15 s. If the network connects 5 s
                    // later, this runs again, the pending task is cancelled and Restart is sent at
                    // once.
                    eventsLoop.cancel(restartTask)
                    when (networkState) {
                        is NetworkState.HasInternetConnection -> reader.command(DatecsSoftwareUpdater.Command.Restart.INSTANCE)
                        is NetworkState.HasNoInternetConnection -> eventsLoop.schedule(restartTask, 15, TimeUnit.SECONDS) {
                            reader.command(DatecsSoftwareUpdater.Command.Restart.INSTANCE)
                        }
                    }
                }
                is ReaderFailedState.NotFailed -> {
                    // do nothing
                }
            }
        }

        sealed class ReaderFailedState {
            internal object Failed : ReaderFailedState()
            internal object NotFailed : ReaderFailedState()
        }

        sealed class NetworkState {
            internal object HasInternetConnection : NetworkState()
            internal object HasNoInternetConnection : NetworkState()
        }
    }
}
