package com.zalsavel.android.commons.thread

import android.os.HandlerThread

/**
 * Makes the SDK's threads; their uncaught exceptions go to every chained handler, then to the
 * default one. The companion is the one shared instance.
 */
interface MonitoredThreads {
    fun addExceptionHandler(exceptionHandler: Thread.UncaughtExceptionHandler)

    fun handlerThread(name: String): HandlerThread

    fun thread(name: String, isDaemon: Boolean = false, block: () -> Unit): Thread

    companion object : MonitoredThreads by MonitoredThreadsImpl(MonitoredThreadsKt.chainedHandler)
}
