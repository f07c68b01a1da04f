/*
 * Caches the most recent cash drawer item under a user-scoped key valid for 16 hours; the base
 * class reads both the key and the lifetime from SETTINGS through getBaseSettings.
 */
package com.ixtavex.ypos.terminal.core.models.cache;

import com.ixtavex.ypos.terminal.core.models.CashDrawerItem;
import com.ixtavex.ypos.terminal.core.offline.UserScopedCacheKey;

import java.util.concurrent.TimeUnit;

public class LastCashierActivityCached
extends ValueCached<CashDrawerItem> {

  public static final UserScopedCacheKey SETTINGS =
    new UserScopedCacheKey("OFFLINE_LAST_CASHIER_ACTIVITY", LastCashierActivityCached.class, TimeUnit.HOURS.toMillis(16), false);

  public LastCashierActivityCached(CashDrawerItem item) {
    super(item);
  }

  @Override
  protected UserScopedCacheKey getBaseSettings() {
    return LastCashierActivityCached.SETTINGS;
  }
}
