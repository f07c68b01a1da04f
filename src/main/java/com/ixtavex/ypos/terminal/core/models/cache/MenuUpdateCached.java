/*
 * Caches the time of the last menu update as a Joda DateTime under a user-scoped key valid for 24
 * hours, keeping the base class lifetime unchanged.
 */
package com.ixtavex.ypos.terminal.core.models.cache;

import com.ixtavex.ypos.terminal.core.offline.UserScopedCacheKey;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class MenuUpdateCached
extends ValueCached<DateTime> {

  public static final UserScopedCacheKey SETTINGS =
    new UserScopedCacheKey("OFFLINE_MENU_UPDATED", MenuUpdateCached.class, TimeUnit.HOURS.toMillis(24), false);

  public MenuUpdateCached(DateTime timestamp) {
    super(timestamp);
  }

  @Override
  protected UserScopedCacheKey getBaseSettings() {
    return MenuUpdateCached.SETTINGS;
  }
}
