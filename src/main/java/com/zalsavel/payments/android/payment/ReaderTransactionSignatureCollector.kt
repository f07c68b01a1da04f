/*
 * Tracks signature collection for registered card readers and drives each transaction to approval
 * or failure. The collector keeps one ReaderStateObserver per tag, creating or removing it under a
 * lock and then attaching or detaching its subscriptions. Each observer follows network
 * connectivity and login state in a small State value. When the reader reports that a signature is
 * collecting, collected, uploaded or canceled, the observer starts a timeout, uploads the
 * signature, or sends an approve or fail command back to the reader. ResponseCallback turns the
 * backend reply into either a SetUploaded or a Failed command for the same transaction id.
 */
package com.zalsavel.payments.android.payment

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
import com.zalsavel.payments.android.payment.network.SignatureRequest
import com.zalsavel.payments.android.payment.network.toSignaturePayload
import com.zalsavel.payments.android.payment.network.updateCardPaymentUUID
import com.zalsavel.payments.android.readers.core.CardReaderInfo
import com.zalsavel.payments.android.readers.core.Reader
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.core.ReaderStateManager
import com.zalsavel.payments.android.readers.core.Translations
import com.zalsavel.payments.android.readers.core.network.ResponseParser
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit

class ReaderTransactionSignatureCollector(
    private val network: Network,
    private val appInfo: AppInfo,
    private val platform: Platform,
    private val locationInfo: LocationInfo,
    private val authState: com.zalsavel.android.commons.state.State<AuthState>,
    private val translations: Translations,
    private val eventsLoop: EventsLoop
) : ReaderStateManager {

    /**
     * Maps each tag to its observer, in insertion order; all reads and writes happen while holding
     * the collector's monitor.
     */
    private val observers = linkedMapOf<String, ReaderStateObserver>()

    /**
     * Only map insertion runs under the lock; the new observer's register() runs after the lock is
     * released, so observer callbacks never run while the monitor is held.
     */
    override fun register(tag: String, model: ReaderModel, reader: Reader) =
        synchronized(this) {

            // A duplicate tag throws an AssertionError before any observer is built, so the
            // observer already registered under that tag is left untouched.
            if (tag in observers) throw AssertionError("Reader with tag '$tag' already registered")

            ReaderStateObserver(
                tag = tag,
                reader = reader,
                network = network,
                appInfo = appInfo,
                platform = platform,
                locationInfo = locationInfo,
                authState = authState,
                translations = translations,
                eventsLoop = eventsLoop
            ).also {
                observers[tag] = it
            }
        }.register()

    /**
     * Forgetting an unknown tag is a no-op that returns Unit; for a known tag, unregister runs
     * outside the lock, mirroring register.
     */
    override fun forget(tag: String) =
        synchronized(this) {
            observers.remove(tag)
        }?.unregister() ?: Unit

    class ReaderStateObserver(
        private val tag: String,
        private val reader: Reader,
        private val network: Network,
        private val appInfo: AppInfo,
        private val platform: Platform,
        private val locationInfo: LocationInfo,
        private val authState: com.zalsavel.android.commons.state.State<AuthState>,
        private val translations: Translations,
        private val eventsLoop: EventsLoop,
        private val responseParser: ResponseParser = ResponseParser.create()
    ) {
        /**
         * The logger is scoped by the reader's tag, so log lines from different readers can be
         * told apart.
         */
        private val logger = ReaderTransactionSignatureCollectorKt.getReaderSignatureCollector(Log).get(tag)

        /**
         * Transaction ids whose signature is still awaited; the timeout callback only fails a
         * transaction whose id is still in this set. All access comes from callbacks registered
         * on, or scheduled through, eventsLoop.
         */
        private val pendingSignatures = mutableSetOf<UUID>()

        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(readerState: ReaderState) {
                state.update {
                    // Only the four signature states are handled; any other reader state leaves
                    // State unchanged. Every reduce returns its input State, so these branches act
                    // only through the commands they send.
                    when (readerState) {
                        is TransactionSignatureCollectorState.Collecting -> reduce(it, readerState)
                        is TransactionSignatureCollectorState.Collected -> reduce(it, readerState)
                        is TransactionSignatureCollectorState.Uploaded -> reduce(it, readerState)
                        is TransactionSignatureCollectorState.Canceled -> reduce(it, readerState)
                        else -> it
                    }
                }
            }
        }

        private val networkObserver = object : StateObserver<Network.State> {
            override fun onNext(networkState: Network.State) {
                // Unknown counts as offline; the authorization flag is carried over so
                // connectivity changes never affect it.
                state.update { current ->
                    when (networkState) {
                        is Network.State.Unknown, is Network.State.Disconnected ->
                            State.HasNoInternetConnection(current.isAuthorized)
                        is Network.State.Connected ->
                            State.HasInternetConnection(current.isAuthorized)
                    }
                }
            }
        }

        private val authStateObserver = object : StateObserver<AuthState> {
            override fun onNext(authState: AuthState) {
                // Any auth value other than LOGGED_IN counts as unauthorized.
                val isAuthorized = (authState == AuthState.LOGGED_IN)
                state.update { current ->
                    if (current.isAuthorized != isAuthorized) {
                        // Only the flag is rebuilt and the connectivity subtype is kept; for
                        // example, HasNoInternetConnection(false) followed by LOGGED_IN becomes
                        // HasNoInternetConnection(true).
                        when (current) {
                            is State.HasNoInternetConnection -> State.HasNoInternetConnection(isAuthorized)
                            is State.HasInternetConnection -> State.HasInternetConnection(isAuthorized)
                        }
                    } else {
                        // An unchanged flag returns the same instance instead of allocating a new
                        // State.
                        current
                    }
                }
            }
        }

        /**
         * Starts out assuming a connection and no login, until the network and auth observers
         * report otherwise.
         */
        internal val state = MutableState.create<State>(State.HasInternetConnection(false))

        /**
         * All three subscriptions deliver on eventsLoop, which serializes them with the scheduled
         * timeout task.
         */
        fun register() {
            network.state.addObserver(networkObserver, eventsLoop)
            authState.addObserver(authStateObserver, eventsLoop)
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        /**
         * Removes the same three observers; a timeout that is already scheduled is not cancelled
         * here.
         */
        fun unregister() {
            network.state.removeObserver(networkObserver)
            authState.removeObserver(authStateObserver)
            reader.state.removeObserver(readerStateObserver)
        }

        private fun reduce(state: State, collecting: TransactionSignatureCollectorState.Collecting): State {
            // Fails the transaction with a timeout once the scheduled delay elapses, unless the
            // signature was collected or canceled before then
            pendingSignatures.add(collecting.transaction.id)
            // The task key joins the tag and the transaction id, for example tag r1 gives
            // signature_timeout_r1 followed by the UUID, so keys from different readers and
            // transactions do not collide.
            eventsLoop.schedule("signature_timeout_$tag${collecting.transaction.id}", 3, TimeUnit.MINUTES) {
                if (pendingSignatures.remove(collecting.transaction.id)) {
                    reader.command(
                        TransactionSignatureCollectorReaderCommand.Failed(
                            collecting.transaction.id, TransactionFailureReason.SignatureTimeout(translations)
                        )
                    )
                }
            }
            return state
        }

        private fun reduce(state: State, uploaded: TransactionSignatureCollectorState.Uploaded): State {
            // The cardPaymentUUID from the upload result is written into the payload before
            // approval.
            val payload = updateCardPaymentUUID(uploaded.payload, uploaded.cardPaymentUUID)
            reader.command(TransactionReaderCommands.Approved(uploaded.transaction.id, payload))
            return state
        }

        private fun reduce(state: State, collected: TransactionSignatureCollectorState.Collected): State {
            // Removing the id first means a later timeout finds nothing pending and sends no
            // Failed command.
            pendingSignatures.remove(collected.transaction.id)
            // Connectivity is checked before login, so an offline and logged-out terminal fails
            // with NetworkError rather than AuthRequired.
            when (state) {
                is State.HasNoInternetConnection -> {
                    reader.command(
                        TransactionSignatureCollectorReaderCommand.Failed(
                            collected.transaction.id, TransactionFailureReason.NetworkError(translations)
                        )
                    )
                    return state
                }
                else -> Unit
            }

            if (!state.isAuthorized) {
                reader.command(
                    TransactionSignatureCollectorReaderCommand.Failed(
                        collected.transaction.id, TransactionFailureReason.AuthRequired(translations)
                    )
                )
                return state
            }

            // On success nothing is sent to the reader here; the outcome arrives later through
            // ResponseCallback.
            sendRequest(
                info = collected.info,
                signature = collected.signature,
                transactionInfo = collected.transaction,
                config = collected.transactionConfig
            )

            return state
        }

        private fun reduce(state: State, canceled: TransactionSignatureCollectorState.Canceled): State {
            // Cancellation also clears the pending id, so the timeout cannot send a second failure
            // for the same transaction.
            pendingSignatures.remove(canceled.transaction.id)
            reader.command(
                TransactionSignatureCollectorReaderCommand.Failed(
                    canceled.transaction.id, TransactionFailureReason.SignatureCanceled(translations)
                )
            )
            return state
        }

        private fun sendRequest(
            info: CardReaderInfo,
            signature: Signature,
            transactionInfo: TransactionInfo,
            config: TransactionConfig
        ) {
            // The model and the network client must be non-null; the not-null assertions here
            // throw otherwise. The request carries the transaction reference and the local id for
            // matching on the backend.
            val payload = SignatureRequest.FACTORY
                .create(appInfo, platform.info, locationInfo.lastKnown)
                .reference(transactionInfo.reference)
                .localId(transactionInfo.id)
                .signature(signature)
                .identifier(info.model!!.identifier(info.capabilities))
                .protocolState("READY_TO_ISSUE_COMMAND")
                .build()

            logger.d("App -> Backend $payload")
            // The URL is chosen by reader model, and the callback keeps only the transaction id,
            // not the full transaction.
            config.networkClient!!.request(ReaderTransactionSignatureCollectorKt.getSignatureUrl(info.model), payload,
                ResponseCallback(transactionInfo.id, logger, reader, responseParser, translations)
            )
        }

        /**
         * isAuthorized lives on the base class, so both subtypes carry it and the observers can
         * copy it across connectivity changes.
         */
        sealed class State(val isAuthorized: Boolean) {
            class HasInternetConnection(isAuthorized: Boolean) : State(isAuthorized)
            class HasNoInternetConnection(isAuthorized: Boolean) : State(isAuthorized)
        }

        /**
         * Each request gets its own callback bound to one transaction id; every path through it
         * sends exactly one command for that id, unless an exception other than IOException
         * escapes.
         */
        class ResponseCallback(
            private val id: UUID,
            private val logger: Log,
            private val reader: Reader,
            private val responseParser: ResponseParser,
            private val translations: Translations
        ) : NetworkClient.Callback {

            override fun onFailure(e: IOException) {
                logger.e("Request failed", e)
                reader.command(TransactionSignatureCollectorReaderCommand.Failed(
                    id, TransactionFailureReason.NetworkError(translations)
                ))
            }

            override fun onResponse(response: NetworkClient.Response) {
                try {
                    // A non-success HTTP code is reported as a BackendError with no detail, before
                    // the body is read.
                    if (!response.isSuccessful) {
                        logger.d("App <- Backend http code: ${response.code}")
                        reader.command(TransactionSignatureCollectorReaderCommand.Failed(
                            id, TransactionFailureReason.BackendError(translations, null)
                        ))
                        return
                    }
                    val payload = response.body()
                    logger.d("App <- Backend $payload")
                    // Both a null body and an empty body count as EmptyResponse.
                    if (payload.isNullOrEmpty()) {
                        reader.command(TransactionSignatureCollectorReaderCommand.Failed(
                            id, TransactionFailureReason.EmptyResponse(translations)
                        ))
                        return
                    }
                    val parsed = responseParser.parse(payload)
                    // The parsed status is checked separately from the HTTP code, so an HTTP
                    // success can still fail here; for example, HTTP 200 with a parsed status of
                    // 400 gives a BackendError.
                    if (parsed.status != 200) {
                        reader.command(
                            TransactionSignatureCollectorReaderCommand.Failed(
                                id, TransactionFailureReason.BackendError(translations, null)
                            )
                        )
                        return
                    }
                    // A status of 200 without a payload fails with EmptyPayload, because
                    // toSignaturePayload needs one.
                    if (!parsed.hasPayload) {
                        reader.command(TransactionSignatureCollectorReaderCommand.Failed(
                            id, TransactionFailureReason.EmptyPayload(translations)
                        ))
                        return
                    }
                    val result = parsed.toSignaturePayload()
                    // Success only hands the cardPaymentUUID back to the reader; approval is sent
                    // later, when the reader reports the Uploaded state.
                    reader.command(TransactionSignatureCollectorReaderCommand.SetUploaded(id, result.cardPaymentUUID))
                } catch (e: IOException) {
                    // Only IOException from reading or parsing is caught, and it is reported the
                    // same way as a failed request.
                    logger.e("Response processing failed", e)
                    reader.command(TransactionSignatureCollectorReaderCommand.Failed(
                        id, TransactionFailureReason.NetworkError(translations)
                    ))
                }
            }
        }
    }
}
