/*
 * Holds a fixed key string and the ValueCached subclass stored under it. Both are set at
 * construction and returned unchanged, and getValueType ignores its type parameter T.
 */
package com.ixtavex.ypos.terminal.core.offline;

import com.ixtavex.ypos.terminal.core.models.cache.ValueCached;

/**
 * cache key that does not include current user info in cache key
 */
public class SimpleCacheKey implements CacheKey {
    private final String key;
    private final Class<? extends ValueCached> valueType;

    public SimpleCacheKey(String key, Class<? extends ValueCached> valueType) {
        this.key = key;
        this.valueType = valueType;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public <T extends ValueCached> Class<? extends ValueCached> getValueType() {
        return valueType;
    }
}
