package com.ixtavex.ypos.terminal.core.offline;

import com.ixtavex.ypos.terminal.common.util.CollectionUtils;
import com.ixtavex.ypos.terminal.core.models.cache.ValueCached;

/**
 * Cache key that can be scoped to the current user or not.
 * User scoped keys consist of the key prefix followed by the current employee id.
 * Non-user scoped keys consist of the key prefix alone.
 */
public class UserScopedCacheKey implements CacheKey {
    protected final String prefix;
    final Class<? extends ValueCached> valueType;
    public final long validityMillis;
    private boolean scopedToSession;

    public UserScopedCacheKey(String prefix, Class<? extends ValueCached> valueType, long validityMillis, boolean scopedToSession) {
        this.prefix = prefix;
        this.valueType = valueType;
        this.validityMillis = validityMillis;
        this.scopedToSession = scopedToSession;
    }

    @Override
    public String getKey() {
        // The key is recomputed on each call, so it follows the current employee: "orders_" with
        // id "42" gives "orders_42", with no separator added.
        if (scopedToSession) {
            String employeeId = OfflineDataManager.getInstance().getEmployeeId();
            // Without a logged-in employee there is no key, and callers get null.
            if (CollectionUtils.isEmptyText(employeeId)) return null;

            return prefix + employeeId;
        }
        return prefix;
    }

    @Override
    public <T extends ValueCached> Class<? extends ValueCached> getValueType() {
        return valueType;
    }
}
