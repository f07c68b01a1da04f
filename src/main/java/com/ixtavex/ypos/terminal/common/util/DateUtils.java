/*
 * Counts the calendar days between a date and the clock's current time, in the default time zone.
 */
package com.ixtavex.ypos.terminal.common.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    public static int daysSince(Date date) {
        Calendar cal1 = startOfDay(date.getTime());
        Calendar cal2 = startOfDay(Clock.currentTimeMillis());
        long milis1 = cal1.getTimeInMillis();
        long milis2 = cal2.getTimeInMillis();
        // Both ends are cut to local midnight and the gap is rounded, so a 23- or 25-hour day
        // across a clock change still counts as one. The absolute value lets future dates count
        // too.
        long diff = Math.round(Math.abs(milis2 - milis1) / (24.0 * 60 * 60 * 1000));
        return (int) diff;
    }

    private static Calendar startOfDay(long timeInMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInMillis);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }
}
