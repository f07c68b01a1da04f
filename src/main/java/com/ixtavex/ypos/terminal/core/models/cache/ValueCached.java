/*
 * Base for cached values: holds the value and its expiry timestamp, and takes the key and lifetime
 * from the subclass's UserScopedCacheKey, which subclasses may override.
 */
package com.ixtavex.ypos.terminal.core.models.cache;

import com.ixtavex.ypos.terminal.common.util.Clock;
import com.ixtavex.ypos.terminal.core.offline.UserScopedCacheKey;

public abstract class ValueCached<T> {

  /**
   * Expiry time in milliseconds; at its default of 0, isExpired is true for any positive clock
   * time.
   */
  public long eTs;
  public T v;

  public ValueCached(T v) {
    this.v = v;
  }

  public boolean isExpired() {
    return eTs < Clock.currentTimeMillis();
  }

  protected abstract UserScopedCacheKey getBaseSettings();

  public String getKey() {
    return getBaseSettings().getKey();
  }

  public long getCacheLifeTime() {
    return getBaseSettings().validityMillis;
  }
}
