/*
 * Formats an amount in the given currency for the device's current default locale, building a new
 * formatter each call.
 */
package com.zalsavel.payments.android.ui.util;

import com.zalsavel.ui.money.MoneyFormatter;

import java.util.Currency;
import java.util.Locale;

public final class FormatterKt {
    public static final CharSequence formatCurrency(final Currency currency, final long amount) {
        return new MoneyFormatter.Builder().currency(currency).locale(Locale.getDefault()).build().format(amount);
    }
}
