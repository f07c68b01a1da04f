/*
 * Acts as a pin pad service by launching ActivityPinPad for each payment or refund and turning the
 * activity result into a Single. showAcitivity registers a handler matched by request code in
 * onActivityResultHandlers, starts the activity from the application's current activity, and
 * removes the handler once the Single ends. The Single only completes if the host forwards its
 * activity results to onActivityResult. When beta flags are on, class initialization registers one
 * shared instance as both the primary and the secondary pin pad. Tip, X report and shift-end calls
 * return fixed or placeholder results.
 */
package com.ixtavex.ypos.terminal.hardware

import android.app.Activity
import android.content.Intent
import com.google.gson.reflect.TypeToken
import com.ixtavex.ypos.terminal.common.RequestCodes
import com.ixtavex.ypos.terminal.common.application.Application
import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper
import com.ixtavex.ypos.terminal.common.ui.RxHelper
import com.ixtavex.ypos.terminal.common.ui.doOnEndOnce
import com.ixtavex.ypos.terminal.common.ui.subscribeOnMain
import com.ixtavex.ypos.terminal.common.util.JsonUtils
import com.ixtavex.ypos.terminal.common.util.ThreadUtils
import com.ixtavex.ypos.terminal.common.util.Toaster
import com.ixtavex.ypos.terminal.common.util.Utilities
import com.ixtavex.ypos.terminal.core.ServerEndpoints
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.models.OrderContextForPinPad
import com.ixtavex.ypos.terminal.core.models.PinPadLocalData
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt
import com.ixtavex.ypos.terminal.order.activeorders.DiscountCalculator
import com.ixtavex.ypos.terminal.order.activities.OrderCheckoutActivity
import com.ixtavex.ypos.terminal.ui.base.BaseActivity
import rx.Single
import rx.android.schedulers.AndroidSchedulers
import java.math.BigDecimal
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

class ActivityPinPadClient : PinPadPaymentService {

    companion object {
        /**
         * Runs once, when the class is initialized; the same instance fills both registry slots.
         */
        init {
            if (com.ixtavex.ypos.terminal.core.helpers.BuildFlags.isBetaEnabled()) {
                val client = ActivityPinPadClient()
                HardwareRegister.registerPinPad(client)
                HardwareRegister.registerPinPadSecondary(client)
            }
        }
    }

    class ResultLocalDataToken : TypeToken<PinPadLocalData>()

    override fun onUserSelect(): HardwareDevice {
        return this@ActivityPinPadClient
    }

    override fun getId(): String {
        return "ACTIVITY_PIN_PAD"
    }

    override fun getDisplayname(): String {
        return "Activity PinPad"
    }

    fun getDebugInfo(): String? {
        return ""
    }

    override fun isConfigurable(): Boolean {
        return false
    }

    override fun openConfiguration(context: BaseActivity) {
    }

    override fun processPayment(
        receiptTender: RestaurantOrderReceipt.ReceiptTender, orderContextForPinPad: OrderContextForPinPad):
            Single<PinPadLocalData> {
        return showAcitivity(receiptTender, false, null)
    }

    override fun processRefund(
        pinPadData: PinPadLocalData, orderContextForPinPad: OrderContextForPinPad): Single<PinPadLocalData> {
        return showAcitivity(null, true, pinPadData)
    }

    private fun showAcitivity(
            receiptTender: RestaurantOrderReceipt.ReceiptTender?, refund: Boolean, pinPadLocalData: PinPadLocalData?):
            Single<PinPadLocalData> {

        // Declared outside the create block so the cleanup in doOnEndOnce can reach the lambda
        // that was registered. It stays null until a subscriber triggers create, and each new
        // subscription overwrites it.
        var handler: ((Int, Int, Activity?, Intent?) -> Boolean)? = null

        val pinPadResult = Single.create<PinPadLocalData> {
            // A fresh code for each launch lets the handler recognise its own result among all
            // results passing through onActivityResult.
            val requestCode = RequestCodes.nextCode()
            val curActivity = Application.getInstance().currentActivity

            // Claims only results whose code matches and returns true. Any other code returns
            // false, so onActivityResult tries the next handler; for example, a handler for
            // request 42 ignores a result for 17.
            handler = { reqCode: Int, resultCode: Int, currActivity: Activity?, data: Intent? ->
                if (reqCode == requestCode) {
                    try {
                        if (resultCode == Activity.RESULT_OK && data != null) {

                            val str = data.getStringExtra("EXTRA_PIN_PAD_LOCAL_DATA")
                            val gson = JsonUtils.getGson(false)
                            // An OK result with a blank extra succeeds with null rather than
                            // failing.
                            val localData = if (str.isNullOrBlank()) null else gson.fromJson(str, ResultLocalDataToken().type) as PinPadLocalData?

                            it.onSuccess(localData)
                        } else {
                            // Any non-OK result, or an OK result without an intent, becomes an
                            // error through the catch below. That catch also forwards JSON parse
                            // failures to the subscriber.
                            throw PosFailThrowable("Transaction cancelled/failed")
                        }
                    } catch (e: Exception) {
                        it.onError(e)
                    }
                    // consume result
                    true
                } else {
                    false
                }
            }

            // Registered before the activity starts, so the handler is already in place when the
            // result arrives.
            onActivityResultHandlers.add(handler!!)

            OrderCheckoutActivity.resultHandled = true

            when (refund) {
                false -> {
                    val intent = Intent(curActivity, ActivityPinPad::class.java)
                    intent.putExtra("EXTRA_ACTIVITY_PINPAD_OPERATION", ActivityPinPadOperation.PROCESS_PAYMENT)
                    // A payment requires a non-null tender here, and a refund requires non-null
                    // local data in the other branch; a null value makes `!!` throw inside create.
                    intent.putExtra("EXTRA_REST_RECEIPT_TENDER", JsonUtils.toJson(receiptTender!!))

                    curActivity.startActivityForResult(intent, requestCode)
                }
                else -> {
                    val intent = Intent(curActivity, ActivityPinPad::class.java)
                    intent.putExtra("EXTRA_ACTIVITY_PINPAD_OPERATION", ActivityPinPadOperation.PROCESS_REFUND)
                    intent.putExtra("EXTRA_PIN_PAD_LOCAL_DATA", JsonUtils.toJson(pinPadLocalData!!))

                    curActivity.startActivityForResult(intent, requestCode)
                }
            }
        }

        // subscribeOnMain runs the create block, and therefore the registration and the launch, on
        // the main thread. doOnEndOnce then removes the handler when the Single ends, so no stale
        // handler is left behind.
        return pinPadResult.subscribeOnMain().doOnEndOnce { removeHandler(handler) }
    }

    override fun adjustTips(
        pinPadLocalData: PinPadLocalData, receiptTender: RestaurantOrderReceipt.ReceiptTender): Single<PinPadLocalData> {
        return RxHelper.notImplemented()
    }

    override fun onEndShift(): Single<Any> {
        // There is no shift-end work to do, so the call completes at once with the ignore token.
        return Single.just(Utilities.ignoreToken)
    }

    override fun printXReport(): Single<Any> {
        return Single.fromCallable(XReportCallable)
    }

    /**
     * Builds an empty X report while posting a toast through the worker-thread helper, so callers
     * receive an empty string as the report.
     */
    object XReportCallable : Callable<Any> {
        override fun call(): Any {
            return buildReport()
        }

        private fun buildReport(): String {
            ThreadUtils.runOnWorker(Runnable {
                Toaster.show("Activity printer printed XReport")
            })
            return ""
        }
    }

    override fun test(retryHandler: ThrowableMapper, hardwareType: HardwareRegister.DeviceType): Single<Any> {
        return RxHelper.notImplemented()
    }

    override fun requestTips(tipsVariants: List<DiscountCalculator>):Single<BigDecimal> {
        // Ignores the offered variants and emits a fixed tip of ten after four seconds on the main
        // thread.
        return Single.just(BigDecimal.TEN).delay(4, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
    }

    /**
     * Pending result handlers, one for each launch still in flight. onActivityResult removes a
     * handler once it claims a result, and removeHandler removes it when the Single ends.
     */
    internal val onActivityResultHandlers = ArrayList<(Int, Int, Activity?, Intent?) -> Boolean>()

    /**
     * Offers the result to handlers in the order they were registered. The first handler that
     * claims it is removed, and the method returns right away, so removing during the index loop
     * is harmless. Returns false when no handler matches, leaving the result to other code.
     */
    override fun onActivityResult(reqCode: Int, resultCode: Int, currActivity: Activity?, data: Intent?): Boolean {
        for (i in 0 until onActivityResultHandlers.size) {
            val handler = onActivityResultHandlers[i]
            if (handler.invoke(reqCode, resultCode, currActivity, data)) {
                onActivityResultHandlers.remove(handler)
                return true
            }
        }
        return false
    }

    private fun removeHandler(handler: ((Int, Int, Activity?, Intent?) -> Boolean)?) {
        if (handler != null) {
            // The removal is posted to the main thread. If onActivityResult has already taken the
            // handler out, ArrayList.remove finds nothing and the list is unchanged.
            ThreadUtils.runOnMainThread(Runnable {
                onActivityResultHandlers.remove(handler)
            })
        }
    }

    override fun canAdjustTips(): Boolean {
        return true
    }

    override fun canPrintXReport(): Boolean {
        return true
    }

    override fun canRequestTips(): Boolean {
        return true
    }

    override fun isHidden(endpoint: ServerEndpoints.Endpoint) = false
    override fun warmUp(): Single<Any> {
        return Single.just("")
    }

    /**
     * Returns null for every id, so this device is never restored from a saved identifier.
     */
    override fun tryLoad(
        id: String?,
        deviceType: HardwareRegister.DeviceType?): HardwareDevice? {
        return null
    }
}
