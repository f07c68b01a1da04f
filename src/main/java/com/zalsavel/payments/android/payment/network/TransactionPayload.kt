package com.zalsavel.payments.android.payment.network

/** Where the back-end's card conversation stands (EMV_PROTOCOL_STATE) and its result. */
data class TransactionPayload(val state: String, val result: String?)
