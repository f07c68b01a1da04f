/*
 * Packs a Calendar's date or time of day into a six-digit decimal value wrapped as a
 * NumericSequence.
 */
package com.zalsavel.payments.android.payment;

import com.zalsavel.payments.android.readers.core.NumericSequence;

import java.util.Calendar;

import org.jetbrains.annotations.NotNull;

public final class CalendarKt {

    @NotNull
    public static final NumericSequence getYYMMDD(Calendar calendar) {
        // Field 1 is YEAR; keeping the last two digits and scaling gives YY0000, so a year ending
        // in 24 contributes 240000.
        long year = ((long) (calendar.get(1) % 100)) * 10000L;
        // Field 2 is the zero-based MONTH, hence the +1. March (2) becomes 300, so the 5th of
        // March in a year ending in 24 packs to 240305.
        long month = ((long) 100) * ((long) (calendar.get(2) + 1));
        int day = calendar.get(5);
        long yyMmDdCalendarValue = year +
                month +
                day;
        return NumericSequence.Companion.of(yyMmDdCalendarValue);
    }

    @NotNull
    public static final NumericSequence getHHMMSS(Calendar calendar) {
        // Fields 11, 12 and 13 are HOUR_OF_DAY, MINUTE and SECOND, so 14:07:09 gives 140000 + 700
        // + 9 = 140709.
        long hours = ((long) calendar.get(11)) * 10000L;
        long minutes = ((long) calendar.get(12)) * ((long) 100);
        int seconds = calendar.get(13);
        long hhMmSsCalendarValue = hours +
                minutes +
                seconds;
        return NumericSequence.Companion.of(hhMmSsCalendarValue);
    }
}
