/*
 * Implements EventsLoop on an Android Handler. Actions are wrapped in PostedRunnable and sent as
 * Messages to the handler's looper, and scheduled messages carry their tag in obj so cancel can
 * remove them by tag.
 */
package com.zalsavel.android.commons.thread;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.zalsavel.android.commons.util.AndroidVersion;
import com.zalsavel.android.commons.util.PlatformClock;
import com.zalsavel.android.commons.util.PlatformVersion;
import com.zalsavel.android.commons.util.Version;

import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class EventsLoopImpl implements EventsLoop {
    private final Handler handler;
    private final PlatformClock clock;
    private final PlatformVersion version;

    @SuppressLint({"NewApi"})
    public void post(Function0<Unit> action) {

        Message message = Message.obtain(this.handler, (java.lang.Runnable)(action != null?new PostedRunnable(action):action));
        // From API 22, messages are marked asynchronous so sync barriers in the looper's queue do
        // not hold them back.
        if(this.version.isAtLeast((Version)AndroidVersion.LollipopMr1)) {
            message.setAsynchronous(true);
        }

        message.sendToTarget();
    }

    /**
     * A null tag removes every pending callback and message of this handler, including posted
     * ones, whose obj is null.
     */
    public void cancel(String tag) {
        this.handler.removeCallbacksAndMessages(tag);
    }

    @SuppressLint({"NewApi"})
    public void schedule(String tag, long delay, TimeUnit unit, Function0<Unit> action) {

        // sendMessageAtTime expects an uptime-based time. toMillis truncates, so 1500 microseconds
        // becomes 1 ms, and at uptime 10000 a 2-second delay gives 12000.
        long time = clock.getUptimeMillis() + unit.toMillis(delay);
        Message message = Message.obtain(handler, (java.lang.Runnable)(action != null?new PostedRunnable(action):action));
        if(this.version.isAtLeast((Version)AndroidVersion.LollipopMr1)) {
            message.setAsynchronous(true);
        }

        message.obj = tag;
        handler.sendMessageAtTime(message, time);
    }

    public EventsLoopImpl(PlatformVersion version, PlatformClock clock, Handler handler) {
        this.version = version;
        this.clock = clock;
        this.handler = handler;
    }
}
