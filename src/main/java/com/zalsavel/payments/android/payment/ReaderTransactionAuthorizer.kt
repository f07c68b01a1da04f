/*
 * Connects each registered card reader to the payment backend. It keeps one observer per reader
 * tag, and that observer folds network connectivity and login status into a small State. When the
 * reader asks for authorization, the observer checks that State, validates the payment method, and
 * posts a request to the backend. The backend response is turned into reader commands: a batch of
 * commands to run, or a failure with a reason. Batch progress reported by the reader is answered
 * one command at a time until a BatchDone command closes the batch.
 */
package com.zalsavel.payments.android.payment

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
import com.zalsavel.payments.android.payment.network.TransactionRequest
import com.zalsavel.payments.android.payment.network.toTransactionCommandsPayload
import com.zalsavel.payments.android.payment.network.toTransactionDeclinedPayload
import com.zalsavel.payments.android.payment.network.toTransactionPayload
import com.zalsavel.payments.android.readers.core.CardReaderInfo
import com.zalsavel.payments.android.readers.core.ParametrisedCommand
import com.zalsavel.payments.android.readers.core.Reader
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.core.ReaderStateManager
import com.zalsavel.payments.android.readers.core.Translations
import com.zalsavel.payments.android.readers.core.network.ResponseParser
import java.io.IOException
import java.util.UUID

class ReaderTransactionAuthorizer(
    private val validator: PaymentMethodValidator,
    private val network: Network,
    private val appInfo: AppInfo,
    private val platform: Platform,
    private val locationInfo: LocationInfo,
    private val authState: State<AuthState>,
    private val translations: Translations,
    private val eventsLoop: EventsLoop
) : ReaderStateManager {

    /**
     * Maps reader tag to its observer; it is read and written only inside synchronized(this), so
     * register and forget can be called from different threads.
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        val observer: ReaderStateObserver

        // Only the map check and insert are locked; the observer attaches itself to the events
        // loop after the lock is released, so observer callbacks never run while this lock is
        // held.
        synchronized(this) {
            if (observers.containsKey(tag)) {
                // A duplicate tag is rejected before any observer is built, so the observer
                // already stored for that tag stays registered and untouched.
                throw AssertionError("Reader with tag '$tag' already registered")
            } else {
                observer = ReaderStateObserver(
                    tag,
                    reader,
                    validator,
                    network,
                    appInfo,
                    platform,
                    locationInfo,
                    authState,
                    translations
                )

                observers[tag] = observer
            }
        }

        observer.register(eventsLoop)
    }

    override fun forget(tag: String) {
        // Removal happens under the lock and detaching happens outside it; forgetting an unknown
        // tag returns null and does nothing.
        val observer = synchronized(this) { observers.remove(tag) }

        observer?.unregister()
    }

    /**
     * Holds the per-reader state and reacts to three streams: network, auth and reader. Every
     * reaction runs through state.update, and reader events are answered with commands sent back
     * to the same reader.
     */
    internal class ReaderStateObserver(
        tag: String,
        private val reader: Reader,
        private val validator: PaymentMethodValidator,
        private val network: Network,
        private val appInfo: AppInfo,
        private val platform: Platform,
        private val locationInfo: LocationInfo,
        private val authState: com.zalsavel.android.commons.state.State<AuthState>,
        private val translations: Translations,
        private val responseParser: ResponseParser = ResponseParser.create()
    ) {
        private val logger = ReaderTransactionAuthorizerKt.getReaderTransactionAuthorizer(Log).get(tag)

        /**
         * Reader events other than Required and Batch leave the state as it is; the two reduce
         * overloads send commands to the reader as side effects of the update.
         */
        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(readerState: ReaderState) {
                state.update {
                    when (readerState) {
                        is TransactionAuthorizerState.Required -> reduce(input = it, required = readerState)
                        is TransactionAuthorizerState.Batch -> reduce(input = it, batch = readerState)
                        else -> it
                    }
                }
            }
        }

        private val networkObserver = object : StateObserver<Network.State> {
            override fun onNext(networkState: Network.State) {
                state.update {
                    when (networkState) {
                        is Network.State.Unknown, is Network.State.Disconnected -> State.HasNoInternetConnection(it.isAuthorized)
                        is Network.State.Connected -> State.HasInternetConnection(it.isAuthorized)
                    }
                }
            }
        }

        private val authStateObserver = object : StateObserver<AuthState> {
            override fun onNext(newAuthState: AuthState) {
                val loggedIn = (newAuthState == AuthState.LOGGED_IN)

                state.update {
                    // A new State object is built only when the login flag actually flips, and it
                    // keeps the current connectivity variant, so a no-connection state stays a
                    // no-connection state.
                    if (loggedIn != it.isAuthorized) {
                        when (it) {
                            is State.HasNoInternetConnection -> State.HasNoInternetConnection(loggedIn)
                            is State.HasInternetConnection -> State.HasInternetConnection(loggedIn)
                        }
                    } else {
                        it
                    }
                }
            }
        }

        /**
         * Starts as connected but not authorized, so a Required event that arrives before any auth
         * update fails with AuthRequired.
         */
        val state = MutableState.create<State>(State.HasInternetConnection(isAuthorized = false))

        /**
         * isAuthorized is fixed per instance; changes in connectivity or login always produce a
         * new subclass instance instead of mutating this one.
         */
        sealed class State(val isAuthorized: Boolean) {
            class HasInternetConnection(
                isAuthorized: Boolean
            ) : State(isAuthorized = isAuthorized)

            class HasNoInternetConnection(
                isAuthorized: Boolean
            ) : State(isAuthorized = isAuthorized)
        }

        /**
         * Adds the network and auth observers before the reader observer, all on the same loop, so
         * reader events are reduced against state fed by those two streams.
         */
        fun register(loop: EventsLoop) {
            network.state.addObserver(networkObserver, loop)
            authState.addObserver(authStateObserver, loop)
            reader.state.addObserver(readerStateObserver, loop)
        }

        /**
         * Removes the same three observer instances that register added.
         */
        fun unregister() {
            network.state.removeObserver(networkObserver)
            authState.removeObserver(authStateObserver)
            reader.state.removeObserver(readerStateObserver)
        }

        /**
         * The count of results tells the position in the batch. With 3 commands and 1 result,
         * commands[1] is sent next; with 3 results, BatchDone is sent instead. Each element of
         * commands is cast to ParametrisedCommand, and the State is returned unchanged.
         */
        private fun reduce(input: State, batch: TransactionAuthorizerState.Batch): State {
            val index = batch.results.size

            if (index < batch.commands.size) {
                reader.command(
                    TransactionAuthorizerReaderCommand.RunCommand(
                        id = batch.transaction.id,
                        command = (batch.commands[index] as ParametrisedCommand).builder()
                    )
                )
            } else {
                reader.command(TransactionAuthorizerReaderCommand.BatchDone(id = batch.transaction.id))
            }

            return input
        }

        private fun reduce(input: State, required: TransactionAuthorizerState.Required): State {
            // Connectivity is checked before login. A reader that is offline and logged out
            // therefore gets NetworkError, not AuthRequired. Both refusals return before
            // validation runs.
            when (input) {
                is State.HasNoInternetConnection -> {
                    reader.command(
                        TransactionAuthorizerReaderCommand.Failed(
                            required.transaction.id,
                            TransactionFailureReason.NetworkError(translations)
                        )
                    )

                    return input
                }

                else -> {
                    if (!input.isAuthorized) {
                        reader.command(
                            TransactionAuthorizerReaderCommand.Failed(
                                required.transaction.id,
                                TransactionFailureReason.AuthRequired(translations)
                            )
                        )

                        return input
                    }
                }
            }

            // Validation runs only when the reader is online and authorized. A Failed result
            // passes the validator's own reason to the reader, and no request is sent.
            val validationResult = validator.validate(
                required.transactionConfig.method,
                required.transaction
            )

            when (validationResult) {
                is PaymentMethodValidator.Result.Ok -> sendRequest(
                    required.info,
                    required.response,
                    required.transaction,
                    required.transactionConfig
                )

                is PaymentMethodValidator.Result.Failed ->
                    reader.command(
                        TransactionAuthorizerReaderCommand.Failed(
                            required.transaction.id,
                            reason = validationResult.reason
                        )
                    )
            }

            return input
        }

        /**
         * Builds the backend request from app, platform, location, transaction and reader data,
         * then posts it through the network client carried by the config. The response is handled
         * later by ResponseCallback.
         */
        private fun sendRequest(
            info: CardReaderInfo,
            list: List<ByteArray>,
            transactionInfo: TransactionInfo,
            config: TransactionConfig
        ) {
            val builder = TransactionRequest.FACTORY.create(appInfo, platform.info, locationInfo.lastKnown)
                .amount(transactionInfo.amount)
                .reference(transactionInfo.reference)
                .currency(transactionInfo.currency)
                .identifier(info.model!!.identifier(info.capabilities))
                .localId(transactionInfo.id)
                .context(config.context)
                .responses(list)
                .descriptors(config.descriptors)
                .protocolState("RESPONSE_FROM_READER")

            // The installment and gratuity fields are set only when present; gratuity is added
            // only when it is a GratuityInfo.Value.
            transactionInfo.installmentOption?.let {
                builder.installments(it.installments, it.cardType)
            }

            (transactionInfo.gratuity as? GratuityInfo.Value)?.let {
                builder.gratuityAmount(it.amount)
            }

            val request = builder.build()

            logger.d("App -> Backend $request")

            // isCanceled is passed as a Boolean value, so the callback sees the cancel flag as it
            // was when the request was sent, not any later change.
            config.networkClient!!.request(
                url = TransactionInfoKt.paymentUrl(config.method, info.model),
                body = request,
                callback = ResponseCallback(
                    logger,
                    reader,
                    transactionInfo.id,
                    config,
                    transactionInfo.isCanceled,
                    translations,
                    responseParser
                )
            )
        }

        /**
         * Turns one backend response into exactly one reader command: a Batch to continue the
         * conversation or a Failed to end it. Every Failed except the declined branch passes
         * through failureReason.
         */
        internal class ResponseCallback(
            private val logger: Log,
            private val reader: Reader,
            private val id: UUID,
            private val config: TransactionConfig,
            private val isCanceled: Boolean,
            private val translations: Translations,
            private val responseParser: ResponseParser
        ) : NetworkClient.Callback {

            /**
             * A transport failure is reported as NetworkError unless the transaction was canceled,
             * in which case failureReason substitutes CanceledByReader.
             */
            override fun onFailure(e: IOException) {
                logger.e("Request failed", e)

                reader.command(
                    TransactionAuthorizerReaderCommand.Failed(
                        id = id,
                        reason = failureReason(TransactionFailureReason.NetworkError(translations))
                    )
                )
            }

            override fun onResponse(response: NetworkClient.Response) {
                // Checks run in a fixed order: transport success, non-empty body, parsed status
                // 200, payload present, then protocol state. The first check that fails sends
                // Failed and returns.
                try {
                    if (!response.isSuccessful) {
                        logger.d("App <- Backend http code: ${response.code}")

                        reader.command(
                            TransactionAuthorizerReaderCommand.Failed(
                                id = id,
                                reason = failureReason(TransactionFailureReason.BackendError(translations, null))
                            )
                        )

                        return
                    }

                    val json = response.body()

                    logger.d("App <- Backend $json")

                    // Both a null body and an empty body are treated as EmptyResponse.
                    if (json.isNullOrEmpty()) {
                        reader.command(
                            TransactionAuthorizerReaderCommand.Failed(
                                id = id,
                                reason = failureReason(TransactionFailureReason.EmptyResponse(translations))
                            )
                        )

                        return
                    }

                    // The parsed status is checked separately from the transport status; a
                    // successful HTTP call whose parsed status is not 200 still fails with
                    // BackendError.
                    val http = responseParser.parse(json)

                    if (http.status != 200) {
                        reader.command(
                            TransactionAuthorizerReaderCommand.Failed(
                                id = id,
                                reason = failureReason(TransactionFailureReason.BackendError(translations, null))
                            )
                        )

                        return
                    }

                    if (!http.hasPayload) {
                        reader.command(
                            TransactionAuthorizerReaderCommand.Failed(
                                id = id,
                                reason = failureReason(TransactionFailureReason.EmptyPayload(translations))
                            )
                        )

                        return
                    }

                    val payload = http.toTransactionPayload()
                    logger.d("Processing new protocol state: ${payload.state}")

                    when (payload.state) {
                        "ISSUE_READER_COMMAND" -> {
                            val commands = http.toTransactionCommandsPayload()
                            // The config for the next step takes the context returned by the
                            // backend, and that config travels with the Batch command so the
                            // reader can send it back in later events.
                            val newConfig = config.mutate(commands.context)

                            // In context "op" a list with more than one command throws
                            // AssertionError. That error is not an IOException, so the catch below
                            // does not handle it and it leaves onResponse.
                            if (commands.context == "op") {
                                if (commands.commands.size > 1) {
                                    throw AssertionError("Online pin context should have only one command")
                                }
                            }

                            reader.command(
                                TransactionAuthorizerReaderCommand.Batch(id, commands.commands, newConfig)
                            )

                            return
                        }

                        "COMMUNICATION_FINISHED" -> {
                            when (payload.result) {
                                "TRANSACTION_APPROVED" -> {
                                    // This AssertionError also escapes the IOException handler, so
                                    // no reader command is sent for an approved result.
                                    throw AssertionError("State TRANSACTION_APPROVED is not supported by this state manager")
                                }

                                else -> {
                                    // The backend's title and description are translated with the
                                    // device locale. The raw result string is kept in the failure
                                    // reason alongside them.
                                    val declined = http.toTransactionDeclinedPayload()

                                    val title = translations.translate(Translations.LocaleSource.Device, declined.title)
                                    val description = translations.translate(Translations.LocaleSource.Device, declined.description)

                                    // Here isCanceled picks CanceledByBackend instead of going
                                    // through failureReason, so the backend's texts are kept even
                                    // for a canceled transaction.
                                    val reason = if (isCanceled) {
                                        TransactionFailureReason.CanceledByBackend(title, description, payload.result)
                                    } else {
                                        TransactionFailureReason.BackendError(title, description, payload.result)
                                    }

                                    reader.command(
                                        TransactionAuthorizerReaderCommand.Failed(
                                            id = id,
                                            reason = reason
                                        )
                                    )

                                    return
                                }
                            }
                        }
                    }

                    // Reached only for protocol states other than the two handled above, because
                    // each of those branches returns or throws.
                    reader.command(
                        TransactionAuthorizerReaderCommand.Failed(
                            id = id,
                            reason = failureReason(TransactionFailureReason.UnsupportedConversation(translations))
                        )
                    )
                } catch (e: IOException) {
                    // An IOException from reading the body or from parsing is reported the same
                    // way as a failed request.
                    logger.e("Response processing failed", e)

                    reader.command(
                        TransactionAuthorizerReaderCommand.Failed(
                            id = id,
                            reason = failureReason(TransactionFailureReason.NetworkError(translations))
                        )
                    )
                }
            }

            // A transaction canceled on the reader reports the cancellation instead of the given reason
            private fun failureReason(reason: TransactionFailureReason): TransactionFailureReason {
                return if (isCanceled) {
                    TransactionFailureReason.CanceledByReader(translations)
                } else {
                    reason
                }
            }
        }
    }
}
