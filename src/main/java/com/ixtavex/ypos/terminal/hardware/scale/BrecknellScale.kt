/*
 * Drives a USB scale, identified by a fixed vendor and product id, through a ScaleDriver that is
 * created on start and released on stop. Readings and errors from the driver come back through the
 * Listener callbacks and are posted as SCALE_WEIGHT and SCALE_ERROR notifications rather than
 * returned. Driver work runs on a supplementary scheduler, and results are observed on the main
 * thread. The companion object creates one instance and registers it with HardwareRegister when
 * the companion is initialized.
 */
package com.ixtavex.ypos.terminal.hardware.scale

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.application.Application
import com.ixtavex.ypos.terminal.common.misc.DelayedHandler
import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper
import com.ixtavex.ypos.terminal.common.ui.castToAny
import com.ixtavex.ypos.terminal.common.ui.doOnEndOnce
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.util.Formatter
import com.ixtavex.ypos.terminal.common.util.NotificationCenter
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
import rx.Single
import rx.android.schedulers.AndroidSchedulers
import java.math.BigDecimal
import java.util.concurrent.TimeUnit

class BrecknellScale : ScaleDriver.Listener, HardwareDevice, ScalesDevice {

	private val application = Application.getInstance()
	private val usbId = UsbDeviceId(VENDOR_ID, PRODUCT_ID)

	/**
	 * Holds the active ScaleDriver between start and stop; it is null otherwise.
	 */
	var listener: ScaleDriver? = null
	private val scheduler = PosHelper.getUiSupplementaryScheduler()

	override fun test(retryHandler: ThrowableMapper, hardwareType: HardwareRegister.DeviceType): Single<Any> {
		// Runs the scale briefly and fails if no weight was reported meanwhile
		var weightCount = 0
		// The observers are registered before start so that readings arriving during the
		// two-second window are counted and toasted.
		val observers = ObserversManager()
		observers.register({_, os -> Toaster.show(null, Formatter.formatAmount(os[0] as BigDecimal))
			weightCount++}, NotificationCenter.SCALE_WEIGHT)
		observers.register({_, os -> Toaster.show(null, DeviceUtils.getString(R.string.error) + '\n' + os[0] as? String?)},
			NotificationCenter.SCALE_ERROR)

		// The sequence is start, a two-second wait on the scheduler, then stop; the observers are
		// unregistered once, whether the chain succeeds or fails.
		return start()
			.delay(2, TimeUnit.SECONDS, scheduler)
			.flatMap { this.stop() }
			.doOnEndOnce { observers.unregisterAll() }
			.doOnSuccess {
				// weightCount is only raised by the SCALE_WEIGHT observer, so a run with no
				// readings fails even though stop succeeded.
				if (weightCount == 0) {
					throw PosFailThrowable(PosFailType.UNABLE_TO_GET_WEIGHT_FROM_SCALES)
				}
			}.subscribeOnScheduler()
	}

	override fun start(): Single<Any> {
		return Single.fromCallable {
			// Each start builds a new driver from the factory, passing the USB ids and the
			// handler, and then registers this object as its listener.
			listener = ScaleDriver.factory.create(application, usbId.vendorId, usbId.productId, handler)
			Log.d(TAG, "myLogs: start: run ")
			listener?.register(this)
		}.subscribeOnScheduler().castToAny()
	}

	override fun stop(): Single<Any> {
		return Single.fromCallable {
			// With no active driver this only clears the field, so calling stop before start
			// completes without error.
			listener?.unregister(this)
			listener = null
		}.subscribeOnScheduler().castToAny()
	}

	/**
	 * Completes at once without touching the device.
	 */
	override fun warmUp(): Single<Any> {
		return Single.just("")
	}

	override fun isHidden(endpoint: ServerEndpoints.Endpoint?): Boolean {
		return false
	}

	override fun tryLoad(id: String?, type: HardwareRegister.DeviceType?): HardwareDevice? {
		return null
	}

	override fun openConfiguration(activity: BaseActivity?) {}

	override fun getId(): String {
		return ID
	}

	override fun getDisplayname(): String {
		return DISPLAY_NAME
	}

	override fun isConfigurable(): Boolean {
		return false
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, activity: Activity, data: Intent): Boolean {
		return false
	}

	override fun onUserSelect(): HardwareDevice {
		return this
	}

	override fun onError(e: Exception) {
		// A null message is posted as "unknown", so observers always receive a string.
		Notifications.postNotification(NotificationCenter.SCALE_ERROR, e.message ?: "unknown")
		AppLogger.logError("Brecknell scale error e=$e")
	}

	override fun onWeightReceived(weight: Float, unit: ScaleDriver.WeightUnit) {
		// Only the numeric value is posted, and the unit is not included; the Float is widened to
		// Double before the BigDecimal is built.
		val weightDec = BigDecimal(weight.toDouble())
		Notifications.postNotification(NotificationCenter.SCALE_WEIGHT, weightDec)
	}

	/**
	 * Runs the upstream work on scheduler and delivers its result on the Android main thread.
	 */
	private fun <T> Single<T>.subscribeOnScheduler(): Single<T> {
		return this.subscribeOn(scheduler).observeOn(AndroidSchedulers.mainThread())
	}

	companion object {
		private const val TAG = "BrecknellScales"

		const val ID = "BRECKNELL_SCALES"
		private const val DISPLAY_NAME = "Brecknell"

		const val VENDOR_ID = 0x0403
		const val PRODUCT_ID = 0x6001

		private val instance: BrecknellScale = BrecknellScale()

		init {
			HardwareRegister.registerScales(instance)
		}
	}

	/**
	 * Passed to the driver factory on each start.
	 */
	val handler: DelayedHandler = PosHelper.delayedHandler()
}
