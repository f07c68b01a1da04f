/*
 * Adapts a card-reader wrapper SDK to the app's pin pad payment interface, with payments and
 * refunds as its only real work. Each transaction runs through doConnect and doSetup first. That
 * step runs SDK init and setup once, then does a readiness check at most every ten minutes. Only
 * after that does the SDK transaction start. Every SDK call returns an IntentPayload, which
 * startIfNeeded may launch from the current activity; results come back through onActivityResult
 * and are passed to WrapperSdk.processResult. The single shared instance holds the isInitialized
 * flag and the lastReadyCallTs timestamp that this flow reads and updates.
 */
package com.taldetra.terminal.hardware.mirelor

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import com.mirelor.wrapper.sdk.IntentPayload
import com.mirelor.wrapper.sdk.WrapperSdk
import com.mirelor.wrapper.sdk.callback.ReadyCallback
import com.mirelor.wrapper.sdk.callback.SetupCallback
import com.mirelor.wrapper.sdk.callback.TransactionCallback
import com.mirelor.wrapper.sdk.command.transaction.TransactionData
import com.mirelor.wrapper.sdk.result.ReadyResult
import com.mirelor.wrapper.sdk.result.ReadyResultCode
import com.mirelor.wrapper.sdk.result.SetupResult
import com.mirelor.wrapper.sdk.result.SetupResultCode
import com.mirelor.wrapper.sdk.result.TransactionResult
import com.mirelor.wrapper.sdk.result.TransactionResultCode
import com.ixtavex.ypos.terminal.ui.base.BaseActivity
import com.ixtavex.ypos.terminal.common.application.Application
import com.ixtavex.ypos.terminal.common.ui.RxHelper
import com.ixtavex.ypos.terminal.common.ui.observeOnMain
import com.ixtavex.ypos.terminal.common.ui.subscribeOnMain
import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.JsonUtils
import com.ixtavex.ypos.terminal.core.ServerEndpoints
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.models.OrderContextForPinPad
import com.ixtavex.ypos.terminal.core.models.PinPadLocalData
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt
import com.ixtavex.ypos.terminal.hardware.HardwareDevice
import com.ixtavex.ypos.terminal.hardware.HardwareRegister
import com.ixtavex.ypos.terminal.hardware.PinPadPaymentService
import com.ixtavex.ypos.terminal.order.activeorders.DiscountCalculator
import java.math.BigDecimal
import java.util.concurrent.TimeUnit
import rx.Single

/**
 * The constructor is private, so the only object is the companion's instance, which is registered
 * as a pin pad when the companion is initialized.
 */
class MBWPinPad private constructor() : PinPadPaymentService {
    /**
     * Set to true when SDK setup succeeds, and also each time isReady runs; while true, doSetup
     * skips SDK init and setup.
     */
    private var isInitialized: Boolean = false
    /**
     * Holds the SystemClock.elapsedRealtime milliseconds of the last readiness check started by
     * doSetup.
     */
    private var lastReadyCallTs: Long = 0

    override fun warmUp(): Single<Any> {
        return Single.just("")
    }

    override fun adjustTips(data: PinPadLocalData?, tender: RestaurantOrderReceipt.ReceiptTender?): Single<PinPadLocalData> {
        return RxHelper.notSupported()
    }

    override fun canAdjustTips(): Boolean {
        return false
    }

    override fun processPayment(
            receiptTender: RestaurantOrderReceipt.ReceiptTender,
            orderContextForPinPad: OrderContextForPinPad
    ): Single<PinPadLocalData> {
        // The PinPadLocalData built from the receipt tender is what the returned Single emits,
        // with additionalInfo filled in from the SDK result.
        return doTransaction(receiptTender.tenderAmount, WrapperSdk.TRANSACTION_TYPE_PURCHASE, PinPadLocalData(receiptTender))
    }

    override fun processRefund(pinPadData: PinPadLocalData, orderContext: OrderContextForPinPad?): Single<PinPadLocalData> {
        // The refund data is a fresh object that carries over only the amount; the SDK receives
        // just that amount and the refund type.
        val refundPinPadData = PinPadLocalData()
        refundPinPadData.amount = pinPadData.amount
        return doTransaction(pinPadData.amount, WrapperSdk.TRANSACTION_TYPE_REFUND, refundPinPadData)
    }

    override fun canRequestTips(): Boolean {
        return false
    }

    override fun canPrintXReport(): Boolean {
        return false
    }

    override fun requestTips(list: List<DiscountCalculator>?): Single<BigDecimal> {
        return Single.just(BigDecimal.ZERO)
    }

    override fun printXReport(): Single<Any> {
        return Single.just("")
    }

    override fun onEndShift(): Single<Any> {
        return Single.just("")
    }

    override fun getId(): String {
        return "MOBEE_WAVE_PIN_PAD"
    }

    override fun getDisplayname(): String {
        return "Mirelor"
    }

    override fun onUserSelect(): HardwareDevice {
        return this
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, activity: Activity?, data: Intent?): Boolean {
        // Every activity result is handed to the SDK, and false is returned whatever the request
        // code.
        WrapperSdk.INSTANCE.processResult(requestCode, resultCode, data)
        return false
    }

    override fun test(throwableMapper: ThrowableMapper?, deviceType: HardwareRegister.DeviceType?): Single<Any> {
        // After the setup path, this always runs a readiness check, even when doSetup skipped one
        // within the ten-minute window.
        return doConnect().flatMap { isReady() }
    }

    override fun isHidden(endpoint: ServerEndpoints.Endpoint?): Boolean {
        return false
    }

    override fun isConfigurable(): Boolean {
        return false
    }

    override fun openConfiguration(activity: BaseActivity?) {

    }

    override fun tryLoad(config: String?, deviceType: HardwareRegister.DeviceType?): HardwareDevice? {
        return null
    }

    fun getDebugInfo(): String {
        return ""
    }

    private fun doTransaction(amount: BigDecimal, type: Int, pinPadLocalData: PinPadLocalData): Single<PinPadLocalData> {
        // The transaction Single is created only after setup and readiness succeed, so a failure
        // there ends the chain before any transaction starts.
        return doConnect().flatMap {
            Single.create<PinPadLocalData> { priSubscriber ->
                val setupPayload = WrapperSdk.INSTANCE.doTransaction(TransactionData(amount, type),
                        object : TransactionCallback {
                            override fun onComplete(status: TransactionResultCode, result: TransactionResult) {
                                // Any onComplete counts as success, since its status is not
                                // inspected; the full SDK result is stored as JSON in
                                // additionalInfo.
                                pinPadLocalData.additionalInfo = JsonUtils.toJson(result)
                                priSubscriber.onSuccess(pinPadLocalData)
                            }

                            override fun onError(status: TransactionResultCode) {
                                priSubscriber.onError(PosFailThrowable("Mirelor transaction fail status=$status"))
                            }
                        })
                // This may open an SDK activity; its result reaches the SDK through
                // onActivityResult.
                startIfNeeded(setupPayload)
            }.observeOnMain()
        }
    }

    private fun doConnect(): Single<Any> {
        return doSetup()
    }

    private fun doSetup(): Single<Any> {
        return Single.create<Any> { priSubscriber ->
            if (isInitialized) {
                priSubscriber.onSuccess("")
            } else {
                val context = Application.getInstance()
                val result = WrapperSdk.INSTANCE.init(context)
                AppLogger.logInfo(LOG_TAG, "WrapperSdk.init() result: $result")
                val payload = WrapperSdk.INSTANCE.doSetup(
                        object : SetupCallback {
                            override fun onComplete(status: SetupResultCode, result: SetupResult) {
                                // Only SETUP_SUCCESS sets the flag and succeeds; any other status,
                                // or onError, fails the Single with a PosFailThrowable.
                                if (status == SetupResultCode.SETUP_SUCCESS) {
                                    isInitialized = true
                                    priSubscriber.onSuccess("")
                                } else {
                                    priSubscriber.onError(PosFailThrowable("Mirelor onComplete setup fail status=$status"))
                                }

                            }

                            override fun onError(status: SetupResultCode) {
                                priSubscriber.onError(PosFailThrowable("Mirelor setup fail status=$status"))
                            }
                        })
                startIfNeeded(payload)
            }
        }.flatMap {
            // Readiness is checked again at most once every 10 minutes
            if (SystemClock.elapsedRealtime() - lastReadyCallTs > TimeUnit.MINUTES.toMillis(10)) {
                // The timestamp is set before the result is known, so a failed check also delays
                // the next one. For example, a check at 700000 ms skips later calls until
                // elapsedRealtime passes 1300000 ms.
                lastReadyCallTs = SystemClock.elapsedRealtime()
                isReady()
            } else {
                Single.just("")
            }
        }.subscribeOnMain()
    }

    private fun isReady(): Single<Any> {
        return Single.create<Any> { priSubscriber ->
            if (!isInitialized) {
                val context = Application.getInstance()
                val result = WrapperSdk.INSTANCE.init(context)
                AppLogger.logInfo(LOG_TAG, "WrapperSdk.init() result: $result")
            }

            // The flag is set before the readiness result arrives, so later doSetup calls skip SDK
            // setup even if this check fails.
            isInitialized = true
            val payload = WrapperSdk.INSTANCE.isReady(object : ReadyCallback {
                override fun onComplete(status: ReadyResultCode, result: ReadyResult) {
                    // Only READY_SUCCESS succeeds; any other status fails the Single.
                    if (status == ReadyResultCode.READY_SUCCESS) {
                        priSubscriber.onSuccess("")
                    } else {
                        priSubscriber.onError(PosFailThrowable("Mirelor onComplete isReady fail status=$status"))
                    }
                }

                override fun onError(status: ReadyResultCode) {
                    priSubscriber.onError(PosFailThrowable("Mirelor isReady fail status=$status"))
                }
            })
            startIfNeeded(payload)
        }.subscribeOnMain()
    }

    companion object {
        const val LOG_TAG = "MBWPinPad"
        /**
         * This is the single shared object; doSetup and isReady state lives on it.
         */
        val instance = MBWPinPad()

        init {
            // Registration happens when the companion object is first initialized, for example on
            // the first access to instance.
            HardwareRegister.registerPinPad(instance)
        }
    }

    private fun startIfNeeded(payload: IntentPayload) {
        // When mustUse is false, nothing is launched. Otherwise the payload's intent is started
        // for a result from the application's current activity, using the payload's own request
        // code.
        if (payload.mustUse) {
            val activity = Application.getInstance().currentActivity
            activity.startActivityForResult(payload.intent, payload.code)
        }
    }
}
