package com.zalsavel.payments.android.payment

/** The merchant as the signature screen names it. */
data class MerchantInfo(val name: String?)
