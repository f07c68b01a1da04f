/*
 * Simulates a scale in beta builds by posting a random kilogram weight to the SCALE_WEIGHT
 * notification about every 700 ms while running. start and stop flip a volatile running flag on
 * the supplementary scheduler and deliver their result on the Android main thread. The loop runs
 * on the shared handler: each pass clears any pass queued under lock, posts one weight and queues
 * the next pass. It therefore ends at the first pass after stop. The shared instance registers
 * itself with HardwareRegister as scales when the class is initialized, only in beta builds.
 */
package com.ixtavex.ypos.terminal.hardware

import android.app.Activity
import android.content.Intent
import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper
import com.ixtavex.ypos.terminal.common.ui.castToAny
import com.ixtavex.ypos.terminal.common.util.NotificationCenter
import com.ixtavex.ypos.terminal.common.util.Notifications
import com.ixtavex.ypos.terminal.common.util.ThreadUtils
import com.ixtavex.ypos.terminal.core.ServerEndpoints
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags
import com.ixtavex.ypos.terminal.core.models.menu.wcf.UOM
import com.ixtavex.ypos.terminal.ui.base.BaseActivity
import rx.Single
import rx.android.schedulers.AndroidSchedulers
import java.math.BigDecimal

class VirtualScales : ScalesDevice {

    private val scheduler = ThreadUtils.getUiSupplementaryScheduler()
    private val handler = ThreadUtils.getHandler()
    /**
     * Token for queued loop passes; clearing it at the top of each pass keeps at most one pass
     * queued, even if start is called twice.
     */
    private val lock = Any()

    /**
     * Written on the scheduler's thread and read by passes that run through the handler, hence
     * volatile.
     */
    @Volatile
    private var running: Boolean = false

    override fun onUserSelect(): HardwareDevice {
        return this
    }

    override fun warmUp(): Single<Any> {
        return Single.just("")
    }

    override fun start(): Single<Any> {
        val single = Single.fromCallable<Any> {
            running = true
            doScalesLoop()
        }
        return withScheduling(single).castToAny()
    }

    override fun stop(): Single<Any> {
        // Only clears the flag; a pass already queued still runs once, sees false and stops
        // without re-posting.
        val single = Single.fromCallable<Any> { running = false }
        return withScheduling(single).castToAny()
    }

    // Posts a random weight and reschedules itself while running.
    private fun doScalesLoop() {
        handler.removeCallbacksAndMessages(lock)
        if (!running) return
        // Uniform in [0, 5); the double's decimal string, for example 3.4172..., becomes an exact
        // BigDecimal.
        val weight = BigDecimal((Math.random() * 5).toString())
        Notifications.postNotification(NotificationCenter.SCALE_WEIGHT, weight, UOM.Kg)
        // The same lock token is passed here, so the removal at the top of the next pass can
        // cancel this post.
        handler.postDelayedSafely(Runnable { doScalesLoop() }, 700, lock)
    }

    override fun test(throwableMapper: ThrowableMapper, deviceType: HardwareRegister.DeviceType): Single<Any> {
        return Single.just("")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, activity: Activity, data: Intent): Boolean {
        return false
    }

    override fun isConfigurable(): Boolean = false

    override fun openConfiguration(activity: BaseActivity) {}

    /**
     * The work runs on the supplementary scheduler, and subscribers are called back on the main
     * thread.
     */
    private fun <T> withScheduling(single: Single<T>): Single<T> {
        return single
                .subscribeOn(scheduler)
                .observeOn(AndroidSchedulers.mainThread())
    }

    override fun getId(): String {
        return "VIRTUAL_SCALES"
    }

    override fun getDisplayname(): String {
        return "Virtual Scales"
    }

    override fun tryLoad(deviceClass: String, deviceType: HardwareRegister.DeviceType): HardwareDevice? {
        return null
    }

    override fun isHidden(endpoint: ServerEndpoints.Endpoint): Boolean = false

    companion object {

        private val INSTANCE = VirtualScales()

        init {
            if (BuildFlags.isBetaEnabled()) {
                HardwareRegister.registerScales(INSTANCE)
            }
        }
    }
}
