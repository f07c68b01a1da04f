/*
 * Wraps the current employee as a user-scoped cached value. Its shared key is built from
 * "OFFLINE_CURRENT_EMPLOYEE", this class, twenty-four hours in milliseconds and a true flag.
 */
package com.ixtavex.ypos.terminal.core.models.cache;

import com.ixtavex.ypos.terminal.core.models.Employee;
import com.ixtavex.ypos.terminal.core.offline.UserScopedCacheKey;

import java.util.concurrent.TimeUnit;

public class CurrentEmployeeCached extends ValueCached<Employee> {

    //region Constants
    public static final UserScopedCacheKey SETTINGS = new UserScopedCacheKey("OFFLINE_CURRENT_EMPLOYEE",
                                                                             CurrentEmployeeCached.class,
                                                                             TimeUnit.HOURS.toMillis(24),
                                                                             true);
    //endregion

    //region Lifecycle
    public CurrentEmployeeCached(Employee value) {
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
