/*
 * Runs key injection for Miura card readers by watching each registered reader's state together
 * with network and login state, and turning reader states into reader commands and backend calls.
 * MiuraKeyInjectorImpl keeps one ReaderStateObserver per tag. Each observer merges its three state
 * sources into a single State value that holds connectivity, authorization and a session stamp. A
 * run goes: no key, fetch key state, then either mark the key up to date or start injection and
 * ask the backend, which returns command batches that the reader runs one at a time and sends
 * back, until the backend reports it is finished. Every failure ends in a SetFailed command, and
 * replies tagged with an older session stamp are dropped.
 */
package com.zalsavel.payments.android.readers.vendors.miura.keyinject

import com.zalsavel.android.auth.AuthState
import com.zalsavel.android.commons.network.Network
import com.zalsavel.android.commons.network.NetworkClient
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
import com.zalsavel.android.commons.util.Platform
import com.zalsavel.payments.android.core.AppInfo
import com.zalsavel.payments.android.core.LocationInfo
import com.zalsavel.payments.android.readers.R
import com.zalsavel.payments.android.readers.core.CardReaderInfo
import com.zalsavel.payments.android.readers.core.Reader
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.core.Translations
import com.zalsavel.payments.android.readers.core.network.ResponseParser
import java.io.IOException

internal class MiuraKeyInjectorImpl(
        private val network: Network,
        private val appInfo: AppInfo,
        private val platform: Platform,
        private val translations: Translations,
        private val locationInfo: LocationInfo,
        private val authState: com.zalsavel.android.commons.state.State<AuthState>,
        private val eventsLoop: EventsLoop) : MiuraKeyInjector {

    /**
     * Keyed by the caller's tag. Guarded by synchronizing on this, because register and forget may
     * be called from different threads.
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    /**
     * Models other than Miura and MiuraContactless return without being tracked, so a later forget
     * with their tag does nothing. A second register with the same tag throws AssertionError and
     * leaves the first observer in place.
     */
    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        if (model != ReaderModel.Miura && model != ReaderModel.MiuraContactless) {
            return
        }
        val observer = synchronized(this) {
            if (observers.containsKey(tag)) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }
            ReaderStateObserver(tag, reader, network, appInfo, platform, translations, locationInfo, authState).apply {
                observers[tag] = this
            }
        }
        // Subscribing happens outside the lock, so the map entry already exists before any state
        // callback can fire.
        observer.register(eventsLoop)
    }

    /**
     * Removal happens under the lock and unsubscribing happens outside it. An unknown tag gives
     * null and nothing is unregistered.
     */
    override fun forget(tag: String) {
        val observer = synchronized(this) {
            observers.remove(tag)
        }
        observer?.unregister()
    }

    /**
     * Owns the injection run for one reader. All its state changes go through state.update,
     * including those from network callbacks.
     */
    class ReaderStateObserver(private val tag: String,
                              private val reader: Reader,
                              private val network: Network,
                              private val appInfo: AppInfo,
                              private val platform: Platform,
                              private val translations: Translations,
                              private val locationInfo: LocationInfo,
                              private val authState: com.zalsavel.android.commons.state.State<AuthState>,
                              private val responseParser: ResponseParser = ResponseParser.create()) {

        /**
         * isAuthorized comes from the last AuthState seen, and it is true only for LOGGED_IN.
         * session is the clock time at which the current injection was started, and 0 before any
         * run.
         */
        private sealed class State(val isAuthorized: Boolean, val session: Long) {
            class HasInternetConnection(isAuthorized: Boolean, session: Long) : State(isAuthorized, session)
            class HasNoInternetConnection(isAuthorized: Boolean, session: Long) : State(isAuthorized, session)
        }

        /**
         * Starts as connected and unauthorized until the first network and auth events arrive.
         */
        private val state = MutableState.create<State>(State.HasInternetConnection(false, 0))

        private val networkObserver = object : StateObserver<Network.State> {
            override fun onNext(o: Network.State) {
                state.update { mapNetworkState(o, it) }
            }
        }

        private val authStateObserver = object : StateObserver<AuthState> {
            override fun onNext(o: AuthState) {
                state.update { applyAuthorization(o == AuthState.LOGGED_IN, it) }
            }
        }

        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(o: ReaderState) {
                state.update { applyReaderState(o, it) }
            }
        }

        /**
         * All three sources deliver on the given loop. Before this is called, none of the handlers
         * below run.
         */
        fun register(loop: EventsLoop) {
            network.state.addObserver(networkObserver, loop)
            authState.addObserver(authStateObserver, loop)
            reader.state.addObserver(readerStateObserver, loop)
        }

        fun unregister() {
            network.state.removeObserver(networkObserver)
            authState.removeObserver(authStateObserver)
            reader.state.removeObserver(readerStateObserver)
        }

        /**
         * Unknown counts as no connection, so injection is refused until a Connected state is
         * seen. The authorization flag and session are carried over unchanged.
         */
        private fun mapNetworkState(networkState: Network.State, state: State) = when (networkState) {
            is Network.State.Unknown,
            is Network.State.Disconnected -> State.HasNoInternetConnection(state.isAuthorized, state.session)

            is Network.State.Connected -> State.HasInternetConnection(state.isAuthorized, state.session)
        }

        /**
         * Keeps the connectivity subtype and session and replaces only the authorization flag.
         */
        private fun applyAuthorization(isAuthorized: Boolean, state: State) = when (state) {
            is State.HasInternetConnection -> State.HasInternetConnection(isAuthorized, state.session)
            is State.HasNoInternetConnection -> State.HasNoInternetConnection(isAuthorized, state.session)
        }

        /**
         * Reader states that are not injector states leave State unchanged. Only
         * onInjectionStarted returns a different session.
         */
        private fun applyReaderState(readerState: ReaderState, state: State) = when (readerState) {
            is MiuraKeyInjector.State.NoKeyInjected -> onNoKeyInjected(state, readerState)
            is MiuraKeyInjector.State.InjectedKeyState -> onInjectedKeyState(state, readerState)
            is MiuraKeyInjector.State.InjectionStarted -> onInjectionStarted(state, readerState)
            is MiuraKeyInjector.State.InjectionBatch -> onInjectionBatch(state, readerState)
            is MiuraKeyInjector.State.InjectionBatchResult -> onInjectionBatchResult(state, readerState)
            else -> state
        }

        /**
         * Asks the reader for its key status, whose reply comes back as InjectedKeyState.
         */
        private fun onNoKeyInjected(state: State, noKeyInjected: MiuraKeyInjector.State.NoKeyInjected): State {
            reader.command(MiuraKeyInjector.Command.FetchKeyState.INSTANCE)
            return state
        }

        private fun onInjectedKeyState(state: State, injectedKeyState: MiuraKeyInjector.State.InjectedKeyState): State {
            // The test masks two bits: 0x04 must be set and 0x80 clear. For example, status 0x05
            // masks to 0x04, so the key is marked up to date. Status 0x85 masks to 0x84, so
            // injection starts.
            if (injectedKeyState.keyStatus and 0x84 == 0x04) {
                reader.command(MiuraKeyInjector.Command.SetKeyIsUpToDate.INSTANCE)
            } else {
                // The first round has no backend context yet, so the context is null.
                val config = KeyInjectionConfig(network.planet(), null)
                reader.command(MiuraKeyInjector.Command.StartKeyInjection(
                        translations.translate(Translations.LocaleSource.Account, R.string.miura_reader_injecting_key),
                        config))
            }
            return state
        }

        /**
         * Connectivity is checked before authorization, so an offline, logged-out device reports
         * NetworkError.
         */
        private fun onInjectionStarted(state: State, started: MiuraKeyInjector.State.InjectionStarted) = when {
            state is State.HasNoInternetConnection -> {
                reader.command(MiuraKeyInjector.Command.SetFailed(MiuraKeyInjector.Error.NetworkError))
                state
            }

            !state.isAuthorized -> {
                reader.command(MiuraKeyInjector.Command.SetFailed(MiuraKeyInjector.Error.AuthRequired))
                state
            }

            else -> platform.clock.timeMillis.let {
                // With responses passed as null, sendRequest announces a fresh start rather than
                // reporting reader results.
                sendRequest(it, started.info, started.config, null)
                State.HasInternetConnection(true, it)
            }
        }

        /**
         * The number of results so far is the index of the next command, so commands run strictly
         * in order, one per state change. For example, with 3 commands and 1 result, commands[1]
         * is sent next. With 3 results, the whole list goes back as BatchResult.
         */
        private fun onInjectionBatch(state: State, batch: MiuraKeyInjector.State.InjectionBatch): State {
            if (batch.results.size < batch.commands.size) {
                // Process next command
                reader.command(MiuraKeyInjector.Command.BatchCommand(
                        batch.commands[batch.results.size].builder()))
            } else {
                reader.command(MiuraKeyInjector.Command.BatchResult(batch.results, batch.config))
            }
            return state
        }

        /**
         * Same checks as onInjectionStarted, but the existing session is kept, so the reply still
         * matches this run.
         */
        private fun onInjectionBatchResult(state: State, batchResults: MiuraKeyInjector.State.InjectionBatchResult) = when {
            state is State.HasNoInternetConnection -> {
                reader.command(MiuraKeyInjector.Command.SetFailed(MiuraKeyInjector.Error.NetworkError))
                state
            }

            !state.isAuthorized -> {
                reader.command(MiuraKeyInjector.Command.SetFailed(MiuraKeyInjector.Error.AuthRequired))
                state
            }

            else -> {
                // Sends the reader's answers with the backend context from the previous reply.
                sendRequest(state.session, batchResults.info, batchResults.config, batchResults.results)
                state
            }
        }

        private fun sendRequest(session: Long,
                                info: CardReaderInfo,
                                config: KeyInjectionConfig,
                                responses: List<ByteArray>?) {
            // Every request carries app, platform, location, reader identifier and serial. The
            // fields that differ depend on whether reader responses are present.
            val request = KeyInjectorRequest.Companion.INSTANCE
                    .create(appInfo, platform.info, locationInfo.lastKnown)
                    .identifier(info.model.identifier(info.capabilities))
                    .serial(info.serial)
            // Null responses mark the opening request, which sends no context.
            if (responses == null) {
                request.protocolState("READY_TO_ISSUE_COMMAND")
            } else {
                // The context is forwarded only when the previous backend payload supplied one.
                config.context?.let {
                    request.context(it)
                }
                request.protocolState("RESPONSE_FROM_READER")
                request.responses(responses)
            }
            MiuraKeyInjectorKt.getMiuraKeyInjector(Log).d("App -> Backend $request")
            // The callback captures the session and config so the reply can be matched to this run
            // and the client reused.
            config
                    .networkClient
                    .request("miura/inject", request.build(), InjectionCallback(session, config))
        }

        /**
         * Runs inside state.update from InjectionCallback. Each outcome ends in exactly one reader
         * command, and State itself is never changed here.
         */
        private fun processResponse(response: NetworkClient.Response, config: KeyInjectionConfig) {

            try {
                // A non-success HTTP status is reported as BackendError without reading the body.
                if (!response.isSuccessful) {
                    MiuraKeyInjectorKt.getMiuraKeyInjector(Log).d("App <- Backend http code: ${response.code}")
                    reader.command(MiuraKeyInjector.Command.SetFailed(MiuraKeyInjector.Error.BackendError))
                } else {
                    val body = response.body()
                    MiuraKeyInjectorKt.getMiuraKeyInjector(Log).d("App <- Backend $body")
                    if (body.isNullOrEmpty()) {
                        reader.command(MiuraKeyInjector.Command.SetFailed(MiuraKeyInjector.Error.EmptyResponse))
                    } else {
                        val apiResponse = responseParser.parse(body)
                        // Besides the HTTP status, the parsed envelope has its own status, and
                        // anything other than 200 is also a BackendError.
                        if (apiResponse.status != 200) reader.command(MiuraKeyInjector.Command.SetFailed(MiuraKeyInjector.Error.BackendError))
                        else if (!apiResponse.hasPayload) reader.command(MiuraKeyInjector.Command.SetFailed(MiuraKeyInjector.Error.EmptyPayload))
                        else {
                            val payload = apiResponse.payload(InjectCommandsPayloadParser())
                            MiuraKeyInjectorKt.getMiuraKeyInjector(Log).d("Processing new protocol state: ${payload.state}")
                            when (payload.state) {
                                "ISSUE_READER_COMMAND" -> {
                                    if (payload.commands.isNullOrEmpty()) {
                                        reader.command(MiuraKeyInjector.Command.SetFailed(MiuraKeyInjector.Error.BackendError))
                                    } else {
                                        // The new config keeps the same network client but takes
                                        // the context from this payload. The next sendRequest
                                        // sends it back, which carries the conversation forward.
                                        reader.command(MiuraKeyInjector.Command.Batch(payload.commands,
                                                KeyInjectionConfig(config.networkClient, payload.context)))
                                    }
                                }

                                "COMMUNICATION_FINISHED" -> {
                                    // Ends the run successfully, the same way a key found current
                                    // in onInjectedKeyState does.
                                    reader.command(MiuraKeyInjector.Command.SetKeyIsUpToDate.INSTANCE)
                                }

                                else -> {
                                    MiuraKeyInjectorKt.getMiuraKeyInjector(Log).e("Unsupported conversation ${payload.state}")
                                    reader.command(MiuraKeyInjector.Command.SetFailed(MiuraKeyInjector.Error.UnsupportedConversation))
                                }
                            }
                        }
                    }
                }
            } catch (e: IOException) {
                MiuraKeyInjectorKt.getMiuraKeyInjector(Log).e("Response processing failed", e)
                reader.command(MiuraKeyInjector.Command.SetFailed(MiuraKeyInjector.Error.NetworkError))
            }
        }

        /**
         * Inner class, so it reaches the observer's state, reader and processResponse.
         */
        inner class InjectionCallback(
                private val session: Long,
                private val config: KeyInjectionConfig) : NetworkClient.Callback {

            override fun onFailure(e: IOException) {
                MiuraKeyInjectorKt.getMiuraKeyInjector(Log).e("Request failed", e)
                state.update {
                    // A failure from an older session is only logged, so it cannot fail a newer
                    // run.
                    if (session == it.session) {
                        reader.command(MiuraKeyInjector.Command.SetFailed(MiuraKeyInjector.Error.NetworkError))
                    }
                    it
                }
            }

            /**
             * Handling inside update keeps the session check and the resulting command in the same
             * step as other state changes. The state is returned unchanged.
             */
            override fun onResponse(response: NetworkClient.Response) {
                state.update {
                    if (it.session == session) {
                        processResponse(response, config)
                    }
                    it
                }
            }
        }

    }
}
