package com.zalsavel.ui.money

import android.text.SpannableString
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/** Formats an amount in minor units, with the currency symbol small and raised beside it. */
interface MoneyFormatter {
    fun format(amount: Long): SpannableString

    class Builder {
        private var currency: Currency? = null
        private var locale: Locale = Locale.getDefault()

        fun currency(currency: Currency) = apply { this.currency = currency }

        fun locale(locale: Locale) = apply { this.locale = locale }

        fun build(): MoneyFormatter {
            val currency = requireNotNull(currency) { "currency must be set" }
            val format = (NumberFormat.getCurrencyInstance(locale) as DecimalFormat).also { it.currency = currency }
            // Gravity 0 sets the symbol at the top of the digits.
            return CurrencyFormatter(format, currency, GravityKt.gravityFraction(0))
        }
    }
}
