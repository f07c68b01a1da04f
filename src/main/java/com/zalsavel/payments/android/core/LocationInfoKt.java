/*
 * Holds location timing constants, a permission-check tag and a lazily built log named "Location".
 */
package com.zalsavel.payments.android.core;

import com.zalsavel.android.commons.util.Log;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class LocationInfoKt {
    private static final long LOCATION_REFRESH_INTERVAL_MIN = 30L;
    private static final long LOCATION_WAIT_TIMEOUT_MILLIS = 3000L;
    private static final long LOCATION_PERMISSION_CHECK_DELAY_MS = 250L;
    private static final String LOCATION_PERMISSION_CHECK_TAG = "LOCATION_PERMISSION_CHECK_TAG";

    /**
     * Built by LocationLogProvider on first access. getLocation ignores its companion argument and
     * returns this shared instance.
     */
    private static final Lazy<Log> location = LazyKt.lazy(LocationLogProvider.INSTANCE);

    public static final Log getLocation(Log.Companion companion) {
        return location.getValue();
    }
}
