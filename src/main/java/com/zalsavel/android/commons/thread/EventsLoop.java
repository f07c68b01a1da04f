package com.zalsavel.android.commons.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.zalsavel.android.commons.util.Platform;
import com.zalsavel.android.commons.util.PlatformClock;
import com.zalsavel.android.commons.util.PlatformVersion;

import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Represents an events loop to process arbitrary events, or execute any kind of routines
 */
public interface EventsLoop {

    /**
     * Singletons of default implementations
     */
    Companion Companion = EventsLoop.Companion.INSTANCE;

    /**
     * Posts <param>action<param/> as an events to be processed
     */
    void post(Function0<Unit> action);

    /**
     * Schedules <param>action<param/> as an events to be processed
     * by this events loop in <param>delay</param> <param>unit</param>
     * time units.
     */
    void schedule(String tag, long delay, TimeUnit unit, Function0<Unit> action);

    /**
     * Cancels pending actions associated with <param>tag<param/>, or all pending actions
     * if <param>tag<param/> is null
     * @param tag tag marker associated with the action to be cancelled
     */
    void cancel(String tag);

    /**
     * Holds the shared main and background loops and creates new loops on their own threads.
     */
    public final class Companion {
        private static final EventsLoop main;

        public static final Companion INSTANCE = new Companion();

        private Companion() {}

        /**
         * The background loop and its thread are created on first access.
         */
        public final EventsLoop getBackground() {
            return (EventsLoop)EventsLoopKt.backgroundEventLooper.getValue();
        }

        public final EventsLoop getMain() {
            return main;
        }

        /**
         * Each call starts a separate handler thread and returns a loop bound to it.
         */
        public final EventsLoop create(String name) {

            PlatformVersion version = Platform.Companion.getVersion();
            PlatformClock clock = Platform.Companion.getClock();
            HandlerThread thread = MonitoredThreads.Companion.handlerThread(name);
            // The thread must be started first. getLooper returns null for a thread that is not
            // alive, and otherwise waits until its looper exists.
            thread.start();
            Looper looper = thread.getLooper();
            Handler handler = new Handler(looper);
            return (EventsLoop)(new EventsLoopImpl(version, clock, handler));
        }

        static {
            // Reading this field initialises EventsLoopKt, which builds the main loop.
            main = EventsLoopKt.mainEventLooper;
        }
    }
}
