/*
 * Reports the outcome of each Miura card transaction to a backend: declined transactions become
 * abort requests and completed ones become finalize requests. The outer manager keeps one observer
 * per reader tag under a lock and hooks it to network, auth and reader state on the events loop.
 * Each observer folds connectivity and login status into a small private State. Reader state
 * changes read that State, so requests go out only while connected and logged in. Backend
 * responses and failures are only logged.
 */
package com.zalsavel.payments.android.payment.vendors.miura

import com.zalsavel.android.auth.AuthState
import com.zalsavel.android.commons.network.Network
import com.zalsavel.android.commons.network.NetworkClient
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.State
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
import com.zalsavel.android.commons.util.Platform
import com.zalsavel.payments.android.core.AppInfo
import com.zalsavel.payments.android.core.LocationInfo
import com.zalsavel.payments.android.payment.TransactionConfig
import com.zalsavel.payments.android.payment.TransactionFailureReason
import com.zalsavel.payments.android.payment.TransactionInfo
import com.zalsavel.payments.android.payment.TransactionReaderStates
import com.zalsavel.payments.android.payment.TransactionSignatureCollectorState
import com.zalsavel.payments.android.payment.TransactionValidatorState
import com.zalsavel.payments.android.payment.network.AbortRequest
import com.zalsavel.payments.android.payment.network.FinalizeRequest
import com.zalsavel.payments.android.readers.core.CardReaderInfo
import com.zalsavel.payments.android.readers.core.Reader
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.core.ReaderStateManager

import java.io.IOException

/**
 * Acts as a ReaderStateManager that callers drive through register and forget, both keyed by tag.
 */
class MiuraTransactionFinishedReporter(
    private val network: Network,
    private val appInfo: AppInfo,
    private val platform: Platform,
    private val locationInfo: LocationInfo,
    private val authState: State<AuthState>,
    private val eventsLoop: EventsLoop
) : ReaderStateManager {

    /**
     * Maps reader tag to its observer; register and forget read and change it only inside
     * synchronized(this).
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        // Readers of any other model are skipped without being stored, so a later forget for their
        // tag finds nothing and does nothing.
        if (model !in listOf(
                ReaderModel.MiuraContactless,
                ReaderModel.Miura
            )
        ) return

        // The duplicate check and the insert share one lock, so two registrations with the same
        // tag cannot both succeed; the second throws AssertionError.
        synchronized(this) {
            if (observers.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")

            ReaderStateObserver(tag, reader, network, appInfo, platform, locationInfo, authState)
                .also { observers[tag] = it }
        }.apply {
            // The synchronized block returns the new observer, and its observers are attached here
            // after the lock is released.
            register(eventsLoop)
        }
    }

    override fun forget(tag: String) {
        // An unknown or already forgotten tag yields null, so forget is a no-op for it.
        val observer = synchronized(this) {
            observers.remove(tag)
        }

        // Detaching happens outside the lock, after the observer is no longer reachable from the
        // map.
        observer?.unregister()
    }

    /**
     * Holds one reader's view of connectivity and login and turns that reader's final transaction
     * states into backend requests.
     */
    class ReaderStateObserver(
        tag: String,
        private val reader: Reader,
        private val network: Network,
        private val appInfo: AppInfo,
        private val platform: Platform,
        private val locationInfo: LocationInfo,
        private val authState: com.zalsavel.android.commons.state.State<AuthState>
    ) {

        private val logger = MiuraTransactionFinishedReporterKt.getMiuraTransactionFinishedReporterLogger(Log).get(tag)

        /**
         * Runs inside state.update only to read the current connectivity and auth snapshot, then
         * returns it unchanged; reader states other than these three fall through without effect.
         */
        private val readerStateObserver = StateObserver<ReaderState> { state ->
            this.state.update {
                when (state) {
                    is TransactionReaderStates.Declined -> onTransactionDeclined(it, state)
                    is TransactionValidatorState.Validated -> onTransactionValidated(
                        it,
                        state
                    )
                    is TransactionSignatureCollectorState.Uploaded -> onSignatureUploaded(
                        it,
                        state
                    )
                }
                it
            }
        }

        /**
         * Unknown counts as disconnected, and the current authorization flag is carried into the
         * new state.
         */
        private val networkObserver = StateObserver<Network.State> { state ->
            this.state.update {
                when (state) {
                    is Network.State.Unknown,
                    is Network.State.Disconnected -> State.HasNoInternetConnection(it.isAuthorized)
                    is Network.State.Connected -> State.HasInternetConnection(it.isAuthorized)
                }
            }
        }

        /**
         * Only LOGGED_IN counts as authorized. If the flag is unchanged the same instance is
         * returned; otherwise the same connectivity subclass is rebuilt with the new flag.
         */
        private val authStateObserver = StateObserver<AuthState> { authState ->
            val isAuthorized = authState == AuthState.LOGGED_IN
            this.state.update {
                when {
                    it.isAuthorized == isAuthorized -> it
                    else -> when (it) {
                        is State.HasNoInternetConnection -> State.HasNoInternetConnection(isAuthorized)
                        is State.HasInternetConnection -> State.HasInternetConnection(isAuthorized)
                    }
                }
            }
        }

        /**
         * Shared by abort and finalize requests; it only logs, with no retry. A non-success
         * response logs just its HTTP code.
         */
        private val networkCallback = object : NetworkClient.Callback {
            override fun onFailure(e: IOException) {
                logger.e("Request failed", e)
            }

            override fun onResponse(response: NetworkClient.Response) {
                if (!response.isSuccessful) {
                    logger.d("App <- Backend http code: ${response.code}")
                } else {
                    logger.d("App <- Backend ${response.body()}")
                }
            }
        }

        /**
         * Starts as connected but not authorized, so nothing is sent until the auth observer sees
         * LOGGED_IN.
         */
        private val state: MutableState<State> = MutableState.create(State.HasInternetConnection(false))

        /**
         * All three observers deliver on the same loop. The network and auth observers are added
         * before the reader observer.
         */
        fun register(loop: EventsLoop) {
            network.state.addObserver(networkObserver, loop)
            authState.addObserver(authStateObserver, loop)
            reader.state.addObserver(readerStateObserver, loop)
        }

        /**
         * Must mirror register; forget calls this after removing the observer from the map.
         */
        fun unregister() {
            network.state.removeObserver(networkObserver)
            authState.removeObserver(authStateObserver)
            reader.state.removeObserver(readerStateObserver)
        }

        /**
         * Sends an abort only when connected, authorized and the declined state carries a
         * transactionConfig; every other case does nothing.
         */
        private fun onTransactionDeclined(state: State, declined: TransactionReaderStates.Declined): Unit = when {
            state is State.HasNoInternetConnection    -> { }

            !state.isAuthorized                 -> { }
                declined.transactionConfig != null  -> {
                    // Maps each failure reason to the backend reason string. For example,
                    // BackendError with error "USER_CANCEL" becomes "USER_ABORTED", while one with
                    // a null error becomes "PAYMENT_DECLINED_BY_BACKEND". The invalid-argument and
                    // gratuity reasons throw AssertionError inside the observer.
                    val reason = when (val reason = declined.reason) {
                        is TransactionFailureReason.PinEntranceCanceled         -> "USER_ABORTED"
                        is TransactionFailureReason.CanceledByReader            -> "USER_ABORTED"
                        is TransactionFailureReason.CanceledByUser              -> "USER_ABORTED"
                        is TransactionFailureReason.NetworkError                -> "NO_INTERNET_CONNECTION"
                        is TransactionFailureReason.BackendError                -> toAbortReason(reason.error)
                        is TransactionFailureReason.CanceledByBackend           -> toAbortReason(reason.error)
                        is TransactionFailureReason.ReaderDisconnected          -> "READER_NOT_CONNECTED"
                        is TransactionFailureReason.CantFetchDescriptors        -> "TECHNICAL_ERROR"
                        is TransactionFailureReason.EmptyCardEvent              -> "TECHNICAL_ERROR"
                        is TransactionFailureReason.NoInitTransactionCommand    -> "TECHNICAL_ERROR"
                        is TransactionFailureReason.InitializationFailed        -> "READER_ERROR"
                        is TransactionFailureReason.EmptyResponse               -> "TECHNICAL_ERROR"
                        is TransactionFailureReason.EmptyContext                -> "TECHNICAL_ERROR"
                        is TransactionFailureReason.EmptyPayload                -> "TECHNICAL_ERROR"
                        is TransactionFailureReason.UnsupportedConversation     -> "TECHNICAL_ERROR"
                        is TransactionFailureReason.SignatureTimeout            -> "SIGNATURE_TIMEOUT"
                        is TransactionFailureReason.SignatureCanceled           -> "USER_ABORTED"
                        is TransactionFailureReason.AboveMaximum                -> "VALIDATION_FAILED"
                        is TransactionFailureReason.BellowMinimum               -> "VALIDATION_FAILED"
                        is TransactionFailureReason.RequireBankVerification     -> "INVALID_ACCOUNT"
                        is TransactionFailureReason.EmptyConfiguration          -> "TECHNICAL_ERROR"
                        is TransactionFailureReason.EmptyMinimumAmount          -> "INVALID_ACCOUNT"
                        is TransactionFailureReason.PaymentMethodNotSupported   -> "TECHNICAL_ERROR"
                        is TransactionFailureReason.CurrencyNotSupported        -> "UNSUPPORTED_CURRENCY"
                        is TransactionFailureReason.InvalidSwipeData            -> "TECHNICAL_ERROR"
                        is TransactionFailureReason.AuthRequired                -> "INVALID_ACCOUNT"
                        is TransactionFailureReason.OutdatedSoftware            -> "TECHNICAL_ERROR"
                        is TransactionFailureReason.InvalidArguments,
                        is TransactionFailureReason.NoCaptureGratuityCommand,
                        is TransactionFailureReason.GratuityTimeout,
                        is TransactionFailureReason.GratuityError,
                        is TransactionFailureReason.GratuityCanceledByReader -> throw AssertionError("Should never be the case")
                    }

                    // The identifier comes from the reader model and its capabilities, so the
                    // reader info must carry a non-null model. The reference and localId tie the
                    // abort to the transaction.
                    val request = AbortRequest.FACTORY.create(appInfo, platform.info, locationInfo.lastKnown)
                        .identifier(declined.info.model!!.identifier(declined.info.capabilities))
                        .reason(reason)
                        .reference(declined.transaction.reference)
                        .localId(declined.transaction.id)
                        .build()

                    // Needs the config's networkClient to be non-null.
                    doSendRequest(declined.transactionConfig.networkClient!!, "miura/abort", request)
                }
                else                                -> { }
        }

        /**
         * Skips reporting here when a signature is required; onSignatureUploaded finalizes after
         * the upload, so each transaction is finalized from one path only.
         */
        private fun onTransactionValidated(state: State, validated: TransactionValidatorState.Validated) {
            logger.d("onTransactionValidated() started")
            when {
                validated.payload.signatureRequired -> { }
                else -> reportTransactionFinished(state, validated.info, validated.transactionConfig, validated.transaction)
            }
        }

        /**
         * run exposes the Uploaded state's info, transactionConfig and transaction directly for
         * the shared finalize call.
         */
        private fun onSignatureUploaded(state: State, uploaded: TransactionSignatureCollectorState.Uploaded) = uploaded.run {
            logger.d("onSignatureUploaded() started")
            reportTransactionFinished(state, info, transactionConfig, transaction)
        }

        /**
         * Uses the same gates as the abort path: offline or unauthorized state sends nothing and
         * returns Unit.
         */
        private fun reportTransactionFinished(
            state: State,
            info: CardReaderInfo,
            config: TransactionConfig,
            transactionInfo: TransactionInfo
        ) = when {
            state is State.HasNoInternetConnection -> Unit
            !state.isAuthorized -> Unit
            else -> {
                // Built like the abort request but with no reason. The reader info must carry a
                // non-null model.
                val request = FinalizeRequest.FACTORY.create(appInfo, platform.info, locationInfo.lastKnown)
                    .identifier(info.model!!.identifier(info.capabilities))
                    .reference(transactionInfo.reference)
                    .localId(transactionInfo.id)
                    .build()

                // As with abort, the config's networkClient must be non-null.
                doSendRequest(config.networkClient!!, "miura/finalize", request)
            }
        }

        /**
         * Logs the outgoing body, then hands the request to the client; the outcome arrives later
         * on networkCallback.
         */
        private fun doSendRequest(client: NetworkClient, path: String, body: String) {
            logger.d("App -> Backend $body")
            client.request(path, body, networkCallback)
        }

        /**
         * Passes backend error codes through unchanged except two cases. A null error becomes
         * "PAYMENT_DECLINED_BY_BACKEND", and "USER_CANCEL" is normalized to "USER_ABORTED",
         * matching the user-cancel reasons above.
         */
        private fun toAbortReason(error: String?) = when (error) {
            null -> "PAYMENT_DECLINED_BY_BACKEND"
            "USER_CANCEL" -> "USER_ABORTED"
            else -> error
        }

        /**
         * Two immutable snapshots that differ only by connectivity. Each update replaces the whole
         * object, so the flag and connectivity always change together.
         */
        private sealed class State(val isAuthorized: Boolean) {

            class HasInternetConnection(isAuthorized: Boolean) : State(isAuthorized)
            class HasNoInternetConnection(isAuthorized: Boolean) : State(isAuthorized)
        }
    }
}
