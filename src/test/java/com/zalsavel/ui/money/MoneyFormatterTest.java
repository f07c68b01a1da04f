/*
 * Checks MoneyFormatter output in two locales: the digits and the placement of the symbol, and in
 * the German case the spans set on the symbol.
 */
package com.zalsavel.ui.money;

import static org.junit.Assert.assertEquals;

import android.text.SpannableString;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;

import java.util.Currency;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoneyFormatterTest {
    private static SpannableString format(String currency, Locale locale, long amount) {
        return new MoneyFormatter.Builder().currency(Currency.getInstance(currency)).locale(locale).build().format(amount);
    }

    @Test
    public void setsTheCurrencySymbolSmallAndRaisedOnTheSideTheLocaleWrites() {
        // 123456 minor units in German format become "1.234,56 €", ten characters, with the symbol
        // last at index 9.
        SpannableString euros = format("EUR", Locale.GERMANY, 123456);
        assertEquals("1.234,56 €", euros.toString());
        // Spans over 9 to 10 are the ones on the symbol; the half-size span shrinks it, and the
        // baseline shift is expected last among its metric-affecting spans.
        MetricAffectingSpan[] symbol = euros.getSpans(9, 10, MetricAffectingSpan.class);
        assertEquals(0.5f, euros.getSpans(9, 10, RelativeSizeSpan.class)[0].getSizeChange(), 0f);
        assertEquals(BaselineShiftSpan.class, symbol[symbol.length - 1].getClass());

        // In US format the symbol leads and is still followed by a space: 1205 becomes "$ 12.05".
        assertEquals("$ 12.05", format("USD", Locale.US, 1205).toString());
    }
}
