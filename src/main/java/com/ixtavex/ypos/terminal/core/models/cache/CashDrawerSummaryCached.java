/*
 * Wraps a cash drawer summary as a user-scoped cached value. Its shared key is built from the name
 * "OFFLINE_SUMMARY", this class, twelve hours in milliseconds and a false flag.
 */
package com.ixtavex.ypos.terminal.core.models.cache;

import com.ixtavex.ypos.terminal.core.models.CashDrawerInfo;
import com.ixtavex.ypos.terminal.core.offline.UserScopedCacheKey;

import java.util.concurrent.TimeUnit;

public class CashDrawerSummaryCached extends ValueCached<CashDrawerInfo> {

    //region Constants
    public final static UserScopedCacheKey SETTINGS = new UserScopedCacheKey("OFFLINE_SUMMARY",
                                                                            CashDrawerSummaryCached.class,
                                                                            TimeUnit.HOURS.toMillis(12),
                                                                            false);
    //endregion

    //region Lifecycle
    public CashDrawerSummaryCached(CashDrawerInfo value) {
        super(value);
    }

    //endregion

    //region User-scoped cache implementation
    @Override
    protected UserScopedCacheKey getBaseSettings() {
        // Every instance returns the same static key, so they all share one set of cache settings.
        return SETTINGS;
    }
    //endregion

}
