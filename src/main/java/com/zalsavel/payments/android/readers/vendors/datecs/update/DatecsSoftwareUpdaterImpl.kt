/*
 * Runs software updates for Datecs card readers by watching each reader's update states and
 * sending the matching command back to the reader. DatecsSoftwareUpdaterImpl keeps one
 * ReaderStateObserver per tag. Each observer merges network connectivity and login state into a
 * State held in networkState. Reader events are handled inside networkState.update, so every
 * handler sees the current connectivity. An update is either resumed from storage or fetched from
 * the server, then run one command per batch, then finalised with a reboot guarded by a timeout,
 * and finally the reader is reconnected.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.update

import com.zalsavel.android.auth.AuthState
import com.zalsavel.android.commons.network.Network
import com.zalsavel.android.commons.network.NetworkClient
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
import com.zalsavel.android.commons.util.PlatformInfo
import com.zalsavel.payments.android.core.AppInfo
import com.zalsavel.payments.android.core.LocationInfo
import com.zalsavel.payments.android.readers.core.ParametrisedCommand
import com.zalsavel.payments.android.readers.core.Reader
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.core.ReaderStateManager
import com.zalsavel.payments.android.readers.core.update.UpdateReaderError
import com.zalsavel.payments.android.readers.core.update.UpdateReaderStates
import com.zalsavel.payments.android.readers.storage.Update
import com.zalsavel.payments.android.readers.storage.UpdateStorage
import com.zalsavel.payments.android.readers.vendors.datecs.DatecsReader
import java.util.concurrent.TimeUnit

/**
 * Holds one observer per reader tag and lets the caller attach and detach readers by tag.
 */
internal class DatecsSoftwareUpdaterImpl(
        private val storage: UpdateStorage,
        private val network: Network,
        private val appInfo: AppInfo,
        private val platformInfo: PlatformInfo,
        private val locationInfo: LocationInfo,
        private val authState: com.zalsavel.android.commons.state.State<AuthState>,
        private val eventsLoop: EventsLoop
) : ReaderStateManager {

    /**
     * Keyed by reader tag; every access happens inside synchronized(this) in register or forget.
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        // Only these three models get an observer; any other model is ignored, and a later forget
        // with its tag finds nothing.
        if (model == ReaderModel.DatecsV1 || model == ReaderModel.DatecsV2 || model == ReaderModel.DatecsTouchV1) {

            // The duplicate check and the insert share one lock, so two concurrent registrations
            // of one tag cannot both succeed; the observer is attached only after the lock is
            // released.
            val observer = synchronized(this) {
                if (observers.contains(tag)) {
                    // A duplicate tag throws and leaves the existing observer in place.
                    throw AssertionError("Reader with tag '$tag' already registered")
                }

                ReaderStateObserver(
                        tag, reader, storage, network, appInfo, platformInfo, locationInfo, authState, eventsLoop)
                        .also { observers[tag] = it }
            }

            observer.register()
        }
    }

    override fun forget(tag: String) {
        // An unknown or already forgotten tag gives null, and nothing is unregistered.
        val observer = synchronized(this) { observers.remove(tag) }

        observer?.unregister()
    }

    /**
     * Per-reader state machine that reacts to network, auth and reader state changes and drives
     * the reader with commands.
     */
    class ReaderStateObserver(
            private val tag: String,
            private val reader: Reader,
            private val storage: UpdateStorage,
            private val network: Network,
            private val appInfo: AppInfo,
            private val platformInfo: PlatformInfo,
            private val locationInfo: LocationInfo,
            private val authState: com.zalsavel.android.commons.state.State<AuthState>,
            private val eventsLoop: EventsLoop
    ) {
        private val logger = DatecsSoftwareUpdaterKt.getReaderUpdater(Log).get(tag)

        /**
         * Task names include the tag, so each reader's reboot timeout and batch delay can be
         * cancelled on a shared eventsLoop without touching other readers.
         */
        private val rebootTask = "reboot-task-$tag"
        private val batchDelayTask = "batch-delay-task-$tag"

        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(o: ReaderState) {
                // update is used only to read the current State; reader events never change
                // connectivity or auth.
                networkState.update { state ->
                    when (o) {
                        is DatecsReader.State.UpdateStarted -> onStarted(state, o)
                        is DatecsReader.State.UpdateBatch -> onBatch(o)
                        is DatecsReader.State.UpdateRebooting -> onRebooting(state, o)
                        is DatecsReader.State.UpdateApplying -> onApplying(o)
                        // The reader is back (or gone) once it leaves the rebooting states.
                        !is UpdateReaderStates.Rebooting -> eventsLoop.cancel(rebootTask)
                    }

                    // Returning the same state leaves networkState unchanged.
                    state
                }
            }
        }

        private val networkObserver = object : StateObserver<Network.State> {
            // Unknown is treated as offline, and the existing authorization flag is carried into
            // the new state.
            override fun onNext(o: Network.State) {
                networkState.update { state ->
                    when (o) {
                        is Network.State.Unknown,
                        is Network.State.Disconnected -> State.HasNoInternetConnection(state.isAuthorized)

                        is Network.State.Connected -> State.HasInternetConnection(state.isAuthorized)
                    }
                }
            }
        }

        private val authStateObserver = object : StateObserver<AuthState> {
            override fun onNext(o: AuthState) {
                // Any auth state other than LOGGED_IN counts as not authorized; the current
                // connectivity kind is kept.
                val loggedIn = o == AuthState.LOGGED_IN
                networkState.update { state ->
                    when (state) {
                        is State.HasNoInternetConnection -> State.HasNoInternetConnection(loggedIn)
                        is State.HasInternetConnection -> State.HasInternetConnection(loggedIn)
                    }
                }
            }
        }

        /**
         * Starts as connected but not authorized until the network and auth observers report
         * values.
         */
        val networkState = MutableState.create<State>(State.HasInternetConnection(false))

        /**
         * All three observers are attached with the same eventsLoop; network and auth are attached
         * before the reader.
         */
        fun register() {
            network.state.addObserver(networkObserver, eventsLoop)
            authState.addObserver(authStateObserver, eventsLoop)
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        /**
         * Cancelling both tasks stops a delayed batch command or a reboot timeout from reaching
         * the reader after it has been forgotten.
         */
        fun unregister() {
            network.state.removeObserver(networkObserver)
            authState.removeObserver(authStateObserver)
            reader.state.removeObserver(readerStateObserver)
            eventsLoop.cancel(rebootTask)
            eventsLoop.cancel(batchDelayTask)
        }

        private fun onStarted(state: State, started: DatecsReader.State.UpdateStarted) {
            val updateStatus = started.stats.updateStatus
            // Only Preparing and InProgress are valid here; InProgress means a command list is
            // already known, so the next batch is requested straight away.
            when (updateStatus) {
                is DatecsSoftwareUpdater.Status.Preparing -> this.onPreparing(state, started, updateStatus)
                is DatecsSoftwareUpdater.Status.InProgress -> this.onInProgress()
                else -> throw AssertionError("Not expected status [$updateStatus] for current state $started")
            }
        }

        private fun onPreparing(
                state: State,
                started: DatecsReader.State.UpdateStarted,
                preparing: DatecsSoftwareUpdater.Status.Preparing
        ) {
            // The session string is compared with the hash of the stored update for this tag and
            // is passed to the fetch callback.
            val session = preparing.context.session
            val sessionStr = session.toString()
            val update = storage.get(tag)
            // If the stored Update's hash equals sessionStr, the update resumes with the stored
            // commands and context, offline or not. A null or different stored update needs the
            // server.
            if (update != null && update.hash == sessionStr) {
                // Mixes the stored context with the session, finalize command and network client
                // reported by the reader.
                val context = DatecsSoftwareUpdater.UpdateContext(
                        preparing.context.session,
                        update.context,
                        preparing.context.finalizeCommand,
                        preparing.context.networkClient)
                reader.command(DatecsSoftwareUpdater.Command.SetInProgress(update.commands, context))
            } else {
                // Offline fails with NetworkError, online but logged out fails with AuthRequired,
                // and only online and logged in sends a request.
                when (state) {
                    is State.HasNoInternetConnection -> reader.command(DatecsSoftwareUpdater.Command.SetFailed(UpdateReaderError.NetworkError))
                    is State.HasInternetConnection -> {
                        if (state.isAuthorized) {
                            // The request carries the reader's responses and serial; success goes
                            // to onRequestSucceed and failure to onRequestFailed.
                            val request = UpdateRequest.FACTORY
                                    .create(appInfo, platformInfo, locationInfo.lastKnown)
                                    .context(preparing.context.context)
                                    .responses(preparing.responses)
                                    .protocolState("RESPONSE_FROM_READER")
                                    .serial(started.info.serial)

                            sendRequest(
                                    preparing.context.networkClient, request,
                                    FetchCallback(logger, this::onRequestSucceed, this::onRequestFailed, sessionStr))
                        } else {
                            reader.command(DatecsSoftwareUpdater.Command.SetFailed(UpdateReaderError.AuthRequired))
                        }
                    }
                }
            }
        }

        private fun onInProgress() {
            reader.command(DatecsSoftwareUpdater.Command.SetBatch.INSTANCE)
        }

        /**
         * Commands run one per batch, and the size of results is the index of the next one. For
         * example, with 5 commands and 2 results, commands[2] is run; with 5 results, the finalize
         * command moves the reader to rebooting.
         */
        private fun onBatch(batch: DatecsReader.State.UpdateBatch) {
            val updateStatus = batch.stats.updateStatus
            when (updateStatus) {
                is DatecsSoftwareUpdater.Status.InProgress -> {
                    val progress = updateStatus as DatecsSoftwareUpdater.Status.InProgress

                    val size = progress.results.size
                    if (size < progress.commands.size) {
                        // The cast throws ClassCastException if the command is not a
                        // ParametrisedCommand.
                        val builder = (progress.commands[size] as ParametrisedCommand).builder()
                        if (batch.info.model == ReaderModel.DatecsV2) {
                            // V2 readers get the next command only after a short delay
                            eventsLoop.cancel(batchDelayTask)
                            eventsLoop.schedule(batchDelayTask, DatecsSoftwareUpdaterKt.DELAY_TIMEOUT_MS, TimeUnit.MILLISECONDS) {
                                reader.command(DatecsSoftwareUpdater.Command.RunCommand(builder))
                            }
                        } else {
                            reader.command(DatecsSoftwareUpdater.Command.RunCommand(builder))
                        }

                    } else {
                        val command = progress.context.finalizeCommand.builder()
                        reader.command(DatecsSoftwareUpdater.Command.SetRebooting(command))
                    }
                }
                else -> throw AssertionError("Not expected status [$updateStatus] for current state $batch")
            }
        }

        /**
         * Only InProgress is valid. A 120 second timeout is started, and it is cancelled once the
         * reader reports a state that is not a rebooting one.
         */
        private fun onRebooting(state: State, rebooting: DatecsReader.State.UpdateRebooting) {
            val updateStatus = rebooting.stats.updateStatus
            when (updateStatus) {
                is DatecsSoftwareUpdater.Status.InProgress -> {
                    eventsLoop.schedule(rebootTask, 120, TimeUnit.SECONDS) {
                        reader.command(DatecsSoftwareUpdater.Command.RebootTimeout.INSTANCE)
                    }

                    // The results are reported to the server and the reply is not acted on;
                    // offline or logged out, the report is skipped and the update is not failed.
                    when (state) {
                        is State.HasNoInternetConnection -> Unit
                        is State.HasInternetConnection -> {
                            if (state.isAuthorized) {
                                val request = UpdateRequest.FACTORY
                                        .create(appInfo, platformInfo, locationInfo.lastKnown)
                                        .context(updateStatus.context.context)
                                        .responses(updateStatus.results)
                                        .protocolState("RESPONSE_FROM_READER")
                                        .serial(rebooting.info.serial)

                                sendRequest(updateStatus.context.networkClient, request, ReportCallback(logger))
                            }
                        }
                    }
                }
                else -> throw AssertionError("Not expected status [$updateStatus] for current state $rebooting")
            }
        }

        /**
         * Once the reader is applying the update, it is told to reconnect.
         */
        private fun onApplying(applying: DatecsReader.State.UpdateApplying) {
            reader.command(DatecsSoftwareUpdater.Command.Reconnect.INSTANCE)
        }

        /**
         * The update is stored under the tag before the restart, so the next Preparing with a
         * matching hash can resume from storage without a network request.
         */
        private fun onRequestSucceed(update: Update) {
            storage.store(tag, update)
            reader.command(DatecsSoftwareUpdater.Command.Restart.INSTANCE)
        }

        /**
         * The server error is passed to the reader as the failure reason.
         */
        private fun onRequestFailed(e: UpdateReaderError) {
            reader.command(DatecsSoftwareUpdater.Command.SetFailed(e))
        }

        private fun sendRequest(client: NetworkClient, request: UpdateRequest, callback: NetworkClient.Callback) {
            // Both fetch and report requests use this one endpoint and differ only in body and
            // callback.
            client.request("datecs/readersoftware/update", request.build(), callback)
        }

        /**
         * Connectivity as a subclass plus the login flag; handlers pick branches from these two
         * together.
         */
        sealed class State(val isAuthorized: Boolean) {
            class HasInternetConnection(isAuthorized: Boolean) : State(isAuthorized)
            class HasNoInternetConnection(isAuthorized: Boolean) : State(isAuthorized)
        }
    }
}
