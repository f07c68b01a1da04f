/*
 * Drives card reader configuration by folding network, login and reader state into one small state
 * per registered reader, then sending reader commands and backend requests as that state changes.
 * ReaderConfiguratorImpl keeps one ReaderStateObserver per tag, creates it on register and drops
 * it on forget. Each observer follows the reader's progress: NotConfigured opens a session, and
 * Started either reuses stored configuration, fails, replays stored commands or asks the backend.
 * Batch runs commands one at a time and BatchResult posts their results back. Backend replies
 * either issue more commands or finish, and CommunicationFinished stores the result and marks the
 * reader done.
 */
package com.zalsavel.payments.android.readers.configuration

import com.zalsavel.android.auth.model.CurrencyId
import com.zalsavel.android.auth.model.UserConfig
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
import com.zalsavel.payments.android.readers.core.ParametrisedCommand
import com.zalsavel.payments.android.readers.core.Reader
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.core.Translations
import com.zalsavel.payments.android.readers.core.Translations.LocaleSource
import com.zalsavel.payments.android.readers.core.configuration.ReaderConfiguration
import com.zalsavel.payments.android.readers.core.network.ResponseParser
import com.zalsavel.payments.android.readers.storage.ConfigurationStorage

import java.io.IOException
import java.net.HttpURLConnection

/**
 * Registry of per-tag observers; the map is guarded by synchronized(this), while subscribing and
 * unsubscribing happen outside the lock.
 */
internal class ReaderConfiguratorImpl(
    private val storage: ConfigurationStorage,
    private val network: Network,
    private val appInfo: AppInfo,
    private val platform: Platform,
    private val locationInfo: LocationInfo,
    private val userConfig: com.zalsavel.android.commons.state.State<UserConfig>,
    private val translations: Translations,
    private val eventsLoop: EventsLoop
) : ReaderConfigurator {

    /**
     * Keyed by the reader tag; holds at most one observer per tag because register rejects
     * duplicates.
     */
    private val observers: MutableMap<String, ReaderStateObserver> = mutableMapOf()

    /**
     * The duplicate check and the insertion happen under one lock, so two concurrent calls with
     * the same tag cannot both succeed. A duplicate throws AssertionError and leaves the existing
     * observer untouched.
     */
    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        val observer = synchronized(this) {
            if (observers.containsKey(tag)) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }
            ReaderStateObserver(
                tag = tag,
                reader = reader,
                storage = storage,
                network = network,
                appInfo = appInfo,
                platform = platform,
                locationInfo = locationInfo,
                userConfig = userConfig,
                translations = translations,
                configurationValidatorFactory = ConfigurationValidator.Companion.INSTANCE::create
            ).also { observers[tag] = it }
        }
        // Subscriptions start only after the map entry exists, so a later forget for this tag can
        // find and unregister it.
        observer.register(eventsLoop)
    }

    /**
     * Removal happens under the lock and unregistering outside it. An unknown tag yields null and
     * the safe call skips unregister, so forgetting twice is a no-op.
     */
    override fun forget(tag: String) {
        synchronized(this) { observers.remove(tag) }?.unregister()
    }

    /**
     * Joins three observed sources into one mutable state. Each reduce overload sends commands to
     * the reader as a side effect and returns the state to keep. Only the NotConfigured and
     * cleanup paths change the session. Backend callbacks re-enter through the same state so they
     * can check the session.
     */
    class ReaderStateObserver(
        private val tag: String,
        private val reader: Reader,
        private val storage: ConfigurationStorage,
        private val network: Network,
        private val appInfo: AppInfo,
        private val platform: Platform,
        private val locationInfo: LocationInfo,
        private val userConfig: com.zalsavel.android.commons.state.State<UserConfig>,
        private val translations: Translations,
        private val configurationValidatorFactory: (CardReaderInfo) -> ConfigurationValidator,
        private val responseParser: ResponseParser = ResponseParser.create()
    ) {

        /**
         * Connectivity is encoded by the subclass and carried alongside the user snapshot and
         * session. A session of 0 means no configuration is in progress; otherwise it holds the
         * clock millis taken when NotConfigured arrived.
         */
        sealed class State(val userInfo: UserSnapshot?, val session: Long) {
            class HasInternetConnection(userInfo: UserSnapshot?, session: Long) : State(
                userInfo, session
            )

            class HasNoInternetConnection(userInfo: UserSnapshot?, session: Long) : State(
                userInfo, session
            )
        }

        /**
         * userUUID and userInfoHash form part of the storage key for saved configuration, and
         * currency is sent with reader results in BatchResult requests.
         */
        class UserSnapshot(
            val userUUID: String,
            val userInfoHash: String,
            val currency: CurrencyId
        )

        /**
         * Dispatches on the runtime type of the reader state to the matching reduce overload. Any
         * other reader state clears the session, so late backend callbacks for the old session are
         * ignored.
         */
        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(o: ReaderState) {
                state.update { state ->
                    when (o) {
                        is ReaderState.NotConfigured -> state.reduce(o)
                        is ReaderConfigurator.State.Started -> state.reduce(o)
                        is ReaderConfigurator.State.BatchResult -> state.reduce(o)
                        is ReaderConfigurator.State.Batch -> state.reduce(o)
                        is ReaderConfigurator.State.CommunicationFinished -> state.reduce(o)
                        else -> state.cleanupSession()
                    }
                }
            }
        }

        /**
         * Unknown is treated the same as Disconnected. Only the subclass changes; user and session
         * carry over.
         */
        private val networkObserver = object : StateObserver<Network.State> {
            override fun onNext(o: Network.State) {
                state.update { state ->
                    when (o) {
                        is Network.State.Unknown,
                        is Network.State.Disconnected -> State.HasNoInternetConnection(
                            state.userInfo,
                            state.session
                        )
                        is Network.State.Connected -> State.HasInternetConnection(
                            state.userInfo,
                            state.session
                        )
                    }
                }
            }
        }

        // The profile is null while nobody is logged in; the configurator then has no user.
        private val userConfigObserver = object : StateObserver<UserConfig?> {
            // A snapshot is built only when the config, its userInfo and its UUID are all present.
            // The hash comes from the config itself, not from userInfo.
            override fun onNext(o: UserConfig?) {
                val info = o?.userInfo
                val userUUID = info?.userUUID
                val userInfo = if (o != null && info != null && userUUID != null) {
                    UserSnapshot(userUUID, o.userInfoHash, info.currency)
                } else {
                    null
                }

                // Keeps the current connectivity subclass and session and replaces only the user
                // snapshot, which may become null.
                state.update { state ->
                    when (state) {
                        is State.HasInternetConnection -> State.HasInternetConnection(
                            userInfo,
                            state.session
                        )
                        is State.HasNoInternetConnection -> State.HasNoInternetConnection(
                            userInfo,
                            state.session
                        )
                    }
                }
            }
        }

        /**
         * Starts out assuming connectivity, with no user and no session, until the observers
         * report otherwise.
         */
        internal val state = MutableState.create<State>(State.HasInternetConnection(null, 0))

        /**
         * All three subscriptions deliver on the given loop; network and user state are subscribed
         * before reader state.
         */
        fun register(loop: EventsLoop) {
            network.state.addObserver(networkObserver, loop)
            userConfig.addObserver(userConfigObserver, loop)
            reader.state.addObserver(readerStateObserver, loop)
        }

        /**
         * Removes the same observer instances that register added.
         */
        fun unregister() {
            network.state.removeObserver(networkObserver)
            userConfig.removeObserver(userConfigObserver)
            reader.state.removeObserver(readerStateObserver)
        }

        /**
         * Opens a new session keyed by the current clock millis and asks the reader to start, with
         * a translated message and a context carrying that session and network.planet(). For
         * example, at clock 5000 the returned state has session 5000 with unchanged connectivity
         * and user.
         */
        private fun State.reduce(operation: ReaderState.NotConfigured): State {
            val session = platform.clock.timeMillis
            val message = translations.translate(
                LocaleSource.Account,
                R.string.reader_display_reading_card
            )
            val context = ReaderConfigurator.ConfigurationContext(session, network.planet())
            val command = ReaderConfigurator.Command.Start(message, context)
            reader.command(command)
            return when (this) {
                is State.HasNoInternetConnection -> State.HasNoInternetConnection(userInfo, session)
                is State.HasInternetConnection -> State.HasInternetConnection(userInfo, session)
            }
        }

        /**
         * The checks run in a fixed order: a missing user fails with AuthRequired; next, an
         * up-to-date stored configuration finishes at once; next, being offline fails with
         * NetworkError; last, stored commands are replayed or the backend is asked. Because the
         * cache check comes before the connectivity check, a valid cached configuration succeeds
         * even offline.
         */
        private fun State.reduce(operation: ReaderConfigurator.State.Started): State {
            if (userInfo == null) {
                val message = translations.translate(
                    LocaleSource.Account,
                    R.string.reader_configuration_failed
                )
                reader.command(
                    ReaderConfigurator.Command.SetFailed(
                        ReaderConfigurator.Error.AuthRequired, message
                    )
                )
                return this
            }

            // The lookup key must match the one used by storage.store in the CommunicationFinished
            // reduce; otherwise saved configurations are never found.
            val readerConfiguration = storage.get(
                tag, userInfo.userUUID,
                userInfo.userInfoHash, 22
            )
            // Skipping requires three things together: a stored configuration, a model that allows
            // skipping, and a stored configuration that is current for the present time and the
            // reader's software version.
            if (readerConfiguration != null &&
                ConfiguratorKt.getCanSkipConfiguration(operation.info.model) &&
                ConfiguratorKt.isUpToDate(readerConfiguration,
                    platform.time.current,
                    operation.info.software
                )
            ) {
                ConfiguratorKt.getReaderConfigurator(Log).d("Configuration is up to date. Skip backend request")
                val command = ReaderConfigurator.Command.SetDone(readerConfiguration)
                reader.command(command)
                return this
            }

            // Reached only when the cache cannot be used, so offline readers without a usable
            // cache fail here.
            if (this is State.HasNoInternetConnection) {
                val message = translations.translate(
                    LocaleSource.Account,
                    R.string.reader_configuration_network_error
                )
                reader.command(
                    ReaderConfigurator.Command.SetFailed(
                        ReaderConfigurator.Error.NetworkError, message
                    )
                )
                return this
            }

            // A stored configuration that could not be skipped may still hold a CONFIGURATION
            // named command with a context; that batch is replayed locally. Without both parts,
            // the first backend request is sent with protocol state READY_TO_ISSUE_COMMAND.
            val namedCommand = readerConfiguration?.namedCommands?.get("CONFIGURATION")
            val context = namedCommand?.context
            if (namedCommand != null && context != null) {
                reader.command(
                    ReaderConfigurator.Command.Batch(namedCommand.commands, context)
                )
            } else {
                val request = ConfigRequest.Companion.INSTANCE.create(appInfo, platform.info, locationInfo.lastKnown)
                    .serial(operation.info.serial)
                    .identifier(operation.info.model.identifier(operation.info.capabilities))
                    .protocolState("READY_TO_ISSUE_COMMAND")
                val url = ConfiguratorKt.configurationUrl(operation.info.model)
                // The request is tagged with this state's session, so its reply counts only while
                // that session is current.
                sendRequest(
                    url, operation.configurationContext, session, operation.info,
                    request.build()
                )
            }

            return this
        }

        /**
         * Unlike Started, connectivity is checked before the user, so an offline reader without a
         * user reports NetworkError rather than AuthRequired.
         */
        private fun State.reduce(operation: ReaderConfigurator.State.BatchResult): State {
            if (this is State.HasNoInternetConnection) {
                val message = translations.translate(
                    LocaleSource.Account, R.string.reader_configuration_network_error
                )
                reader.command(
                    ReaderConfigurator.Command.SetFailed(
                        ReaderConfigurator.Error.NetworkError, message
                    )
                )
                return this
            }

            if (userInfo == null) {
                val message = translations.translate(
                    LocaleSource.Account, R.string.reader_configuration_failed
                )
                reader.command(
                    ReaderConfigurator.Command.SetFailed(
                        ReaderConfigurator.Error.AuthRequired, message
                    )
                )
                return this
            }

            // The follow-up request carries the reader's results, the batch context and the user's
            // currency name under protocol state RESPONSE_FROM_READER.
            val request = ConfigRequest.Companion.INSTANCE.create(appInfo, platform.info, locationInfo.lastKnown)
                .serial(operation.info.serial)
                .identifier(operation.info.model.identifier(operation.info.capabilities))
                .protocolState("RESPONSE_FROM_READER")
                .responses(operation.results)
                .currency(userInfo.currency.name)
                .context(operation.context)

            val url = ConfiguratorKt.configurationUrl(operation.info.model)
            sendRequest(
                url, operation.configurationContext, session, operation.info,
                request.build()
            )

            return this
        }

        /**
         * The number of results collected so far is the index of the next command. With 3 commands
         * and 1 result, commands[1] is sent; with 3 results, all are forwarded as a BatchResult.
         * Each command is cast to ParametrisedCommand, so any other element type throws
         * ClassCastException.
         */
        private fun State.reduce(operation: ReaderConfigurator.State.Batch): State {
            val results = operation.results
            val next = results.size
            if (next < operation.commands.size) {
                reader.command(
                    ReaderConfigurator.Command.BatchCommand(
                        (operation.commands[next] as ParametrisedCommand).builder()
                    )
                )
            } else {
                reader.command(
                    ReaderConfigurator.Command.BatchResult(operation.results, operation.context)
                )
            }
            return this
        }

        /**
         * The result is stored under the same key that Started reads, so the next start for this
         * user and reader can take the cache path. SetDone is sent only after storing.
         */
        private fun State.reduce(operation: ReaderConfigurator.State.CommunicationFinished): State {
            if (userInfo == null) {
                val message = translations.translate(
                    LocaleSource.Account, R.string.reader_configuration_failed
                )
                reader.command(
                    ReaderConfigurator.Command.SetFailed(
                        ReaderConfigurator.Error.AuthRequired, message
                    )
                )
                return this
            }

            // Built from the current time and reader software, which later decide isUpToDate,
            // together with the backend-supplied pin bypass, software update and named commands.
            val readerConfiguration = ReaderConfiguration.Companion.INSTANCE.create(
                platform.time.current, operation.info.software,
                operation.pinByPassSupport, operation.softwareUpdate,
                operation.namedCommands
            )

            storage.store(
                tag,
                userInfo.userUUID,
                userInfo.userInfoHash,
                22,
                readerConfiguration
            )
            reader.command(ReaderConfigurator.Command.SetDone(readerConfiguration))
            return this
        }

        /**
         * Resets the session to 0 while keeping connectivity and user. When there is already no
         * session, the same instance is returned unchanged.
         */
        fun State.cleanupSession(): State = if (session != 0L) {
            when (this) {
                is State.HasInternetConnection -> State.HasInternetConnection(
                    userInfo, 0
                )
                is State.HasNoInternetConnection -> State.HasNoInternetConnection(
                    userInfo, 0
                )
            }
        } else this

        /**
         * The callback captures the session and reader info so its reply can be matched to the
         * current session and validated against this reader. The body is logged after the request
         * is handed to the context's network client.
         */
        private fun sendRequest(
            url: String,
            context: ReaderConfigurator.ConfigurationContext,
            session: Long,
            info: CardReaderInfo,
            body: String
        ) {
            context.networkClient.request(
                url, body, ConfigurationCallback(
                    session, info
                )
            )
            ConfiguratorKt.getReaderConfigurator(Log).d("App -> Backend $body")
        }

        /**
         * Rejects a reply at the first failing check: HTTP failure gives BackendError, an empty
         * body EmptyResponse, a parsed status other than 200 BackendError, and a missing payload
         * EmptyPayload. Each rejection sends SetFailed with the translated generic message. An
         * IOException anywhere in parsing becomes NetworkError with the network message.
         */
        private fun processResponse(info: CardReaderInfo, response: NetworkClient.Response) {
            try {
                if (!response.isSuccessful) {
                    ConfiguratorKt.getReaderConfigurator(Log).d("App <- Backend http code: ${response.code}")
                    val message = translations.translate(
                        LocaleSource.Account,
                        R.string.reader_configuration_failed
                    )
                    reader.command(
                        ReaderConfigurator.Command.SetFailed(
                            ReaderConfigurator.Error.BackendError, message
                        )
                    )
                    return
                }

                val responseBody = response.body()
                ConfiguratorKt.getReaderConfigurator(Log).d("App <- Backend $responseBody")
                if (responseBody.isNullOrEmpty()) {
                    val message = translations.translate(
                        LocaleSource.Account,
                        R.string.reader_configuration_failed
                    )
                    reader.command(
                        ReaderConfigurator.Command.SetFailed(
                            ReaderConfigurator.Error.EmptyResponse, message
                        )
                    )
                    return
                }

                val resp = responseParser.parse(responseBody)
                // The parsed body carries its own status, so an HTTP success can still be rejected
                // here.
                if (resp.status != HttpURLConnection.HTTP_OK) {
                    val message = translations.translate(
                        LocaleSource.Account,
                        R.string.reader_configuration_failed
                    )
                    reader.command(
                        ReaderConfigurator.Command.SetFailed(
                            ReaderConfigurator.Error.BackendError, message
                        )
                    )
                    return
                }

                if (!resp.hasPayload) {
                    val message = translations.translate(
                        LocaleSource.Account,
                        R.string.reader_configuration_failed
                    )
                    reader.command(
                        ReaderConfigurator.Command.SetFailed(
                            ReaderConfigurator.Error.EmptyPayload, message
                        )
                    )
                    return
                }

                val payload = resp.payload(ConfigPayloadParser())
                ConfiguratorKt.getReaderConfigurator(Log).d("Processing new protocol state: ${payload.state}")

                // The backend's protocol state picks the next step: more reader commands, a
                // finished conversation, or an unsupported value.
                when (payload.state) {
                    "ISSUE_READER_COMMAND" -> {
                        val context = payload.context
                        // A command batch without a context cannot be answered later, so it fails
                        // with EmptyContext instead of running.
                        if (context != null) {
                            reader.command(
                                ReaderConfigurator.Command.Batch(
                                    payload.commands,
                                    context
                                )
                            )
                        } else {
                            val message = translations.translate(
                                LocaleSource.Account,
                                R.string.reader_configuration_failed
                            )
                            reader.command(
                                ReaderConfigurator.Command.SetFailed(
                                    ReaderConfigurator.Error.EmptyContext, message
                                )
                            )
                        }
                    }
                    "COMMUNICATION_FINISHED" -> {
                        // A fresh validator is created from this reader's info for each finishing
                        // reply; an invalid payload fails with InvalidConfiguration and nothing is
                        // stored.
                        if (configurationValidatorFactory(info).isValid(payload)) {
                            reader.command(
                                ReaderConfigurator.Command.FinishCommunication(
                                    payload.namedCommands,
                                    payload.softwareUpdate, payload.pinByPassSupport
                                )
                            )
                        } else {
                            ConfiguratorKt.getReaderConfigurator(Log).e("Configuration response payload is not valid")
                            val message = translations.translate(
                                LocaleSource.Account,
                                R.string.reader_configuration_failed
                            )
                            reader.command(
                                ReaderConfigurator.Command.SetFailed(
                                    ReaderConfigurator.Error.InvalidConfiguration, message
                                )
                            )
                        }
                    }
                    else -> {
                        ConfiguratorKt.getReaderConfigurator(Log).e("Unsupported conversation ${payload.state}")
                        val message = translations.translate(
                            LocaleSource.Account,
                            R.string.reader_configuration_failed
                        )
                        reader.command(
                            ReaderConfigurator.Command.SetFailed(
                                ReaderConfigurator.Error.UnsupportedConversation, message
                            )
                        )
                    }
                }
            } catch (e: IOException) {
                // Only IOException is caught; other exceptions from parsing or commands propagate
                // to the caller.
                ConfiguratorKt.getReaderConfigurator(Log).e("Response processing failed", e)
                val message = translations.translate(
                    LocaleSource.Account,
                    R.string.reader_configuration_network_error
                )
                reader.command(
                    ReaderConfigurator.Command.SetFailed(ReaderConfigurator.Error.NetworkError, message)
                )
            }
        }

        /**
         * Matches backend replies to the session that sent them. If the reader moved to another
         * state (session reset to 0) or a newer NotConfigured replaced it, the captured session no
         * longer matches and the reply is dropped. For example, a request sent at session 5000 is
         * ignored once the state holds 0 or 7000.
         */
        internal inner class ConfigurationCallback(
            private val session: Long,
            private val readerInfo: CardReaderInfo
        ) : NetworkClient.Callback {

            /**
             * A transport failure is reported only for the current session; the state is returned
             * unchanged either way.
             */
            override fun onFailure(e: IOException) {
                ConfiguratorKt.getReaderConfigurator(Log).e("Request failed", e)
                state.update { state ->
                    if (session == state.session) {
                        val message = translations.translate(
                            LocaleSource.Account,
                            R.string.reader_configuration_network_error
                        )
                        reader.command(
                            ReaderConfigurator.Command.SetFailed(
                                ReaderConfigurator.Error.NetworkError, message
                            )
                        )
                    }
                    state
                }
            }

            /**
             * The reply is processed inside the update lambda, so reader commands are issued from
             * there, and the state itself is kept as is.
             */
            override fun onResponse(response: NetworkClient.Response) {
                state.update { state ->
                    if (session == state.session) {
                        processResponse(readerInfo, response)
                    }
                    state
                }
            }
        }
    }
}
