/*
 * Turns the network answer of the refundable check for one found card payment into a call on the
 * refunds callback. Success needs a 2xx JSON body whose isRefundable is true, and the payment is
 * then handed on as a refundable copy. Otherwise 401 or 403 report NotAuthorized, and every other
 * outcome reports NotRefundable. An IOException while handling goes through onFailure, which
 * reports NetworkError.
 */
package com.zalsavel.payments.android.payment.refunds

import com.zalsavel.android.commons.network.NetworkClient
import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.readers.core.Translations
import java.io.IOException

/**
 * Answer of the refundable check ({"isRefundable": true|false}): a refundable payment is handed to
 * the caller, one that is not reports NotRefundable.
 */
internal class CheckRefundableResponseCallback(
    private val cardPayment: CardPaymentPayload,
    private val translations: Translations,
    private val callback: RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason>
) : NetworkClient.Callback {

    override fun onResponse(response: NetworkClient.Response) {
        try {
            // A non-2xx response skips parsing, so json stays null and the outcome is chosen by
            // the status code alone.
            val json = if (response.isSuccessful) RefundsCallbackKt.toJsonObjectOrNull(response.body() ?: "") else null
            when {
                // Comparing with true means a false or null isRefundable does not count. copy
                // leaves the looked-up payment itself unchanged.
                json != null && RefundsCallbackKt.getBooleanOrNull(json, "isRefundable") == true ->
                    callback.onSuccess(cardPayment.copy(refundable = true))
                // A 2xx answer whose isRefundable is not true cannot match here, so it ends as
                // NotRefundable.
                response.code == 401 || response.code == 403 ->
                    callback.onFailure(RetrieveCardPaymentFailureReason.NotAuthorized(translations))
                else -> callback.onFailure(RetrieveCardPaymentFailureReason.NotRefundable(translations))
            }
        } catch (e: IOException) {
            // Errors raised while handling the response take the same path as a transport failure.
            onFailure(e)
        }
    }

    override fun onFailure(e: IOException) {
        RefundsManagerKt.getRefundsManager(Log).e("Check refundable failed", e)
        callback.onFailure(RetrieveCardPaymentFailureReason.NetworkError(translations))
    }
}
