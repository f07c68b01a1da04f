/*
 * Drives the card-swipe flow for Miura reader models: for each registered reader it watches
 * network, login and reader state, answers swipe-stage reader states with reader commands, and
 * sends the swipe data to the backend. MiuraSwipeTransactionInitializer keeps one
 * ReaderStateObserver per tag, created under a lock and subscribed on the shared events loop. Each
 * observer folds connectivity and login into its own State value, which the swipe handlers read to
 * decide whether to fail early. Reader states map to commands: HasDescriptors to
 * ShowReadingCardMessage, ReadingCard to DoSoftReset, SoftwareInfo to a backend request whose
 * ResponseCallback answers with StartSwipeTransaction, SkipOnlineAuth or Failed, and
 * SwipeTransactionStarted to AuthRequired.
 */
package com.zalsavel.payments.android.payment.vendors.miura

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
import com.zalsavel.payments.android.payment.PaymentMethod
import com.zalsavel.payments.android.payment.R
import com.zalsavel.payments.android.payment.TransactionConfig
import com.zalsavel.payments.android.payment.TransactionFailureReason
import com.zalsavel.payments.android.payment.TransactionInfo
import com.zalsavel.payments.android.payment.TransactionReaderStates
import com.zalsavel.payments.android.payment.TransactionInfoKt
import com.zalsavel.payments.android.payment.network.TransactionRequest
import com.zalsavel.payments.android.payment.network.toTransactionApprovedPayload
import com.zalsavel.payments.android.payment.network.toTransactionCommandsPayload
import com.zalsavel.payments.android.payment.network.toTransactionDeclinedPayload
import com.zalsavel.payments.android.payment.network.toTransactionPayload
import com.zalsavel.payments.android.readers.core.CardPresenceState
import com.zalsavel.payments.android.readers.core.ParametrisedCommand
import com.zalsavel.payments.android.readers.core.Reader
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.core.Translations
import com.zalsavel.payments.android.readers.core.network.ResponseParser
import java.io.IOException
import java.util.UUID

/**
 * Owns the tag-to-observer map; register and forget touch it only inside synchronized(this), while
 * subscribing and unsubscribing the observer happen after the lock is released.
 */
class MiuraSwipeTransactionInitializer(
        private val network: Network,
        private val appInfo: AppInfo,
        private val platform: Platform,
        private val locationInfo: LocationInfo,
        private val authState: com.zalsavel.android.commons.state.State<AuthState>,
        private val translations: Translations,
        private val eventsLoop: EventsLoop
) : MiuraTransactionInitializer {
    /**
     * Keyed by reader tag and holding at most one observer per tag, because register rejects a
     * second one.
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        // Other reader models are ignored without error, so no observer exists for them and a
        // later forget for that tag finds nothing to remove.
        if (model != ReaderModel.Miura && model != ReaderModel.MiuraContactless) return

        val observer = synchronized(this@MiuraSwipeTransactionInitializer) {
            // A duplicate tag throws AssertionError before a new observer is built, so the
            // existing entry stays in place and remains subscribed.
            if (observers.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")
            ReaderStateObserver(tag, reader, network, appInfo, platform, locationInfo, authState, translations).also {
                observers[tag] = it
            }
        }
        // Subscribing outside the synchronized block means the lock covers only the map update.
        observer.register(eventsLoop)
    }

    override fun forget(tag: String) {
        // remove returns null for an unknown tag, so the ?. call makes forget a no-op then;
        // unregister runs outside the lock.
        synchronized(this@MiuraSwipeTransactionInitializer) { observers.remove(tag) }?.unregister()
    }

    /**
     * Per-reader state machine that merges connectivity and login into state and turns reader
     * states into reader commands or a backend request.
     */
    class ReaderStateObserver(
            tag: String,
            private val reader: Reader,
            private val network: Network,
            private val appInfo: AppInfo,
            private val platform: Platform,
            private val locationInfo: LocationInfo,
            private val authState: com.zalsavel.android.commons.state.State<AuthState>,
            private val translations: Translations,
            private val responseParser: ResponseParser = ResponseParser.create()
    ) {
        /**
         * isAuthorized travels with either subtype, so the network observer can swap the
         * connectivity side while keeping the login flag, and the auth observer the reverse.
         */
        sealed class State(val isAuthorized: Boolean) {
            class HasInternetConnection(isAuthorized: Boolean) : State(isAuthorized)
            class HasNoInternetConnection(isAuthorized: Boolean) : State(isAuthorized)
        }

        private val logger: Log = MiuraTransactionInitializerKt.getMiuraTransactionInitializer(Log).get(tag)
        /**
         * Until the network and auth observers deliver values, handlers see a connected but
         * unauthorized state, so a swipe then fails with AuthRequired.
         */
        internal val state = MutableState.create<State>(State.HasInternetConnection(false))

        /**
         * All three observers are attached with the same loop; unregister removes the same three
         * instances, so the pair must be used on one ReaderStateObserver.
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

        private val networkObserver = object : StateObserver<Network.State> {
            override fun onNext(o: Network.State) {
                // Only the connectivity subtype changes here and the current isAuthorized is
                // carried over; Unknown counts as disconnected, so a later swipe fails with
                // NetworkError.
                state.update { each ->
                    when (o) {
                        is Network.State.Connected -> {
                            State.HasInternetConnection(each.isAuthorized)
                        }
                        is Network.State.Unknown, is Network.State.Disconnected -> {
                            State.HasNoInternetConnection(each.isAuthorized)
                        }
                    }
                }
            }
        }

        private val authStateObserver = object : StateObserver<AuthState> {
            override fun onNext(o: AuthState) {
                // Any auth state other than LOGGED_IN counts as unauthorized.
                val isAuthorized = o == AuthState.LOGGED_IN

                state.update { each ->
                    if (each.isAuthorized != isAuthorized) {
                        when (each) {
                            is State.HasInternetConnection -> {
                                State.HasInternetConnection(isAuthorized)
                            }
                            is State.HasNoInternetConnection -> {
                                State.HasNoInternetConnection(isAuthorized)
                            }
                        }
                    } else {
                        each
                    }
                }
            }
        }

        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(o: ReaderState) {
                // The lambda parameter shadows the state property, so each handler gets the
                // current combined State; the block always returns it unchanged, so reader events
                // never alter connectivity or login. Reader states not listed here are ignored.
                state.update { state ->
                    when (o) {
                        is TransactionReaderStates.HasDescriptors -> onHasDescriptors(
                                state,
                                o)
                        is MiuraTransactionInitializer.State.ReadingCard -> onReadingCard(
                                state,
                                o)
                        is MiuraTransactionInitializer.State.SoftwareInfo -> onSoftwareInfo(
                                state,
                                o)
                        is MiuraTransactionInitializer.State.SwipeTransactionStarted -> onSwipeTransactionStarted(
                                state,
                                o)
                    }
                    state
                }
            }
        }

        private fun onHasDescriptors(
                state: State,
                descriptors: TransactionReaderStates.HasDescriptors
        ) {
            // Only a swiped card leads to a command; any other card presence state returns without
            // sending anything.
            if (descriptors.stats.cardPresenceState != CardPresenceState.CardSwiped) return

            val title = translations.translate(Translations.LocaleSource.Account, R.string.card_reader_reading_card)

            // Only the first descriptor is sent, so descriptors must be non-empty when the card is
            // swiped.
            reader.command(
                    MiuraTransactionInitializer.Command.ShowReadingCardMessage(
                            descriptors.transaction.id,
                            title,
                            descriptors.descriptors[0]
                    )
            )
        }

        private fun onReadingCard(
                state: State,
                card: MiuraTransactionInitializer.State.ReadingCard
        ) {
            if (card.stats.cardPresenceState != CardPresenceState.CardSwiped) return

            // The card event is forwarded as a one-element list together with the transaction id.
            reader.command(
                    MiuraTransactionInitializer.Command.DoSoftReset(
                            card.transaction.id,
                            listOf(card.cardEvent)
                    )
            )
        }

        private fun onSoftwareInfo(
                state: State,
                info: MiuraTransactionInitializer.State.SoftwareInfo
        ) {
            if (info.stats.cardPresenceState != CardPresenceState.CardSwiped) return

            // Checks run in a fixed order, connectivity, then login, then swipe data, so a device
            // that is both offline and logged out reports NetworkError rather than AuthRequired.
            if (state is State.HasNoInternetConnection) {
                reader.command(
                        MiuraTransactionInitializer.Command.Failed(
                                info.transaction.id,
                                TransactionFailureReason.NetworkError(translations)
                        )
                )
                return
            }

            if (!state.isAuthorized) {
                reader.command(
                        MiuraTransactionInitializer.Command.Failed(
                                info.transaction.id,
                                TransactionFailureReason.AuthRequired(translations)
                        )
                )
                return
            }

            // The first event must be longer than 4 bytes and its first 4 bytes are dropped.
            // Example: a 10-byte event yields swipeData of bytes 4 to 9, six bytes; a 4-byte
            // event, or no events at all, yields InvalidSwipeData.
            if (info.events.isNotEmpty() && info.events[0].size > 4) {
                val swipeData = info.events[0].copyOfRange(4, info.events[0].size)
                // info.info.model must be non-null here, or the !! throws before any request is
                // built.
                sendRequest(
                        model = info.info.model!!,
                        swipeData = swipeData,
                        responseBytes = info.response,
                        info = info.transaction
                )
            } else {
                reader.command(
                        MiuraTransactionInitializer.Command.Failed(
                                info.transaction.id,
                                TransactionFailureReason.InvalidSwipeData(translations)
                        )
                )
            }
        }

        private fun onSwipeTransactionStarted(
                state: State,
                started: MiuraTransactionInitializer.State.SwipeTransactionStarted
        ) {
            // Unlike the other handlers, a non-swipe presence state here throws AssertionError
            // instead of returning quietly.
            if (started.stats.cardPresenceState != CardPresenceState.CardSwiped) throw AssertionError()

            val title = translations.translate(Translations.LocaleSource.Account, R.string.card_reader_authorizing)

            // The response carried in the state goes on as a one-element list, alongside the
            // transaction config from the state.
            reader.command(
                    MiuraTransactionInitializer.Command.AuthRequired(
                            started.transaction.id,
                            title,
                            started.transactionConfig,
                            listOf(started.response)
                    )
            )
        }

        private fun sendRequest(
                model: ReaderModel,
                swipeData: ByteArray,
                responseBytes: ByteArray,
                info: TransactionInfo
        ) {
            // Builds a config whose descriptors are the single responseBytes entry for
            // PaymentMethod.Swipe; its descriptors go into the request body and its network client
            // sends it.
            val config = TransactionConfig.invoke(
                    "",
                    listOf(responseBytes),
                    PaymentMethod.Swipe,
                    network.planet()
            )
            // The request starts in protocol state READY_TO_ISSUE_COMMAND and carries the stripped
            // swipe data plus the transaction's reference, amount, local id and currency.
            TransactionRequest.FACTORY
                    .create(appInfo, platform.info, locationInfo.lastKnown)
                    .reference(info.reference)
                    .amount(info.amount)
                    .localId(info.id)
                    .currency(info.currency)
                    .protocolState("READY_TO_ISSUE_COMMAND")
                    .swipeData(swipeData)
                    .descriptors(config.descriptors)
                    .apply {
                        // Installment fields are set only when the transaction has an installment
                        // option.
                        info.installmentOption?.let {
                            installments(it.installments, it.cardType)
                        }
                    }
                    .build()
                    .let {
                        logger.d("App -> Backend $it")
                        // networkClient must be non-null; the reply is handled by
                        // ResponseCallback, which keeps this same config for the commands it
                        // issues.
                        config.networkClient!!.request(
                                url = TransactionInfoKt.paymentUrl(PaymentMethod.Swipe, model),
                                body = it,
                                callback = ResponseCallback(logger, reader, info.id, config, translations, responseParser))
                    }
        }

        /**
         * Every completed path below issues one reader command for the transaction id; transport
         * failures and IOExceptions raised while processing a reply both become NetworkError.
         */
        class ResponseCallback(
                private val logger: Log,
                private val reader: Reader,
                private val id: UUID,
                private val config: TransactionConfig,
                private val translations: Translations,
                private val responseParser: ResponseParser
        ) : NetworkClient.Callback {
            /**
             * Transport failure is logged and reported the same way as an IOException during
             * response processing.
             */
            override fun onFailure(e: IOException) {
                logger.e("Request failed", e)
                reader.command(MiuraTransactionInitializer.Command.Failed(
                        id,
                        TransactionFailureReason.NetworkError(translations)
                ))
            }

            override fun onResponse(response: NetworkClient.Response) {
                try {
                    // An unsuccessful HTTP response becomes a BackendError without details; only
                    // the HTTP code is logged.
                    if (!response.isSuccessful) {
                        logger.d("App <- Backend http code: ${response.code}")
                        reader.command(MiuraTransactionInitializer.Command.Failed(
                                id,
                                TransactionFailureReason.BackendError(translations, null)
                        ))
                        return
                    }

                    val jsonBody = response.body()
                    logger.d("App <- Backend $jsonBody")
                    // A null or empty body gives EmptyResponse before any parsing is attempted.
                    if (jsonBody.isNullOrEmpty()) {
                        reader.command(MiuraTransactionInitializer.Command.Failed(
                                id,
                                TransactionFailureReason.EmptyResponse(translations)
                        ))
                        return
                    }

                    val responseState = responseParser.parse(body = jsonBody)
                    // Besides the HTTP result, the parsed body carries its own status; any value
                    // other than 200 is treated as a BackendError.
                    if (responseState.status != 200) {
                        reader.command(MiuraTransactionInitializer.Command.Failed(
                                id,
                                TransactionFailureReason.BackendError(translations, null)
                        ))
                        return
                    }

                    if (!responseState.hasPayload) {
                        reader.command(MiuraTransactionInitializer.Command.Failed(
                                id,
                                TransactionFailureReason.EmptyPayload(translations)
                        ))
                        return
                    }

                    val payload = responseState.toTransactionPayload()
                    logger.d("Processing new protocol state: ${payload.state}")
                    // Dispatches on the protocol state: ISSUE_READER_COMMAND starts the swipe
                    // transaction, COMMUNICATION_FINISHED ends it as approved or declined, and any
                    // other state gives UnsupportedConversation.
                    when (payload.state) {
                        "ISSUE_READER_COMMAND" -> {
                            val commandsPayload = responseState.toTransactionCommandsPayload()
                            // This local config, derived from the reply's context through mutate,
                            // shadows the property and is the one StartSwipeTransaction receives.
                            val config = this.config.mutate(commandsPayload.context)

                            // More than one command throws AssertionError, which the IOException
                            // handler below does not catch; the single command is cast to
                            // ParametrisedCommand to get its builder.
                            if (commandsPayload.commands.size > 1) throw AssertionError("Response must have only one command")
                            val command = commandsPayload.commands[0] as ParametrisedCommand

                            reader.command(MiuraTransactionInitializer.Command.StartSwipeTransaction(
                                    id,
                                    command.builder(),
                                    config))
                        }
                        "COMMUNICATION_FINISHED" -> {
                            when (payload.result) {
                                "TRANSACTION_APPROVED" -> {
                                    // Approval passes the config held since the request, not a
                                    // mutated one, together with the approved payload.
                                    reader.command(MiuraTransactionInitializer.Command.SkipOnlineAuth(
                                            id,
                                            config,
                                            responseState.toTransactionApprovedPayload()
                                    ))
                                }
                                else -> {
                                    // Any result other than TRANSACTION_APPROVED counts as a
                                    // decline; title and description are translated from the
                                    // device locale, and the raw result is kept as rawError.
                                    val declinedPayload = responseState.toTransactionDeclinedPayload()
                                    val title = translations.translate(Translations.LocaleSource.Device, declinedPayload.title)
                                    val message = translations.translate(Translations.LocaleSource.Device, declinedPayload.description)

                                    reader.command(MiuraTransactionInitializer.Command.Failed(
                                            id,
                                            TransactionFailureReason.BackendError(title = title, message = message, rawError = payload.result)
                                    ))
                                }
                            }
                        }
                        else -> {
                            reader.command(MiuraTransactionInitializer.Command.Failed(
                                    id,
                                    TransactionFailureReason.UnsupportedConversation(translations)
                            ))
                        }
                    }
                } catch (e: IOException) {
                    // Any IOException thrown while processing the reply is logged and reported as
                    // NetworkError, the same as a transport failure.
                    logger.e("Response processing failed", e)
                    reader.command(MiuraTransactionInitializer.Command.Failed(
                            id,
                            TransactionFailureReason.NetworkError(translations)
                    ))
                }
            }
        }
    }
}
