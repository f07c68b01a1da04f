/*
 * Turns an amount in minor currency units into styled text. It scales the amount by the currency's
 * default fraction digits, formats it with the supplied DecimalFormat, and keeps only the run from
 * the first to the last digit. It then rebuilds the string with a half-size bold minus and a
 * currency symbol placed on the side the formatter used, separated by quarter-size spaces. Each
 * piece's range is recorded as it is appended, and the spans are set only once the whole text
 * exists.
 */
package com.zalsavel.ui.money;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

public final class CurrencyFormatter implements MoneyFormatter {

    private final DecimalFormat formatter;
    private final Currency currency;
    private final float currencyShift;

    public CurrencyFormatter(DecimalFormat formatter, Currency currency, float currencyShift) {
        this.formatter = formatter;
        this.currency = currency;
        this.currencyShift = currencyShift;
    }

    @Override
    public SpannableString format(long amount) {

        // With two fraction digits, 12345 becomes 123.45; Currency returns -1 for
        // pseudo-currencies, which makes the divisor 0.1.
        double unscaled = amount / Math.pow(10.0, currency.getDefaultFractionDigits());
        DecimalFormatSymbols decimalFormatSymbols = formatter.getDecimalFormatSymbols();
        String currencySymbol = decimalFormatSymbols.getCurrencySymbol();
        String defaultFormat = formatter.format(unscaled);
        // If the formatted text holds no digit, both indexes stay -1 and the substring below
        // throws StringIndexOutOfBoundsException.
        int firstDigitIndex = -1;
        int lastDigitIndex = -1;
        int i = 0;
        int n = defaultFormat.length();
        while (true) {
            if (i < n) {
                if (Character.isDigit(defaultFormat.charAt(i))) {
                    firstDigitIndex = i;
                    break;
                }
            } else {
                break;
            }
            i++;
        }

        i = defaultFormat.length() - 1;
        while (true) {
            if (i >= 0) {
                if (Character.isDigit(defaultFormat.charAt(i))) {
                    lastDigitIndex = i;
                    break;
                }
            } else {
                break;
            }
            i--;
        }

        // For "-$1,234.50" the first digit sits at 2 and the last at 9, giving "1,234.50". The
        // sign and symbol are dropped and redrawn below, while grouping and decimal separators
        // stay.
        String amountString = defaultFormat.substring(firstDigitIndex, lastDigitIndex + 1);
        // The symbol leads the amount when it sits in the first half of the formatted text.
        boolean currencyFirst = StringsKt.indexOf(defaultFormat, currencySymbol, 0, false) < defaultFormat.length() / 2;
        StringBuilder builder = new StringBuilder();
        List<Function1<SpannableString, Unit>> spanAppliers = new ArrayList<>();
        // The minus is raised by half the ascent, while the symbol uses the configured
        // currencyShift.
        if (amount < 0L) {
            addSpans(spanAppliers, appendText(builder, "-"), new StyleSpan(Typeface.BOLD),
                    new RelativeSizeSpan(0.5F), new BaselineShiftSpan(0.5F));
            addSpans(spanAppliers, appendText(builder, " "), new RelativeSizeSpan(0.25F));
        }

        if (currencyFirst) {
            addSpans(spanAppliers, appendText(builder, currencySymbol), new StyleSpan(Typeface.BOLD),
                    new RelativeSizeSpan(0.5F), new BaselineShiftSpan(this.currencyShift));
            addSpans(spanAppliers, appendText(builder, " "), new RelativeSizeSpan(0.25F));
        }

        // No spans are given, so the digits keep the base text style.
        addSpans(spanAppliers, appendText(builder, amountString));

        if (!currencyFirst) {
            addSpans(spanAppliers, appendText(builder, " "), new RelativeSizeSpan(0.25F));
            addSpans(spanAppliers, appendText(builder, currencySymbol), new StyleSpan(Typeface.BOLD),
                    new RelativeSizeSpan(0.5F), new BaselineShiftSpan(this.currencyShift));
        }

        // SpannableString takes its text at construction, so spans wait until the builder is
        // complete; the recorded ranges stay valid because text is only ever appended.
        SpannableString spannable = new SpannableString(builder.toString());
        for (Function1<SpannableString, Unit> spanApplier : spanAppliers) {
            spanApplier.invoke(spannable);
        }

        return spannable;
    }

    /**
     * Appends the text and returns its start and end index in the builder.
     */
    private Pair<Integer, Integer> appendText(StringBuilder builder, String text) {
        int start = builder.length();
        builder.append(text);
        // Appending "$" to a builder of length 2 returns (2, 3), an end-exclusive range.
        return TuplesKt.to(start, builder.length());
    }

    private void addSpans(List<Function1<SpannableString, Unit>> spanAppliers, Pair<Integer, Integer> range,
            MetricAffectingSpan... spans) {
        spanAppliers.add(new SpanApplier(spans, range));
    }


    /**
     * Sets every span over the same range. The flag is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text
     * inserted at either edge is not covered.
     */
    static final class SpanApplier extends Lambda implements Function1 {

        final MetricAffectingSpan[] spans;
        final Pair<Integer, Integer> range;

        /**
         * Each span in the array is set over the same recorded range; an empty array sets nothing.
         */
        public void apply(SpannableString spannable) {

            MetricAffectingSpan[] spanArray = spans;
            int count = spanArray.length;
            int index = 0;

            while(true) {
                while(index < count) {
                    MetricAffectingSpan span = spanArray[index];
                    spannable.setSpan(span, range.getFirst().intValue(), range.getSecond().intValue(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ++index;
                }

                return;
            }
        }

        @Override
        public Object invoke(Object spannable) {
            this.apply((SpannableString)spannable);
            return Unit.INSTANCE;
        }

        SpanApplier(MetricAffectingSpan[] spans, Pair<Integer, Integer> range) {
            // Arity 1 matches the single SpannableString argument that invoke casts and passes to
            // apply.
            super(1);
            this.spans = spans;
            this.range = range;
        }
    }
}
