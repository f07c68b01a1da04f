/*
 * First step of finding a past card payment for a refund. A 2xx JSON body is parsed into a
 * CardPaymentPayload and passed, with the caller's callback, to checkRefundable. The caller is
 * therefore answered only after that second step. A non-2xx 401 or 403 reports NotAuthorized,
 * other non-JSON outcomes report NotFound, and an IOException goes through onFailure as
 * NetworkError.
 */
package com.zalsavel.payments.android.payment.refunds

import com.zalsavel.android.commons.network.NetworkClient
import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.payment.network.CardPaymentPayloadParser
import com.zalsavel.payments.android.readers.core.Translations
import java.io.IOException

/**
 * Answer of the card payment lookup: a found payment goes on to the refundable check, 401 and 403
 * report NotAuthorized, anything else NotFound.
 */
internal class RetrieveCardPaymentResponseCallback(
    private val apiReference: String,
    private val translations: Translations,
    private val callback: RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason>,
    private val parser: CardPaymentPayloadParser,
    private val checkRefundable: (CardPaymentPayload, RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason>) -> Unit
) : NetworkClient.Callback {

    override fun onResponse(response: NetworkClient.Response) {
        try {
            val code = response.code
            // The reference and HTTP code are logged before any parsing, so failed lookups show up
            // in the log too.
            RefundsManagerKt.getRefundsManager(Log).d("App <- Backend [RetrieveCardPayment:$apiReference] $code")
            // Non-2xx answers are never parsed, so json stays null and the status code decides.
            val json = if (response.isSuccessful) RefundsCallbackKt.toJsonObjectOrNull(response.body() ?: "") else null
            when {
                // An IOException from parser.parse is caught below and reported as NetworkError,
                // not NotFound.
                json != null -> checkRefundable(parser.parse(json), callback)
                // A 2xx answer without a usable JSON body cannot match here, so it ends as
                // NotFound.
                code == 401 || code == 403 -> callback.onFailure(RetrieveCardPaymentFailureReason.NotAuthorized(translations))
                else -> callback.onFailure(RetrieveCardPaymentFailureReason.NotFound(translations))
            }
        } catch (e: IOException) {
            // Errors while handling share the transport-failure path, which logs and then reports
            // NetworkError.
            onFailure(e)
        }
    }

    override fun onFailure(e: IOException) {
        RefundsManagerKt.getRefundsManager(Log).e("Retrieve card payment failed", e)
        callback.onFailure(RetrieveCardPaymentFailureReason.NetworkError(translations))
    }
}
