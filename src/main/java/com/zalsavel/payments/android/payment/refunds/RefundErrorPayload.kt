package com.zalsavel.payments.android.payment.refunds

/** The error body of a refund: its RESULT code (see RefundsCallbackKt). */
data class RefundErrorPayload(val result: String)
