/*
 * Fixed menu of selectable durations, each pairing an Android string resource id for its label
 * with its length in milliseconds. getByMsInterval turns a stored millisecond value back into the
 * matching option.
 */
package com.ixtavex.ypos.terminal.core.helpers;

import com.ixtavex.ypos.terminal.R;

import static java.util.concurrent.TimeUnit.HOURS;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.MINUTES;

public enum DurationOption {

    MINUTE_1(R.string.one_minute, MILLISECONDS.convert(1, MINUTES)),
    MINUTE_5(R.string.five_minutes, MILLISECONDS.convert(5, MINUTES)),
    MINUTE_10(R.string.ten_minutes, MILLISECONDS.convert(10, MINUTES)),
    MINUTE_20(R.string.twenty_minutes, MILLISECONDS.convert(20, MINUTES)),
    MINUTE_30(R.string.thirty_minutes, MILLISECONDS.convert(30, MINUTES)),
    MINUTE_40(R.string.fourty_minutes, MILLISECONDS.convert(40, MINUTES)),
    MINUTE_50(R.string.fifty_minutes, MILLISECONDS.convert(50, MINUTES)),

    HOUR_1(R.string.one_hour, MILLISECONDS.convert(1, HOURS)),
    /**
     * Half-hour steps are given in minutes. For example, 90 minutes converts to 5,400,000 ms, the
     * same as one and a half hours.
     */
    HOUR_1_5(R.string.one_and_half_hour, MILLISECONDS.convert(90, MINUTES)),
    HOUR_2(R.string.two_hours, MILLISECONDS.convert(2, HOURS)),
    HOUR_2_5(R.string.two_and_half_hours, MILLISECONDS.convert(150, MINUTES)),
    HOUR_3(R.string.three_hours, MILLISECONDS.convert(3, HOURS)),
    HOUR_4(R.string.four_hours, MILLISECONDS.convert(4, HOURS)),
    HOUR_5(R.string.five_hours, MILLISECONDS.convert(5, HOURS)),
    HOUR_6(R.string.six_hours, MILLISECONDS.convert(6, HOURS)),
    HOUR_7(R.string.seven_hours, MILLISECONDS.convert(7, HOURS)),
    HOUR_8(R.string.eight_hours, MILLISECONDS.convert(8, HOURS)),
    HOUR_9(R.string.nine_hours, MILLISECONDS.convert(9, HOURS)),
    HOUR_10(R.string.ten_hours, MILLISECONDS.convert(10, HOURS)),
    HOUR_11(R.string.eleven_hours, MILLISECONDS.convert(11, HOURS)),
    HOUR_12(R.string.twelve_hours, MILLISECONDS.convert(12, HOURS)),
    HOUR_18(R.string.eighteen_hours, MILLISECONDS.convert(18, HOURS)),
    HOUR_24(R.string.one_day, MILLISECONDS.convert(24, HOURS)),
    /**
     * The longest option, 48 hours, is 172,800,000 ms, well below the int limit of 2,147,483,647,
     * so narrowing to int in the constructor keeps every value here exact.
     */
    HOUR_48(R.string.two_days, MILLISECONDS.convert(48, HOURS)),;

    public final int labelRes;
    /**
     * This is held as an int, while getByMsInterval takes a long, so it is widened before each
     * comparison.
     */
    public final int msValue;

    DurationOption(int res, long value) {
        this.labelRes = res;
        this.msValue = (int) value;
    }

    /**
     * Scans the options in declaration order and returns the first exact match. A value matching
     * no option, such as 0 or 45 minutes in ms, yields HOUR_2_5 rather than null.
     */
    public static DurationOption getByMsInterval(long value) {
        for (DurationOption v: values()) {
            if (v.msValue == value) return v;
        }
        return HOUR_2_5;
    }
}
