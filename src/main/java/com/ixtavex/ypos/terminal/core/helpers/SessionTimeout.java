/*
 * Selectable idle timeouts, each pairing a label string resource with a millisecond length. NEVER
 * carries -1 in place of a length, and getByMsInterval maps a stored value back to its option.
 */
package com.ixtavex.ypos.terminal.core.helpers;

import com.ixtavex.ypos.terminal.R;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.MINUTES;
import static java.util.concurrent.TimeUnit.SECONDS;

public enum SessionTimeout {
    SECONDS_5(R.string.five_seconds, MILLISECONDS.convert(5, SECONDS)),
    SECONDS_10(R.string.ten_seconds, MILLISECONDS.convert(10, SECONDS)),
    SECONDS_20(R.string.twenty_seconds, MILLISECONDS.convert(20, SECONDS)),
    MINUTE_1(R.string.one_minute, MILLISECONDS.convert(1, MINUTES)),
    MINUTE_2(R.string.two_minutes, MILLISECONDS.convert(2, MINUTES)),
    MINUTE_5(R.string.five_minutes, MILLISECONDS.convert(5, MINUTES)),
    MINUTE_10(R.string.ten_minutes, MILLISECONDS.convert(10, MINUTES)),
    MINUTE_15(R.string.fifteen_minutes, MILLISECONDS.convert(15, MINUTES)),
    MINUTE_30(R.string.thirty_minutes, MILLISECONDS.convert(30, MINUTES)),
    /**
     * -1 is the only negative value and stands for no timeout. It survives the int cast unchanged.
     */
    NEVER(R.string.never, -1);

    public final int labelRes;
    public final int msValue;

    SessionTimeout(int res, long value) {
        this.labelRes = res;
        this.msValue = (int) value;
    }

    /**
     * Returns the first option whose value matches exactly. For example, 600000 matches MINUTE_10,
     * while an unknown value such as 0 falls back to MINUTE_10.
     */
    public static SessionTimeout getByMsInterval(int value) {
        for (SessionTimeout v: values()) {
            if (v.msValue == value) return v;
        }
        return MINUTE_10;
    }
}
