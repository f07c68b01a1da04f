package com.zalsavel.payments.android.payment

/** How the card is read for a payment; it picks the back-end path and the merchant's limits. */
enum class PaymentMethod { Chip, Contactless, Swipe }
