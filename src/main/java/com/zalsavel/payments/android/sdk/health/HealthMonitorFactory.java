/*
 * Supplies the Log tagged HealthMonitor as a no-argument function, so that HealthMonitorKt can
 * create that logger lazily on first use instead of when the class loads.
 */
package com.zalsavel.payments.android.sdk.health;

import com.zalsavel.android.commons.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

final class HealthMonitorFactory extends Lambda implements Function0 {
    public static final HealthMonitorFactory INSTANCE = new HealthMonitorFactory();

    @NotNull
    public final Log createHealthMonitor() {
        return Log.Companion.get("HealthMonitor");
    }

    HealthMonitorFactory() {
        // The arity of 0 matches Function0, whose invoke takes no arguments.
        super(0);
    }

    @Override
    public Object invoke() {
        return this.createHealthMonitor();
    }
}
