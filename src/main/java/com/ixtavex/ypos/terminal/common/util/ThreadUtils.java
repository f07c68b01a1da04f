package com.ixtavex.ypos.terminal.common.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * The app's threads: the main thread's handler, one background thread, the Rx schedulers on
 * them, and the HTTP clients of the back-end. A delayed post may carry a token; a later post with
 * the same token replaces it.
 */
public final class ThreadUtils {

    /** A DelayedHandler whose delayed posts carry a token that cancels the earlier post of the same token. */
    public static class SafeHandler extends com.ixtavex.ypos.terminal.common.misc.DelayedHandler {
        SafeHandler(Looper looper) {
            super(looper);
        }

        public void postDelayedSafely(Runnable runnable, long delayMillis, Object token) {
            if (token != null) {
                removeCallbacksAndMessages(token);
            }
            postAtTime(runnable, token, SystemClock.uptimeMillis() + delayMillis);
        }
    }

    public static final Action1<Object> EMPTY_ACTION = ignored -> { };

    private static SafeHandler mainHandler;
    private static HandlerThread backgroundThread;
    private static SafeHandler backgroundHandler;
    private static volatile boolean debugMode;

    private ThreadUtils() {
    }

    public static synchronized SafeHandler getHandler() {
        if (mainHandler == null) {
            mainHandler = new SafeHandler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public static SafeHandler getDelayedHandler() {
        return getHandler();
    }

    public static SafeHandler delayedHandler() {
        return getHandler();
    }

    /** A new main-thread handler whose delayed posts carry a token (see DelayedHandler). */
    public static com.ixtavex.ypos.terminal.common.misc.DelayedHandler mainDelayedHandler() {
        return new com.ixtavex.ypos.terminal.common.misc.DelayedHandler(Looper.getMainLooper());
    }

    public static synchronized HandlerThread getBackgroundThread() {
        if (backgroundThread == null) {
            backgroundThread = newHandlerThread("background");
        }
        return backgroundThread;
    }

    public static synchronized SafeHandler getBackgroundHandler() {
        if (backgroundHandler == null) {
            backgroundHandler = new SafeHandler(getBackgroundThread().getLooper());
        }
        return backgroundHandler;
    }

    public static Handler backgroundHandler() {
        return getBackgroundHandler();
    }

    public static HandlerThread newHandlerThread(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return thread;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Runs at once on the main thread, else posts there. */
    public static void runOnMainThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            getHandler().post(runnable);
        }
    }

    /** Posts to the main thread, so a caller inside a bind or a notification runs it afterwards. */
    public static void runOnUiThread(Runnable runnable) {
        getHandler().post(runnable);
    }

    public static void runOnUIThread(Runnable runnable) {
        runOnMainThread(runnable);
    }

    /** Always posts to the main thread, so the action runs after the current one. */
    public static void post(Runnable runnable) {
        getHandler().post(runnable);
    }

    public static void postToMain(Runnable runnable) {
        post(runnable);
    }

    public static void postToMainThread(Runnable runnable) {
        post(runnable);
    }

    public static void postOnUiThread(Runnable runnable) {
        post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        getHandler().postDelayed(runnable, delayMillis);
    }

    public static void postDelayed(Runnable runnable, long delayMillis, Object token) {
        getHandler().postDelayedSafely(runnable, delayMillis, token);
    }

    public static void runDelayed(Runnable runnable, long delayMillis) {
        postDelayed(runnable, delayMillis);
    }

    public static void runDelayed(Runnable runnable, long delayMillis, Object token) {
        postDelayed(runnable, delayMillis, token);
    }

    public static void runOnUiThreadDelayed(Runnable runnable, long delayMillis) {
        postDelayed(runnable, delayMillis);
    }

    public static void afterDelay(Runnable runnable, long delayMillis) {
        postDelayed(runnable, delayMillis);
    }

    public static void runOnWorker(Runnable runnable) {
        getBackgroundHandler().post(runnable);
    }

    public static void runAsync(Runnable runnable) {
        runOnWorker(runnable);
    }

    /** The main thread's scheduler. */
    public static Scheduler scheduler() {
        return AndroidSchedulers.mainThread();
    }

    /** The devices' scheduler (their socket work): the background thread, not the main one. */
    public static Scheduler getScheduler() {
        return printerScheduler();
    }

    /** The background thread's scheduler, for work that must stay in order off the main thread. */
    public static Scheduler getUiSupplementaryScheduler() {
        return AndroidSchedulers.from(getBackgroundThread().getLooper());
    }

    /** Printing runs in order on the background thread. */
    public static Scheduler printerScheduler() {
        return getUiSupplementaryScheduler();
    }

    public static Scheduler defaultScheduler() {
        return getUiSupplementaryScheduler();
    }

    public static Scheduler ioScheduler() {
        return Schedulers.io();
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /** The back-end's client, with the given interceptor in front. */
    public static OkHttpClient createHttpClient(Interceptor interceptor) {
        return createOkHttpClient(null).newBuilder().addInterceptor(interceptor).build();
    }

    /** A client from the given one (or a new one) with the app's timeouts. */
    public static OkHttpClient createOkHttpClient(OkHttpClient base) {
        OkHttpClient.Builder builder = base != null ? base.newBuilder() : new OkHttpClient.Builder();
        return builder.connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
    }
}
