package com.zalsavel.payments.android.payment

import android.os.Parcelable
import org.json.JSONObject

/**
 * The merchant app's reference of a payment: its id (the app's own uuid), sent to the back-end as
 * apiReference and used to find the payment again for a refund.
 */
abstract class TransactionReference : Parcelable {

    abstract val id: String?

    abstract operator fun get(key: String): String?

    abstract fun prepareInternal(payload: TransactionApprovedPayload): TransactionReference

    abstract fun packToObject(jsonObject: JSONObject)

    class Builder(private val id: String) {
        fun build(): TransactionReference = TransactionReferenceImpl(id, emptyMap())
    }
}
