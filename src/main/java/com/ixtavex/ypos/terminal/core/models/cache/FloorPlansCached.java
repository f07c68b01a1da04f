/*
 * Caches a store's floor plans as a user-scoped value. It shares the "OFFLINE_FLOORPLANS" settings
 * but adds the store id to the key, so each store gets its own entry. getCustomKey builds that
 * same per-store key without an instance, for example to look an entry up.
 */
package com.ixtavex.ypos.terminal.core.models.cache;

import com.ixtavex.ypos.terminal.core.models.FloorPlan;
import com.ixtavex.ypos.terminal.core.offline.CacheKey;
import com.ixtavex.ypos.terminal.core.offline.SimpleCacheKey;
import com.ixtavex.ypos.terminal.core.offline.UserScopedCacheKey;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class FloorPlansCached extends ValueCached<List<FloorPlan>> {

    //region Constants
    public static final UserScopedCacheKey SETTINGS = new UserScopedCacheKey("OFFLINE_FLOORPLANS",
                                                                             FloorPlansCached.class,
                                                                             TimeUnit.HOURS.toMillis(24),
                                                                             false);
    //endregion

    //region Fields
    private final String storeId;
    //endregion

    //region Lifecycle
    public FloorPlansCached(List<FloorPlan> value, String storeId) {
        super(value);
        // Kept only to build the per-store key.
        this.storeId = storeId;
    }

    //endregion

    //region User-scoped cache implementation
    @Override
    protected UserScopedCacheKey getBaseSettings() {
        return SETTINGS;
    }

    @Override
    public String getKey() {
        // Overrides the base key with the store-specific one.
        return getKey(storeId);
    }
    //endregion

    //region Statics
    private static String getKey(String storeId) {
        // The store id is appended to the base key, so a store id of "42" yields SETTINGS.getKey()
        // + "42", and a null id appends the text "null".
        return SETTINGS.getKey() + storeId;
    }

    public static CacheKey getCustomKey(String storeId) {
        // The key has the same per-store name and value type that an instance would use, so it
        // finds the entry that instance stored.
        return new SimpleCacheKey(getKey(storeId), SETTINGS.getValueType());
    }
    //endregion
}
