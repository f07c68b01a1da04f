/*
 * Supplies the JVM's current default uncaught-exception handler each time it is invoked, so a
 * handler installed later with Thread.setDefaultUncaughtExceptionHandler is still reached by the
 * chain.
 */
package com.zalsavel.android.commons.thread;

import java.lang.Thread.UncaughtExceptionHandler;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class DefaultHandlerProvider extends Lambda implements Function0 {
    public static final DefaultHandlerProvider INSTANCE = new DefaultHandlerProvider();

    public final UncaughtExceptionHandler getDefaultHandler() {
        return Thread.getDefaultUncaughtExceptionHandler();
    }

    DefaultHandlerProvider() {
        super(0);
    }

    public Object invoke() {
        return this.getDefaultHandler();
    }
}
