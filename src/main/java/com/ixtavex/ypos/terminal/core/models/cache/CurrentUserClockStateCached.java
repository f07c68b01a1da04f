/*
 * Wraps the current user's clock state as a user-scoped cached value. Its key is built from
 * "OFFLINE_CURRENT_USER_CLOCK_STATE", this class, twelve hours in milliseconds and a true flag.
 */
package com.ixtavex.ypos.terminal.core.models.cache;

import com.ixtavex.ypos.terminal.core.models.UserClockState;
import com.ixtavex.ypos.terminal.core.offline.UserScopedCacheKey;

import java.util.concurrent.TimeUnit;

public class CurrentUserClockStateCached extends ValueCached<UserClockState>{

    //region Constants
    public static final UserScopedCacheKey SETTINGS = new UserScopedCacheKey("OFFLINE_CURRENT_USER_CLOCK_STATE",
                                                                             CurrentUserClockStateCached.class,
                                                                             TimeUnit.HOURS.toMillis(12),
                                                                             true);
    //endregion

    //region Lifecycle
    public CurrentUserClockStateCached(UserClockState value) {
        super(value);
    }
    //endregion

    //region User-scoped cache implementation
    @Override
    protected UserScopedCacheKey getBaseSettings() {
        // Every instance returns the same static settings object.
        return SETTINGS;
    }
    //endregion

}
