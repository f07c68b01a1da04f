/*
 * Caches a store per store id: the key is the base key with the store id appended, so each store
 * gets its own entry, all sharing the 24-hour validity.
 */
package com.ixtavex.ypos.terminal.core.models.cache;

import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.core.offline.CacheKey;
import com.ixtavex.ypos.terminal.core.offline.SimpleCacheKey;
import com.ixtavex.ypos.terminal.core.offline.UserScopedCacheKey;

import java.util.concurrent.TimeUnit;

public class StoreCached
extends ValueCached<Store> {

  public static final UserScopedCacheKey SETTINGS =
    new UserScopedCacheKey("OFFLINE_STORE", StoreCached.class, TimeUnit.HOURS.toMillis(24), false);
  private final String storeId;

  public StoreCached(Store value, String storeId) {
    super(value);
    this.storeId = storeId;
  }

  @Override
  protected UserScopedCacheKey getBaseSettings() {
    return StoreCached.SETTINGS;
  }

  /**
   * Overridden so that instances write under the per-store key rather than the shared base key.
   */
  @Override
  public String getKey() {
    return getKey(storeId);
  }

  private static String getKey(String storeId) {
    return StoreCached.SETTINGS.getKey() + storeId;
  }

  /**
   * Builds the same per-store key without an instance, typed with the value type from SETTINGS, so
   * a reader can find the entry that a StoreCached with that id writes.
   */
  public static CacheKey getCustomKey(String storeId) {
    return new SimpleCacheKey(getKey(storeId), StoreCached.SETTINGS.getValueType());
  }
}
