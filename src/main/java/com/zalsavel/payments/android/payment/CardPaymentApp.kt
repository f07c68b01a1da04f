package com.zalsavel.payments.android.payment

/** A payment application on the card that the customer may choose (reader's own numbering). */
interface CardPaymentApp {
    val id: Int
    val name: String
}
