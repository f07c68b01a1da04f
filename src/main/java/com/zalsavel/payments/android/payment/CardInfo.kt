package com.zalsavel.payments.android.payment

/** Card details shown beside the signature pad. */
data class CardInfo(val cardHolderName: String?, val cardLastDigits: String?, val cardType: String?)
