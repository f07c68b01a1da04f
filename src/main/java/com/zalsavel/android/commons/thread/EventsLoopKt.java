/*
 * Builds the shared loops. The main-thread loop is created eagerly when this class initializes, on
 * the main looper and with no new thread. The background loop goes through a lazy, so its
 * HandlerThread starts only on first access, and Kotlin's default synchronized lazy creates it
 * once.
 */
package com.zalsavel.android.commons.thread;

import android.os.Handler;
import android.os.Looper;

import com.zalsavel.android.commons.util.Platform;
import com.zalsavel.android.commons.util.PlatformClock;
import com.zalsavel.android.commons.util.PlatformVersion;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

public final class EventsLoopKt {

    static final EventsLoopImpl mainEventLooper;
    static final Lazy<EventsLoop> backgroundEventLooper;

    static {

        PlatformVersion version = Platform.Companion.getVersion();
        PlatformClock clock = Platform.Companion.getClock();
        Handler handler =  new Handler(Looper.getMainLooper());
        mainEventLooper = new EventsLoopImpl(version, clock, handler);
        backgroundEventLooper = LazyKt.lazy((Function0)BackgroundLoopFactory.INSTANCE);
    }
}
