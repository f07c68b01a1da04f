/*
 * Idle timeout choices, each pairing a label string resource with a duration in milliseconds.
 * getByMsInterval maps a stored millisecond value back to a constant, and getKitchenValues gives
 * the subset offered for kitchen use.
 */
package com.ixtavex.ypos.terminal.core.helpers;

import com.ixtavex.ypos.terminal.R;

import java.util.concurrent.TimeUnit;

public enum IdleTimeout {
  SECONDS_5(R.string.five_seconds, TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS)),
  SECONDS_10(R.string.ten_seconds, TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS)),
  SECONDS_15(R.string.fifteen_seconds, TimeUnit.MILLISECONDS.convert(15, TimeUnit.SECONDS)),
  SECONDS_30(R.string.thirty_seconds, TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS)),
  MINUTE_1(R.string.one_minute, TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES)),
  MINUTE_5(R.string.five_minutes, TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES)),
  MINUTE_10(R.string.ten_minutes, TimeUnit.MILLISECONDS.convert(10, TimeUnit.MINUTES));

  /**
   * Cached once because values() returns a fresh array on every call.
   */
  private static IdleTimeout[] values = values();
  public final int labelRes;
  public final int msValue;

  IdleTimeout(int nameRes, long msInterval) {
    labelRes = nameRes;
    // The cast to int holds every constant here; the largest, 10 minutes, is 600000 ms.
    msValue = (int) msInterval;
  }

  /**
   * Needs an exact millisecond match: 60000 gives MINUTE_1, while an unlisted value such as 45000
   * falls back to SECONDS_30.
   */
  public static IdleTimeout getByMsInterval(long value) {
    for (IdleTimeout timeout : values) {
      if (timeout.msValue == value) {
        return timeout;
      }
    }
    return SECONDS_30;
  }

  /**
   * A new array on each call, leaving out MINUTE_10, so callers may modify it.
   */
  public static IdleTimeout[] getKitchenValues() {
    return new IdleTimeout[] {
        SECONDS_5, SECONDS_10, SECONDS_15, SECONDS_30, MINUTE_1, MINUTE_5
    };
  }
}
