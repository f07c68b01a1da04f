/*
 * Contract for a cache entry: its key string and the stored value class.
 */
package com.ixtavex.ypos.terminal.core.offline;

import com.ixtavex.ypos.terminal.core.models.cache.ValueCached;

public interface CacheKey {
    String getKey();
    <T extends ValueCached> Class<? extends ValueCached> getValueType();
}
