/*
 * Each member forwards to ThreadUtils. Despite their names, both supplementary members and
 * getBackgroundScheduler use the shared background thread. runOnUiThread runs inline on the main
 * thread, unlike ThreadUtils.runOnUiThread, which always posts.
 */
package com.ixtavex.ypos.terminal.common.util

import android.os.Handler
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import rx.Scheduler

/**
 * ThreadUtils under the name that the device code uses.
 */
object PosHelper {

    /**
     * Each call starts a new thread, and only its Handler is returned.
     */
    @JvmStatic
    fun getNewThreadHandler(name: String): Handler = Handler(ThreadUtils.newHandlerThread(name).looper)

    @JvmStatic
    fun getUiSupplementaryHandler(): ThreadUtils.SafeHandler = ThreadUtils.getBackgroundHandler()

    @JvmStatic
    fun getUiSupplementaryScheduler(): Scheduler? = ThreadUtils.getUiSupplementaryScheduler()

    @JvmStatic
    fun getBackgroundScheduler(): Scheduler = ThreadUtils.getUiSupplementaryScheduler()

    @JvmStatic
    fun getDelayedHandler(): ThreadUtils.SafeHandler = ThreadUtils.getHandler()

    @JvmStatic
    fun delayedHandler(): ThreadUtils.SafeHandler = ThreadUtils.getHandler()

    @JvmStatic
    fun runOnUiThread(runnable: Runnable) = ThreadUtils.runOnMainThread(runnable)

    @JvmStatic
    fun runLater(runnable: Runnable) = ThreadUtils.post(runnable)

    @JvmStatic
    fun createHttpClient(interceptor: Interceptor): OkHttpClient = ThreadUtils.createHttpClient(interceptor)
}
