/*
 * Process-wide chained handler whose fallback is the JVM default handler, read at each crash.
 */
package com.zalsavel.android.commons.thread;

import kotlin.jvm.functions.Function0;

public final class MonitoredThreadsKt {

    static final ChainedUncaughtExceptionHandler chainedHandler = new ChainedUncaughtExceptionHandler((Function0)DefaultHandlerProvider.INSTANCE);

}
