/*
 * Connects the point-of-sale pin pad interface to the Belvino payment app: sales, refunds and tip
 * adjustments go out as an Intent carrying a Payment parcel, and the outcome comes back later
 * through onActivityResult. Each operation first runs tryInitializeAndConnect, which lazily
 * creates the BelvinoServiceConnection, connects it when its business service is missing, and
 * retries failures through a HardwareManager retry handler. runPreChecks keeps the open
 * operation's SingleSubscriber in one slot. processBelvinoResponse later completes that subscriber
 * from the returned Payment and clears the slot, so the Single only finishes if the host activity
 * forwards its results to onActivityResult.
 */
package com.ixtavex.ypos.terminal.belvino

import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import co.belvino.os.model.Payment
import co.belvino.os.model.PaymentStatus
import co.belvino.os.services.v1.IBelvinoBusinessService
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.RequestCodes
import com.ixtavex.ypos.terminal.common.application.Application
import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper
import com.ixtavex.ypos.terminal.common.ui.AmountConverter
import com.ixtavex.ypos.terminal.common.ui.RxUtils
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.util.PosHelper
import com.ixtavex.ypos.terminal.common.util.Utilities
import com.ixtavex.ypos.terminal.core.HardwareManager
import com.ixtavex.ypos.terminal.core.ServerEndpoints
import com.ixtavex.ypos.terminal.core.errors.PosFail
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.errors.PosFailType
import com.ixtavex.ypos.terminal.core.models.OrderContextForPinPad
import com.ixtavex.ypos.terminal.core.models.PinPadLocalData
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt
import com.ixtavex.ypos.terminal.hardware.HardwareDevice
import com.ixtavex.ypos.terminal.hardware.HardwareRegister
import com.ixtavex.ypos.terminal.hardware.PinPadPaymentService
import com.ixtavex.ypos.terminal.order.activeorders.DiscountCalculator
import com.ixtavex.ypos.terminal.ui.base.BaseActivity
import rx.Single
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * One object serves every caller, so the subscriber slot, the connection and the initialized flag
 * are shared by all operations.
 */
class BelvinoPinPad : PinPadPaymentService {
    companion object {
        const val LOG_TAG = "BelvinoPinPad"
        /**
         * Created and handed to HardwareRegister when the class is initialized, so the device is
         * registered before any caller looks it up.
         */
        private val instance: BelvinoPinPad = BelvinoPinPad()

        init {
            HardwareRegister.registerPinPad(instance)
        }
    }


    /**
     * Assigned only by initDevice; connect, isConnected and tryInitializeAndConnect read it, so
     * they must run after ensureInitializedAndConnected has created it, or the access throws.
     */
    private lateinit var conn: BelvinoServiceConnection
    /**
     * A looper-backed scheduler on its own named thread; retry signals are observed on it so
     * resubscribed connection attempts run there.
     */
    private val pinPadScheduler = AndroidSchedulers.from(PosHelper.getNewThreadHandler("BelvinoPinPad").looper)

    /**
     * Set to true only after conn has been assigned, so a true value means conn is safe to read.
     */
    private var initialized = false
    /**
     * These strings travel with a request into processBelvinoResponse, where they choose which
     * Payment statuses count as success. They also act as the device label in the errors it
     * raises.
     */
    private val BELVINO_TRANS_TYPE_SALE = "Sale"
    private val BELVINO_TRANS_TYPE_REFUND = "Refund"
    private val BELVINO_TRANS_TYPE_TIPS_ADJUST = "Tip Adjustment"

    /**
     * Our current subscriber.
     */
    private var subscriber: SingleSubscriber<in PinPadLocalData>? = null

    /**
     * Maps each Belvino request code to its transaction type. True marks the result as handled
     * here; false leaves unrelated request codes to other handlers.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, activity: Activity?, data: Intent?): Boolean {
        AppLogger.logException(java.lang.Exception("onActivityResult: { requestCode: $requestCode, resultCode: $resultCode }"))
        if (requestCode == RequestCodes.REQUEST_CODE_BELVINO_PIN_PAD_PROCESS_PAYMENT) {
            processBelvinoResponse(resultCode, data, BELVINO_TRANS_TYPE_SALE)
            return true
        } else if (requestCode == RequestCodes.REQUEST_CODE_BELVINO_PIN_PAD_PROCESS_REFUND) {
            processBelvinoResponse(resultCode, data, BELVINO_TRANS_TYPE_REFUND)
            return true
        } else if (requestCode == RequestCodes.REQUEST_CODE_BELVINO_PIN_PAD_ADJUST_TIPS) {
            processBelvinoResponse(resultCode, data, BELVINO_TRANS_TYPE_TIPS_ADJUST)
            return true
        }
        return false
    }

    /**
     * Checks the connection and that some installed activity can take a Belvino payment intent.
     * The 1.00 sale intent is only resolved and never launched, so nothing is charged.
     */
    override fun test(troubleShooter: ThrowableMapper?, type: HardwareRegister.DeviceType?): Single<Any> {
        val errorHandler = HardwareManager.getRetryHandler(null, true, false, "Belvino PinPad")
        return tryInitializeAndConnect(errorHandler).map { belvinoService ->
            val intent = getBelvinoIntent(BELVINO_TRANS_TYPE_SALE, BigDecimal(1.00), null, UUID.randomUUID().toString())
            // A null intent means either no current activity or no installed activity handling the
            // action; both fail the test with the same message.
            if (intent == null) {
                throw PosFailThrowable(
                        PosFail.fromDeviceError(
                                R.string.payment,
                                R.string.belvino_activity_missing_cannot_handle_payment))
            }
            // The map's value only signals success; callers get the ignore token, not the service.
            return@map Utilities.ignoreToken
        }
    }

    /**
     * Nothing is prepared in advance; connection happens lazily at the first operation.
     */
    override fun warmUp(): Single<Any> {
        return Single.just("")
    }

    override fun getDisplayname(): String {
        return "Belvino"
    }

    override fun getId(): String {
        return "BelvinoPinPad"
    }

    override fun onUserSelect(): HardwareDevice {
        return this
    }

    /**
     * Returns a Single that connects first, then claims the subscriber slot and launches the
     * Belvino activity. It succeeds or fails only when the activity result arrives.
     */
    override fun processPayment(tender: RestaurantOrderReceipt.ReceiptTender?, contextForPinPad: OrderContextForPinPad?): Single<PinPadLocalData> {
        val errorHandler = HardwareManager.getRetryHandler(null, true, false, "Belvino PinPad")
        // The create block runs once per subscription and only after the connection step has
        // emitted, so the pre-checks and intent building see a connected service.
        return tryInitializeAndConnect(errorHandler).flatMap { belvinoService ->
            Single.create<PinPadLocalData> { subscriber ->
                if (!runPreChecks(subscriber)) {
                    // The slot was already taken and the new subscriber has been given
                    // operation_in_progress; the slot must not be cleared here because it belongs
                    // to the running operation.
                    return@create
                }

                // Each early-exit error below clears the slot via resetCurrentState; without it,
                // every later operation would fail with operation_in_progress.
                if (tender == null) {
                    subscriber.onError(PosFailThrowable(PosFail.fromMissingArgument("receiptTender")))
                    resetCurrentState()
                    return@create
                }
                if (tender.tenderAmount == null) {
                    subscriber.onError(PosFailThrowable(PosFail.fromMissingArgument("receiptTender.tenderAmount")))
                    resetCurrentState()
                    return@create
                }

                // Belvino takes base and tip separately. A tender of 12.50 with a 2.50 tip sends a
                // 10.00 amount and a 2.50 tip.
                val amountWithNoTip =
                        if (tender.tipAmount != null)
                            tender.tenderAmount.subtract(tender.tipAmount)
                        else
                            tender.tenderAmount

                val intent = getBelvinoIntent(BELVINO_TRANS_TYPE_SALE, amountWithNoTip, tender.tipAmount, UUID.randomUUID().toString())
                if (intent == null) {
                    subscriber.onError(PosFailThrowable(PosFail.fromDeviceError(
                            DeviceUtils.getString(R.string.payment),
                            DeviceUtils.getString(R.string.belvino_activity_missing_cannot_handle_payment))))
                    resetCurrentState()
                    return@create
                }

                // Diagnostics go through logException wrapped in fresh Exception objects, so they
                // appear with the app's exception reports.
                AppLogger.logException(java.lang.Exception("amount: $amountWithNoTip"))
                AppLogger.logException(java.lang.Exception("Constants.REQUEST_CODE_BELVINO_PIN_PAD_PROCESS_PAYMENT: ${RequestCodes.REQUEST_CODE_BELVINO_PIN_PAD_PROCESS_PAYMENT}"))

                val app = Application.getInstance()
                // The result comes back later through onActivityResult. The subscriber stays
                // stored until processBelvinoResponse completes it.
                app.currentActivity?.startActivityForResult(intent, RequestCodes.REQUEST_CODE_BELVINO_PIN_PAD_PROCESS_PAYMENT)
            }
        }
    }

    /**
     * Returns true only when this call has claimed the slot; on false the given subscriber has
     * already received an error.
     */
    private fun runPreChecks(subscriber: SingleSubscriber<in PinPadLocalData>): Boolean {
        // Only one Belvino operation may be open at a time. A non-null subscriber is the open slot,
        // and a second caller gets operation_in_progress without touching it.
        if (this.subscriber != null) {
            subscriber.onError(PosFailThrowable(PosFail.fromDeviceError(R.string.payment, R.string.operation_in_progress)))
            return false
        }
        // From here the stored subscriber is the one processBelvinoResponse and the null-intent
        // error paths complete.
        this.subscriber = subscriber
        return true
    }

    private fun resetCurrentState() {
        subscriber = null
    }

    /**
     * Completes the stored subscriber from an activity result and always clears the slot before
     * returning, whatever branch is taken.
     */
    private fun processBelvinoResponse(resultCode: Int, data: Intent?, transactionType: String) {
        // A local copy lets the null check narrow the type; the branches below still read
        // this.subscriber, which is the same object until resetCurrentState runs.
        val subscriber = this.subscriber
        if (subscriber == null) {
            AppLogger.logDebug(LOG_TAG, "Saved subscriber became null. Who did that?")
            AppLogger.logException(java.lang.Exception("Saved subscriber became null. Who did that?"))
            resetCurrentState()
            return
        }

        // A null Intent is treated as an empty response for every result code, including
        // RESULT_OK.
        if (data == null) {
            subscriber?.onError(PosFailThrowable(
                    PosFail.fromDeviceError(
                            transactionType,
                            DeviceUtils.getString(R.string.received_empty_response))))
            resetCurrentState()
            return
        }

        if (resultCode == Activity.RESULT_OK) {
            // Reads back the same "PAYMENT" key that getBelvinoIntent wrote, cast to Payment.
            val payment = data!!.getParcelableExtra<Parcelable>("PAYMENT") as Payment
            AppLogger.logException(java.lang.Exception("PAYMENT STATUS: ${payment.status};"))
            log("PAYMENT STATUS: ${payment.status};")
            // Success statuses must match the request type: a sale accepts COMPLETED or
            // AUTHORIZED, a refund accepts REFUNDED or VOIDED, and a mismatch fails as an
            // incorrect response. A tip adjustment matches neither, so those statuses fail it too.
            when (payment.status) {
                PaymentStatus.COMPLETED, PaymentStatus.AUTHORIZED -> {
                    if (transactionType == BELVINO_TRANS_TYPE_SALE) {
                        getPinPadLocalData(payment)
                    } else {
                        getResponseFail(transactionType)
                    }
                }
                PaymentStatus.REFUNDED, PaymentStatus.VOIDED -> {
                    if (transactionType == BELVINO_TRANS_TYPE_REFUND) {
                        getPinPadLocalData(payment)
                    } else {
                        getResponseFail(transactionType)
                    }
                }
                // The failure message is the raw status name, for example "FAILED".
                PaymentStatus.CANCELED, PaymentStatus.FAILED -> {
                    this.subscriber?.onError(PosFailThrowable(
                            PosFail.fromDeviceError(
                                    transactionType,
                                    payment.status.name)))
                }
                else -> {
                    this.subscriber?.onError(PosFailThrowable(
                            PosFail.fromDeviceError(
                                    transactionType,
                                    DeviceUtils.getString(R.string.belvino_received_unknown_response))))
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // The user or Belvino backed out without a usable payment; reported with the CANCELED
            // status name.
            this.subscriber?.onError(PosFailThrowable(
                    PosFail.fromDeviceError(
                            transactionType,
                            PaymentStatus.CANCELED.name)))
        }

        // Reached by every branch except the early returns, which clear the slot themselves.
        resetCurrentState()
    }

    /**
     * Fails the stored subscriber with belvino_received_incorrect_response; clearing the slot is
     * left to processBelvinoResponse.
     */
    private fun getResponseFail(transactionType: String) {
        if (this.subscriber != null) {
            this.subscriber?.onError(PosFailThrowable(
                    PosFail.fromDeviceError(
                            transactionType,
                            DeviceUtils.getString(R.string.belvino_received_incorrect_response))))
        }
    }

    /**
     * Builds the success result from the returned Payment and completes the stored subscriber with
     * it.
     */
    private fun getPinPadLocalData(payment: Payment) {
        val pinPadData = PinPadLocalData()

        log("payment.amount: ${payment.amount}")
        log("payment.tipAmount: ${payment.tipAmount}")

        // Base and tip come back separately in minor units and are summed, so the 10.00 base and
        // 2.50 tip of a 12.50 sale return as 12.50.
        pinPadData.amount = AmountConverter.fromMinorUnits(payment.amount.toInt()).add(AmountConverter.fromMinorUnits(payment.tipAmount.toInt()))
        // No authorization code is set; a missing referenceId becomes an empty string.
        pinPadData.authCode = null
        pinPadData.referenceNumber = payment.referenceId ?: ""
        pinPadData.additionalInfo = payment.notes
        subscriber?.onSuccess(pinPadData)
    }

    /**
     * Follows the same steps as processPayment: connect, claim the slot, check the tender, split
     * off the tip and launch a sale intent.
     */
    override fun adjustTips(pinPadData: PinPadLocalData?, tender: RestaurantOrderReceipt.ReceiptTender?): Single<PinPadLocalData> {
        val errorHandler = HardwareManager.getRetryHandler(null, true, false, "Belvino PinPad")
        return tryInitializeAndConnect(errorHandler).flatMap { belvinoService ->
            Single.create<PinPadLocalData> { subscriber ->
                if (!runPreChecks(subscriber)) {
                    return@create
                }

                if (tender == null) {
                    subscriber.onError(PosFailThrowable(PosFail.fromMissingArgument("receiptTender")))
                    resetCurrentState()
                    return@create
                }
                if (tender.tenderAmount == null) {
                    subscriber.onError(PosFailThrowable(PosFail.fromMissingArgument("receiptTender.tenderAmount")))
                    resetCurrentState()
                    return@create
                }

                val amountWithNoTip =
                        if (tender.tipAmount != null)
                            tender.tenderAmount.subtract(tender.tipAmount)
                        else
                            tender.tenderAmount

                // Built as a sale and launched with the payment request code, so onActivityResult
                // handles its result under the sale rules.
                val intent = getBelvinoIntent(BELVINO_TRANS_TYPE_SALE, amountWithNoTip, tender.tipAmount, UUID.randomUUID().toString())
                if (intent == null) {
                    subscriber.onError(PosFailThrowable(PosFail.fromDeviceError(
                            DeviceUtils.getString(R.string.payment),
                            DeviceUtils.getString(R.string.belvino_activity_missing_cannot_handle_payment))))
                    resetCurrentState()
                    return@create
                }

                val app = Application.getInstance()
                app.currentActivity?.startActivityForResult(intent, RequestCodes.REQUEST_CODE_BELVINO_PIN_PAD_PROCESS_PAYMENT)
            }
        }
    }

    /**
     * Refunds the amount and tip stored in pinPadData; the receipt tender and order context are
     * not read.
     */
    override fun processRefund(pinPadData: PinPadLocalData, contextForPinPad: OrderContextForPinPad?): Single<PinPadLocalData> {
        val errorHandler = HardwareManager.getRetryHandler(null, true, false, "Belvino PinPad")
        return tryInitializeAndConnect(errorHandler).flatMap { belvinoService ->
            Single.create { subscriber: SingleSubscriber<in PinPadLocalData> ->
                if (!runPreChecks(subscriber)) {
                    return@create
                }

                val amount = pinPadData.amount
                // getBelvinoIntent sets nonReferencedCredit for refunds and does not attach the
                // reference id, so the UUID passed here is not sent.
                val intent = getBelvinoIntent(BELVINO_TRANS_TYPE_REFUND, amount, pinPadData.tipAmount, UUID.randomUUID().toString())
                if (intent == null) {
                    // this.subscriber is the subscriber runPreChecks stored just above, so this
                    // fails the current caller.
                    this.subscriber?.onError(PosFailThrowable(PosFail.fromDeviceError(
                            DeviceUtils.getString(R.string.payment),
                            DeviceUtils.getString(R.string.belvino_activity_missing_cannot_handle_payment))))
                    resetCurrentState()
                    return@create
                }

                AppLogger.logException(java.lang.Exception("Constants.REQUEST_CODE_BELVINO_PIN_PAD_PROCESS_REFUND: ${RequestCodes.REQUEST_CODE_BELVINO_PIN_PAD_PROCESS_REFUND}"))

                val app = Application.getInstance()
                app.currentActivity?.startActivityForResult(intent, RequestCodes.REQUEST_CODE_BELVINO_PIN_PAD_PROCESS_REFUND)
            }
        }
    }

    /**
     * Nothing needs closing at shift end; the call succeeds at once.
     */
    override fun onEndShift(): Single<Any> {
        return Single.just(Utilities.ignoreToken)
    }

    override fun printXReport(): Single<Any> {
        return RxUtils.notSupported<Any>()
    }

    override fun requestTips(calculators: List<DiscountCalculator>?): Single<BigDecimal> {
        // cast only changes the Single<Any> to the declared Single<BigDecimal> type.
        return RxUtils.notSupported<Any>().cast(BigDecimal::class.java)
    }

    override fun canPrintXReport(): Boolean {
        return false
    }

    /**
     * Callers check these flags before using the matching operations; only tip adjustment is
     * offered.
     */
    override fun canAdjustTips(): Boolean {
        return true
    }

    override fun canRequestTips(): Boolean {
        return false
    }

    override fun isConfigurable(): Boolean {
        return false
    }

    override fun openConfiguration(activity: BaseActivity?) {}

    /**
     * Returns null for every id and type.
     */
    override fun tryLoad(id: String?, deviceType: HardwareRegister.DeviceType?): HardwareDevice? {
        return null
    }

    override fun isHidden(endpoint: ServerEndpoints.Endpoint?): Boolean {
        return false
    }

    fun getDebugInfo(): String {
        return ""
    }

    /**
     * Returns null when the intent cannot be launched, letting every caller report the same
     * missing-activity error.
     */
    private fun getBelvinoIntent(transactionType: String, amount: BigDecimal, tipAmount: BigDecimal?, referenceId: String): Intent? {
        // Both amounts go to Belvino in minor units, for example 12.50 becomes 1250 in a
        // two-decimal currency.
        val minorUnitAmount = AmountConverter.toMinorUnits(amount).toLong()
        val minorUnitTipAmount: Long = AmountConverter.toMinorUnits(tipAmount).toLong()
        // The currency code comes from the default locale's currency formatter, so the device
        // locale decides what Belvino is asked to charge in.
        val currency = NumberFormat.getCurrencyInstance().currency
        val currencyCode = currency.currencyCode
        val payment = Payment()
        payment.currency = currencyCode
        // Only sales carry a reference id; refunds are sent as non-referenced credits. Any other
        // type, such as tip adjustment, gets only the currency.
        if (transactionType == BELVINO_TRANS_TYPE_SALE) {
            payment.referenceId = referenceId
            payment.amount = minorUnitAmount
            payment.tipAmount = minorUnitTipAmount
        } else if (transactionType == BELVINO_TRANS_TYPE_REFUND) {
            payment.nonReferencedCredit = true
            payment.amount = minorUnitAmount
            payment.tipAmount = minorUnitTipAmount
        }
        val intent = Intent("belvino.intent.action.COLLECT_PAYMENT")
        // The key "PAYMENT" must match the one processBelvinoResponse reads back.
        intent.putExtra("PAYMENT", payment as Parcelable)
        val activity = Application.getInstance().currentActivity
        // Null means no current activity, or no installed activity handles the action. Every
        // caller reports this as belvino_activity_missing_cannot_handle_payment.
        if (activity == null || intent.resolveActivity(activity.packageManager) == null) {
            return null
        }

        return intent

    }

    //region Connection

    private fun tryInitializeAndConnect(errorHandler: ThrowableMapper): Single<IBelvinoBusinessService> {
        // Connects with a 42-second limit, then emits the connection's business service. A timeout
        // becomes UNABLE_CONNECT_TO_DEVICE, and that or any other error goes to errorHandler: its
        // first emission, observed on pinPadScheduler, resubscribes the whole connect chain, and
        // an error from it ends the retries.
        return ensureInitializedAndConnected()
                .timeout(42, TimeUnit.SECONDS, Single.error(PosFailThrowable(PosFailType.UNABLE_CONNECT_TO_DEVICE)))
                .retryWhen { err ->
                    err.flatMap { err ->
                        errorHandler.call(err)
                                .take(1)
                                .observeOn(pinPadScheduler)
                    }
                }
                .map { conn.belvinoBusinessService }
    }

    /**
     * Builds the chain init, check, connect; the initialized flag is read when the chain is built,
     * not when it is resubscribed.
     */
    private fun ensureInitializedAndConnected(): Single<Any> {
        var conn = Single.just<Any>(Object())
        // initDevice checks the flag again, so a retried chain built before initialization will
        // not create a second connection.
        if (!initialized) {
            conn = conn.flatMap({ initDevice() })
        }

        return conn
                .flatMap { isConnected() }
                .flatMap { isConnected ->
                    if (isConnected)
                        // Already bound, so no new connect call is made.
                        Single.just<Any>(Utilities.ignoreToken)
                    else
                        connect()
                }

    }

    private fun connect(): Single<Any> {
        // Delegates the actual binding to BelvinoServiceConnection.
        return conn.connectAsSingle()
    }

    private fun isConnected(): Single<Boolean> {
        // The service is read at subscription time, so each retry sees the current binding state;
        // a null service means not connected.
        return Single.fromCallable { conn.belvinoBusinessService }
                .flatMap { belvinoService ->
                    if (belvinoService == null) {
                        Single.just(false)
                    } else {
                        Single.just(true)
                    }
                }
    }

    private fun initDevice(): Single<Any> {
        // Second guard for chains built while the flag was still false.
        if (initialized) {
            return Single.just(Utilities.ignoreToken)
        }

        return Single.fromCallable<Any> {
            // conn is created when the Single is subscribed, not when initDevice is called, and is
            // assigned before the flag is set.
            conn = BelvinoServiceConnection()
            initialized = true
            return@fromCallable ""
        }
    }
    //endregion

    //region Util
    private fun log(msg: String) {
        AppLogger.logDebug(LOG_TAG, msg)
    }
    //endregion
}
