package com.zalsavel.payments.android.payment

import java.util.Currency

/** What the merchant's configuration adds to a purchase before a reader is chosen. */
data class PaymentInfo(val currency: Currency)
