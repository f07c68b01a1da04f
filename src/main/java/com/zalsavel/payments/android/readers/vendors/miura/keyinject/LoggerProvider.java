/*
 * A zero-argument Kotlin function object whose invoke returns the log named MiuraKeyInjector. Its
 * INSTANCE is the initializer for the lazy logger in MiuraKeyInjectorKt.
 */
package com.zalsavel.payments.android.readers.vendors.miura.keyinject;

import com.zalsavel.android.commons.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class LoggerProvider extends Lambda implements Function0 {
    public static final LoggerProvider INSTANCE = new LoggerProvider();

    public final Log createLogger() {
        return Log.Companion.get("MiuraKeyInjector");
    }

    LoggerProvider() {
        // Arity 0 matches Function0.
        super(0);
    }

    @Override
    public Object invoke() {
        return createLogger();
    }
}
