/*
 * Caches the last cashier shift under a user-scoped key, but replaces the fixed lifetime with one
 * tied to when the shift started.
 */
package com.ixtavex.ypos.terminal.core.models.cache;

import com.ixtavex.ypos.terminal.common.util.Clock;
import com.ixtavex.ypos.terminal.core.models.CashierShift;
import com.ixtavex.ypos.terminal.core.offline.UserScopedCacheKey;

import java.util.concurrent.TimeUnit;

public class LastCashierShiftCached
extends ValueCached<CashierShift> {

  public static final UserScopedCacheKey SETTINGS =
    new UserScopedCacheKey("OFFLINE_LAST_CASHIER_SHIFT", LastCashierShiftCached.class, TimeUnit.HOURS.toMillis(24), false);

  public LastCashierShiftCached(CashierShift shift) {
    super(shift);
  }

  @Override
  protected UserScopedCacheKey getBaseSettings() {
    return LastCashierShiftCached.SETTINGS;
  }
  /**
   * The 24-hour value in SETTINGS is not used for the lifetime here: a shift started 5 hours ago
   * gets 23 - 5 = 18 hours, and a shift with no start time gets 12 hours.
   */
  @Override
  public long getCacheLifeTime() {
    if (v.startTime != null) {
      return v.startTime.plusHours(23).getMillis() - Clock.currentTimeMillis();
    } else {
      return TimeUnit.HOURS.toMillis(12);
    }
  }
}
