/*
 * Zero-argument function that returns a new SystemTimeImpl on each invoke; PlatformImpl wraps its
 * singleton in a lazy delegate, so only one is created per PlatformImpl.
 */
package com.zalsavel.android.commons.util;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class SystemTimeProvider extends Lambda implements Function0 {
    /**
     * Stateless, so one shared instance serves every caller.
     */
    public static final SystemTimeProvider INSTANCE;

    @Override
    public Object invoke() {
        return this.create();
    }

    public final SystemTimeImpl create() {
        return new SystemTimeImpl();
    }

    SystemTimeProvider() {
        super(0);
    }

    static {
        SystemTimeProvider instance = new SystemTimeProvider();
        INSTANCE = instance;
    }
}
