/*
 * Zero-argument function that builds a new PlatformClockImpl on each invoke; PlatformImpl wraps
 * its singleton in a lazy delegate, so the clock is created once per PlatformImpl.
 */
package com.zalsavel.android.commons.util;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ClockProvider extends Lambda implements Function0 {
    public static final ClockProvider INSTANCE;

    @Override
    public Object invoke() {
        return this.create();
    }

    public final PlatformClockImpl create() {
        return new PlatformClockImpl();
    }

    ClockProvider() {
        super(0);
    }

    static {
        ClockProvider instance = new ClockProvider();
        INSTANCE = instance;
    }
}
