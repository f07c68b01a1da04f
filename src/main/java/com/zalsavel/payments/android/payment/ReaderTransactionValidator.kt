package com.zalsavel.payments.android.payment

import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.commons.network.Network
import com.zalsavel.android.commons.network.NetworkClient
import com.zalsavel.android.commons.state.State
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
import com.zalsavel.android.commons.util.Platform
import com.zalsavel.payments.android.core.AppInfo
import com.zalsavel.payments.android.core.LocationInfo
import com.zalsavel.payments.android.payment.network.TransactionRequest
import com.zalsavel.payments.android.payment.network.toTransactionApprovedPayload
import com.zalsavel.payments.android.payment.network.toTransactionDeclinedPayload
import com.zalsavel.payments.android.payment.network.toTransactionPayload
import com.zalsavel.payments.android.readers.core.Reader
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.core.ReaderStateManager
import com.zalsavel.payments.android.readers.core.Translations
import com.zalsavel.payments.android.readers.core.network.ResponseParser
import java.io.IOException
import java.util.UUID

/**
 * Last step of a card payment: sends the reader's results of the back-end's commands to the
 * card-payment back-end, and turns its answer into the reader's verdict (validated or declined).
 * A validated payment then either asks for the customer's signature or is approved.
 */
class ReaderTransactionValidator(
    private val network: Network,
    private val appInfo: AppInfo,
    private val platform: Platform,
    private val locationInfo: LocationInfo,
    private val userConfigState: State<UserConfig>,
    private val translations: Translations,
    private val eventsLoop: EventsLoop
) : ReaderStateManager {

    private val observers = mutableMapOf<String, StateObserver<ReaderState>>()
    private val readers = mutableMapOf<String, Reader>()

    @Volatile
    private var userConfig: UserConfig? = null

    init {
        userConfigState.addObserver(StateObserver { userConfig = it }, eventsLoop)
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        val observer = StateObserver<ReaderState> { state ->
            when (state) {
                is TransactionValidatorState.Validating -> validate(tag, reader, state)
                is TransactionValidatorState.Validated -> onValidated(reader, state)
            }
        }
        synchronized(this) {
            if (observers.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")
            observers[tag] = observer
            readers[tag] = reader
        }
        reader.state.addObserver(observer, eventsLoop)
    }

    override fun forget(tag: String) {
        val observer = synchronized(this) { observers.remove(tag) }
        val reader = synchronized(this) { readers.remove(tag) }
        if (observer != null) reader?.state?.removeObserver(observer)
    }

    private fun onValidated(reader: Reader, state: TransactionValidatorState.Validated) {
        val id = state.transaction.id
        if (state.payload.signatureRequired) {
            val merchant = MerchantInfo(userConfig?.userInfo?.publicName)
            val message = translations.translate(Translations.LocaleSource.Device, R.string.reader_display_signature)
            reader.command(TransactionReaderCommands.RequireSignature(id, message, merchant, state.payload))
        } else {
            reader.command(TransactionReaderCommands.Approved(id, state.payload))
        }
    }

    private fun validate(tag: String, reader: Reader, state: TransactionValidatorState.Validating) {
        val logger = ReaderTransactionValidatorKt.getReaderTransactionValidator(Log).get(tag)
        val transaction = state.transaction
        val config = state.transactionConfig
        val request = TransactionRequest.FACTORY.create(appInfo, platform.info, locationInfo.lastKnown)
            .amount(transaction.amount)
            .reference(transaction.reference)
            .currency(transaction.currency)
            .identifier(state.info.model!!.identifier(state.info.capabilities))
            .localId(transaction.id)
            .context(config.context)
            .responses(state.results)
            .descriptors(config.descriptors)
            .protocolState("RESPONSE_FROM_READER")
            .build()
        logger.d("App -> Backend $request")
        config.networkClient!!.request(
            TransactionInfoKt.paymentUrl(config.method, state.info.model!!), request,
            ResponseCallback(logger, reader, transaction.id, translations)
        )
    }

    private class ResponseCallback(
        private val logger: Log,
        private val reader: Reader,
        private val id: UUID,
        private val translations: Translations,
        private val responseParser: ResponseParser = ResponseParser.create()
    ) : NetworkClient.Callback {

        override fun onFailure(e: IOException) {
            logger.e("Request failed", e)
            failed(TransactionFailureReason.NetworkError(translations))
        }

        override fun onResponse(response: NetworkClient.Response) {
            try {
                val json = response.body()
                logger.d("App <- Backend $json")
                if (!response.isSuccessful) return failed(TransactionFailureReason.BackendError(translations, null))
                if (json.isNullOrEmpty()) return failed(TransactionFailureReason.EmptyResponse(translations))
                val http = responseParser.parse(json)
                if (http.status != 200) return failed(TransactionFailureReason.BackendError(translations, null))
                if (!http.hasPayload) return failed(TransactionFailureReason.EmptyPayload(translations))
                val payload = http.toTransactionPayload()
                when {
                    payload.state != "COMMUNICATION_FINISHED" ->
                        failed(TransactionFailureReason.UnsupportedConversation(translations))
                    payload.result == "TRANSACTION_APPROVED" ->
                        reader.command(TransactionValidatorStateReaderCommand.SetValidated(id, http.toTransactionApprovedPayload()))
                    else -> {
                        val declined = http.toTransactionDeclinedPayload()
                        failed(
                            TransactionFailureReason.BackendError(
                                translations.translate(Translations.LocaleSource.Device, declined.title),
                                translations.translate(Translations.LocaleSource.Device, declined.description),
                                payload.result
                            )
                        )
                    }
                }
            } catch (e: IOException) {
                logger.e("Response processing failed", e)
                failed(TransactionFailureReason.NetworkError(translations))
            }
        }

        private fun failed(reason: TransactionFailureReason) {
            reader.command(TransactionValidatorStateReaderCommand.Failed(id, reason))
        }
    }
}
