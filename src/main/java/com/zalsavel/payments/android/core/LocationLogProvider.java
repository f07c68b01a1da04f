/*
 * Supplies the log named "Location"; its INSTANCE is the lazy initializer used by LocationInfoKt.
 */
package com.zalsavel.payments.android.core;

import com.zalsavel.android.commons.util.Log;

import kotlin.jvm.functions.Function0;

final class LocationLogProvider implements Function0<Log> {
    public static final LocationLogProvider INSTANCE = new LocationLogProvider();

    LocationLogProvider() {}

    @Override
    public Log invoke() {
        return Log.Companion.get("Location");
    }
}
