/*
 * Creates named threads that all report uncaught exceptions to one shared chained handler, to
 * which further handlers can be added. The threads are returned unstarted, so callers must start
 * them.
 */
package com.zalsavel.android.commons.thread;

import android.os.HandlerThread;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

final class MonitoredThreadsImpl implements MonitoredThreads {

    private final ChainedUncaughtExceptionHandler handler;
    /**
     * Shared by both factory methods and atomic, so concurrent calls get distinct numbers. Each
     * name is the fixed prefix, then the counter, a dash and the given name, so the first thread
     * gets 1 and the next 2.
     */
    private final AtomicInteger threadCounter;

    /**
     * Chains handler to be notified of uncaught exceptions on threads created here
     */
    public void addExceptionHandler(UncaughtExceptionHandler exceptionHandler) {
        handler.chain(exceptionHandler);
    }

    public HandlerThread handlerThread(String name) {
        HandlerThread thread = new HandlerThread("Acme-SDK-" + threadCounter.incrementAndGet() + '-' + name);
        thread.setUncaughtExceptionHandler((UncaughtExceptionHandler)handler);
        return thread;
    }

    public Thread thread(String name, boolean isDaemon, Function0<Unit> block) {
        // The daemon flag must be set here, before start, since Thread refuses to change it on a
        // running thread.
        Thread thread = new Thread((Runnable)(block != null?new ThreadRunnable(block):block), "Acme-SDK-" + threadCounter.incrementAndGet() + '-' + name);
        thread.setDaemon(isDaemon);
        thread.setUncaughtExceptionHandler((UncaughtExceptionHandler)handler);
        return thread;
    }

    public MonitoredThreadsImpl(ChainedUncaughtExceptionHandler handler) {
        this.handler = handler;
        this.threadCounter = new AtomicInteger(0);
    }
}
