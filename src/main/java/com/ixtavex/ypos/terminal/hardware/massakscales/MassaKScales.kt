/*
 * Connects a MassaScale device to the app's hardware registry as a scales device. A single
 * instance, created in the companion object, registers itself with HardwareRegister. start and
 * stop open and release the MassaScale connection inside Singles that run on the supplementary
 * scheduler and are observed on the main thread. Weights and errors arriving through the
 * ScaleListener callbacks are broadcast as SCALE_WEIGHT and SCALE_ERROR notifications, which test
 * listens for to check that at least one weight arrives during a two-second run.
 */
package com.ixtavex.ypos.terminal.hardware.massakscales

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.application.Application
import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper
import com.ixtavex.ypos.terminal.common.ui.castToAny
import com.ixtavex.ypos.terminal.common.ui.doOnEndOnce
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.util.Formatter
import com.ixtavex.ypos.terminal.common.util.NotificationCenter
import com.ixtavex.ypos.terminal.common.util.NotificationCenter.NotificationObserver
import com.ixtavex.ypos.terminal.common.util.Notifications
import com.ixtavex.ypos.terminal.common.util.ObserversManager
import com.ixtavex.ypos.terminal.common.util.PosHelper
import com.ixtavex.ypos.terminal.common.util.Toaster
import com.ixtavex.ypos.terminal.core.ServerEndpoints
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.errors.PosFailType
import com.ixtavex.ypos.terminal.hardware.HardwareDevice
import com.ixtavex.ypos.terminal.hardware.HardwareRegister
import com.ixtavex.ypos.terminal.hardware.ScalesDevice
import com.ixtavex.ypos.terminal.ui.base.BaseActivity
import rx.Scheduler
import rx.Single
import rx.android.schedulers.AndroidSchedulers
import java.math.BigDecimal
import java.util.concurrent.TimeUnit

class MassaKScales : HardwareDevice, MassaScale.ScaleListener, ScalesDevice {
    val scheduler: Scheduler = PosHelper.getUiSupplementaryScheduler()!!
    val handler = PosHelper.getDelayedHandler()

    /**
     * Set by start and cleared by stop; while it is null, the safe calls make stop skip the scale.
     */
    var massaK: MassaScale? = null

    companion object {
        /**
         * The companion's init registers this one instance with HardwareRegister when the class is
         * first initialised.
         */
        private val instance = MassaKScales()
        private val TAG = "MassaKScales"

        init {
            HardwareRegister.registerScales(instance)
        }
    }
    
    override fun onUserSelect(): HardwareDevice {
        return this
    }

    override fun tryLoad(hardwareId: String?, deviceType: HardwareRegister.DeviceType?): HardwareDevice? {
        // Always returns null, so this device is never produced through tryLoad.
        return null
    }

    override fun getId(): String = "MASSAK_SCALES"

    override fun getDisplayname(): String = "Massa-K"

    override fun isConfigurable(): Boolean = false

    val debugInfo: String
        get() = "MassaKScales nothing to say"

    override fun onActivityResult(requestCode: Int, resultCode: Int, activity: Activity, data: Intent): Boolean {
        return false
    }

    override fun openConfiguration(activity: BaseActivity?) {
        // do nothing
    }

    override fun start(): Single<Any> {
        return Single.fromCallable {
            // Runs only once the Single is subscribed; this object is passed as the listener, so
            // onWeightReceived and onScaleError get the readings.
            massaK = MassaScale.getInstance(Application.getInstance().applicationContext, handler)
            Log.d(TAG, "myLogs: start: run ")
            massaK?.start(this)
            Unit
        }
            .composeSchedulers()
            .castToAny()
    }

    override fun stop(): Single<Any> {

        return Single.fromCallable {
            massaK?.stop()
            // Cleared so that the next start fetches an instance again through
            // MassaScale.getInstance.
            massaK = null
            Log.d(TAG, "myLogs: stop: run ")
        }
            .composeSchedulers()
            .castToAny()
    }

    override fun test(retryHandler: ThrowableMapper, hardwareType: HardwareRegister.DeviceType): Single<Any> {
        // Counts SCALE_WEIGHT notifications during the test; the success check below reads the
        // count after stop has completed.
        var received = 0
        val observers = ObserversManager()
        observers.register(
            NotificationObserver { id, os ->
                val weight = os[0] as BigDecimal
                Toaster.show(null, Formatter.formatAmount(weight))
                ++received
            }, NotificationCenter.SCALE_WEIGHT
        )
        observers.register(ErrorNotificationListener, NotificationCenter.SCALE_ERROR)

        // Starts the scale, waits two seconds on scheduler for readings, stops it and unregisters
        // both observers, then fails with UNABLE_TO_GET_WEIGHT_FROM_SCALES if no weight arrived.
        return start()
            .delay(2, TimeUnit.SECONDS, scheduler)
            .flatMap { stop() }
            .doOnEndOnce { observers.unregisterAll() }
            .doOnSuccess {
                if (received == 0) throw PosFailThrowable(PosFailType.UNABLE_TO_GET_WEIGHT_FROM_SCALES)
            }
            .composeSchedulers()
    }

    override fun warmUp(): Single<Any> {
        return Single.just<Any>("")
    }

    override fun isHidden(endpoint: ServerEndpoints.Endpoint?): Boolean {
        return false
    }

    override fun onScaleError(e: java.lang.Exception) {
        // Falls back to "unknown" when the exception has no message, so this path always posts a
        // String payload.
        Notifications.postNotification(NotificationCenter.SCALE_ERROR, e.message?: "unknown")
        AppLogger.logError("Massa-K scale error e=$e")
    }

    override fun onWeightReceived(weight: Int) {
        // Divides the integer reading by 1000, e.g. 1250 becomes 1.25.
        val fixedBigDecimalWeight = BigDecimal(weight.toDouble() / 1000);
        Notifications.postNotification(NotificationCenter.SCALE_WEIGHT, fixedBigDecimalWeight);
    }

    private fun <T> Single<T>.composeSchedulers(): Single<T> {
        return subscribeOn(scheduler).observeOn(AndroidSchedulers.mainThread())
    }

    private object ErrorNotificationListener : NotificationObserver {
        override fun didReceivedNotification(id: Int, os: Array<out Any>) {
            // Because as? binds tighter than +, a payload that is not a String appears as the text
            // "null".
            Toaster.show(null, DeviceUtils.getString(R.string.error) + '\n' + os[0] as? String)
        }
    }
}
