package com.zalsavel.payments.android.payment

/** Account type of a card, as the instalment options and the payment request name it. */
enum class CardType { Any, Credit, Debit }
