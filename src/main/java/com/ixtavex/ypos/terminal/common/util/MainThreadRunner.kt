/*
 * Each member forwards unchanged to ThreadUtils, and pairs share one call: run and runOnMainThread
 * run inline on the main thread but post from any other thread, post always queues, and getHandler
 * and delayedHandler return the same main-looper handler.
 */
package com.ixtavex.ypos.terminal.common.util

import android.os.HandlerThread
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import rx.Scheduler

/**
 * ThreadUtils under the name that the network and order code use.
 */
object MainThreadRunner {

    @JvmStatic
    val isMainThread: Boolean
        get() = ThreadUtils.isMainThread()

    @JvmStatic
    fun runOnMainThread(runnable: Runnable) = ThreadUtils.runOnMainThread(runnable)

    @JvmStatic
    fun run(runnable: Runnable) = ThreadUtils.runOnMainThread(runnable)

    @JvmStatic
    fun post(runnable: Runnable) = ThreadUtils.post(runnable)

    @JvmStatic
    fun runDelayed(runnable: Runnable, delayMillis: Long) = ThreadUtils.postDelayed(runnable, delayMillis)

    /**
     * A non-null token first drops pending posts that carry it: with 500 ms, calls at 0 and 200 ms
     * give one run, at 700 ms. runDelayed has no token and drops nothing.
     */
    @JvmStatic
    fun postDelayed(runnable: Runnable, delayMillis: Long, token: Any?) = ThreadUtils.postDelayed(runnable, delayMillis, token)

    /** Runs the action once no other call with the same token came within the delay. */
    @JvmStatic
    fun debounce(runnable: Runnable, delayMillis: Long, token: Any) = ThreadUtils.postDelayed(runnable, delayMillis, token)

    @JvmStatic
    fun getHandler(): ThreadUtils.SafeHandler = ThreadUtils.getHandler()

    @JvmStatic
    fun delayedHandler(): ThreadUtils.SafeHandler = ThreadUtils.getHandler()

    @JvmStatic
    fun createHandlerThread(name: String): HandlerThread = ThreadUtils.newHandlerThread(name)

    @JvmStatic
    fun mainScheduler(): Scheduler? = ThreadUtils.scheduler()

    @JvmStatic
    fun observeOnMain(): Scheduler = ThreadUtils.scheduler()

    /**
     * Each call builds a new client with 30 s connect and 60 s read and write timeouts, and the
     * interceptor as its only application interceptor.
     */
    @JvmStatic
    fun createClient(interceptor: Interceptor): OkHttpClient = ThreadUtils.createHttpClient(interceptor)

    @JvmStatic
    fun buildClient(interceptor: Interceptor): OkHttpClient = ThreadUtils.createHttpClient(interceptor)
}
