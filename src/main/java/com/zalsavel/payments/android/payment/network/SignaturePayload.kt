package com.zalsavel.payments.android.payment.network

/** The back-end's answer to a signature upload. */
data class SignaturePayload(val cardPaymentUUID: String)
