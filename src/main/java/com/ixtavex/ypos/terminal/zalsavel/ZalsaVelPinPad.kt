/*
 * Connects the terminal's pin-pad payment contract to the ZalsaVel SDK. It launches the SDK's
 * card-payment and refund activities and turns their results into PinPadLocalData. processPayment
 * and processRefund wrap startPayment and startRefund in a Single, and each run must pass
 * runPreChecks, which stores the subscriber so that only one operation can be active at a time. A
 * payment builds an intent and starts it for result on the current activity, while a refund first
 * retrieves the original card payment through the SDK's refunds manager. onActivityResult routes
 * the returned request code to processZalsaVelResponse, which completes the stored subscriber and
 * then clears the shared subscriber and reference number through resetCurrentState.
 */
package com.ixtavex.ypos.terminal.zalsavel

import android.app.Activity
import android.content.Intent

import androidx.lifecycle.ProcessLifecycleOwner

import com.zalsavel.payments.android.payment.TransactionReference
import com.zalsavel.payments.android.payment.refunds.CardPaymentPayload
import com.zalsavel.payments.android.payment.refunds.RefundsManager
import com.zalsavel.payments.android.payment.refunds.RetrieveCardPaymentFailureReason
import com.zalsavel.payments.android.sdk.ZalsaVelSDK
import com.zalsavel.payments.android.ui.SdkLifecycle
import com.zalsavel.payments.android.ui.payment.CardPaymentActivity
import com.zalsavel.payments.android.ui.payment.CardPaymentResult
import com.zalsavel.payments.android.ui.refunds.RefundResult
import com.zalsavel.payments.android.ui.refunds.RefundsActivity
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.RequestCodes
import com.ixtavex.ypos.terminal.common.application.Application
import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper
import com.ixtavex.ypos.terminal.common.ui.AmountConverter
import com.ixtavex.ypos.terminal.common.ui.RxHelper
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.util.Utilities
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

import java.math.BigDecimal
import java.util.UUID

import rx.Single
import rx.SingleSubscriber

/**
 * PinPadPaymentService implementation using zalsaVel.
 */
@Suppress("TooManyFunctions", "UnnecessaryAbstractClass")
class ZalsaVelPinPad : PinPadPaymentService {

    //
    // PUBLIC
    //

    companion object {

        /**
         * Tag used for debug logging in processZalsaVelResponse.
         */
        const val LOG_TAG = "ZalsaVelPinPad"

        /**
         * Created when the companion is initialized; its constructor initializes the SDK before
         * the init block below registers it.
         */
        private val instance = ZalsaVelPinPad()

        /**
         * Registers the single instance with HardwareRegister as a pin pad, once, when the
         * companion is first initialized.
         */
        init {
            HardwareRegister.registerPinPad(instance)
        }
    }

    //
    // PRIVATE
    //

    private var subscriber: SingleSubscriber<in PinPadLocalData>? = null
    /**
     * Transaction type tags that select the intent builder in getZalsaVelIntent and the result
     * parser in processZalsaVelResponse; they are also the first argument of
     * PosFail.fromDeviceError for result errors.
     */
    private val ZALSAVEL_TRANS_TYPE_SALE = "Sale"
    private val ZALSAVEL_TRANS_TYPE_REFUND = "Refund"
    /**
     * Reference of the running operation: a fresh UUID for a sale, or the stored reference of the
     * original payment for a refund; copied into the PinPadLocalData on success and emptied by
     * runPreChecks and resetCurrentState.
     */
    private var referenceNumber = ""

    init {
        // Redirect scheme and client id both come from string resources chosen by the application
        // package name, with the generic terminal resources for any other package.
        val redirectUrl = when (Application.getInstance().packageName) {
            "com.ixtavex.ypos.terminal.sunmi" -> DeviceUtils.getString(R.string.zalsavel_redirect_url_scheme_sunmi)
            "com.ixtavex.ypos.terminal.pax" -> DeviceUtils.getString(R.string.zalsavel_redirect_url_scheme_pax)
            else -> DeviceUtils.getString(R.string.zalsavel_redirect_url_scheme_terminal)
        } + "://" + DeviceUtils.getString(R.string.zalsavel_redirect_url_host)

        val zalsaVelApiClientId = when (Application.getInstance().packageName) {
            "com.ixtavex.ypos.terminal.sunmi" -> DeviceUtils.getString(R.string.zalsavel_client_sunmi_id)
            "com.ixtavex.ypos.terminal.pax" -> DeviceUtils.getString(R.string.zalsavel_client_pax_id)
            else -> DeviceUtils.getString(R.string.zalsavel_client_terminal_id)
        }

        ZalsaVelSDK.INSTANCE.init(
            Application.getInstance().applicationContext,
            zalsaVelApiClientId,
            redirectUrl
        )

        // Observes the whole process lifecycle, so the SDK sees the app moving between foreground
        // and background rather than single activities.
        ProcessLifecycleOwner.get()
            .lifecycle
            .addObserver(SdkLifecycle(ZalsaVelSDK.INSTANCE))
    }

    //
    // Contracts
    //
    override fun canPrintXReport() = false
    override fun getDisplayname() = "ZalsaVel"

    override fun canRequestTips(): Boolean {
        return false
    }

    override fun requestTips(discounts: MutableList<DiscountCalculator>?): Single<BigDecimal> {
        // Tip requests are not supported; the notSupported Single is cast so its type matches the
        // BigDecimal contract.
        return RxHelper
            .notSupported<Any>()
            .cast(BigDecimal::class.java)
    }

    override fun canAdjustTips(): Boolean {
        return false
    }

    override fun adjustTips(data: PinPadLocalData?, tender: RestaurantOrderReceipt.ReceiptTender?): Single<PinPadLocalData> {
        return RxHelper
            .notImplemented()
    }

    /**
     * The Single is cold: startPayment runs on each subscription, so every subscriber starts a new
     * payment attempt or fails if one is already active. orderContext is not used.
     */
    override fun processPayment(
        receiptTender: RestaurantOrderReceipt.ReceiptTender?,
        orderContext: OrderContextForPinPad?
    ): Single<PinPadLocalData> {
        return Single
            .create(object : Single.OnSubscribe<PinPadLocalData> {
                override fun call(singleSubscriber: SingleSubscriber<in PinPadLocalData>) {
                    this@ZalsaVelPinPad.startPayment(receiptTender, singleSubscriber)
                }
            })
    }

    private fun startPayment(
        receiptTender: RestaurantOrderReceipt.ReceiptTender?,
        subscriber: SingleSubscriber<in PinPadLocalData>
    ) {
        // A rejected pre-check has already signalled its error and belongs to no active operation,
        // so this path must not reset the state of the one that is running.
        if (!runPreChecks(subscriber)) {
            return
        }

        // Each early failure after a passed pre-check clears the stored subscriber; otherwise
        // every later payment would be refused as an operation in progress.
        if (receiptTender == null) {
            subscriber.onError(
                PosFailThrowable(
                    PosFail.fromMissingArgument("receiptTender")
                )
            )

            this.resetCurrentState()

            return
        }

        if (receiptTender.tenderAmount == null) {
            subscriber.onError(
                PosFailThrowable(
                    PosFail.fromMissingArgument("receiptTender.tenderAmount")
                )
            )

            this.resetCurrentState()

            return
        }

        // The tip is taken out of the tender before charging, e.g. a tender of 12.50 with a tip of
        // 2.50 sends 10.00. The sale intent enables tipping in the SDK screen.
        val saleTotal: BigDecimal = if (receiptTender.tipAmount != null) {
            receiptTender.tenderAmount.subtract(receiptTender.tipAmount)
        } else {
            receiptTender.tenderAmount
        }

        // New reference per sale. It becomes the TransactionReference of the payment and the
        // referenceNumber returned on success, and a refund looks a payment up by the
        // referenceNumber held in its PinPadLocalData.
        this.referenceNumber = UUID.randomUUID().toString()

        val intent = getZalsaVelIntent(
            ZALSAVEL_TRANS_TYPE_SALE,
            saleTotal,
            this.referenceNumber
        )
        if (intent == null) {
            subscriber.onError(
                PosFailThrowable(
                    PosFail.fromDeviceError(
                        DeviceUtils.getString(R.string.payment),
                        DeviceUtils.getString(R.string.zalsavel_activity_missing_cannot_handle_payment)
                    )
                )
            )
            this.resetCurrentState()
            return
        }

        // Diagnostic values are recorded through logException by wrapping them in an Exception.
        AppLogger.logException(Exception("amount: $saleTotal"))
        AppLogger.logException(Exception("Constants.REQUEST_CODE_ZALSAVEL_PIN_PAD_PROCESS_PAYMENT: ${RequestCodes.REQUEST_CODE_ZALSAVEL_PIN_PAD_PROCESS_PAYMENT}"))

        // The result comes back through onActivityResult under this request code, and the
        // subscriber stays stored until then.
        Application
            .getInstance()
            .currentActivity
            ?.startActivityForResult(intent, RequestCodes.REQUEST_CODE_ZALSAVEL_PIN_PAD_PROCESS_PAYMENT)
    }

    /**
     * While an operation is active, only the new subscriber receives an operation-in-progress
     * error. Otherwise the slot is claimed by storing the subscriber and clearing any stale
     * reference, and every later failure path must then call resetCurrentState.
     */
    private fun runPreChecks(subscriber: SingleSubscriber<in PinPadLocalData>): Boolean {
        return if (this.subscriber != null) {
            subscriber.onError(
                PosFailThrowable(
                    PosFail.fromDeviceError(
                        R.string.payment,
                        R.string.operation_in_progress
                    )
                )
            )

            false
        } else {
            this.subscriber = subscriber
            this.referenceNumber = ""
            true
        }
    }

    /**
     * Frees the operation slot so that runPreChecks accepts the next payment or refund.
     */
    private fun resetCurrentState() {
        this.subscriber = null
        this.referenceNumber = ""
    }

    /**
     * Nothing needs preparing, so warm-up succeeds at once.
     */
    override fun warmUp(): Single<Any> {
        return Single.just("")
    }

    /**
     * Like processPayment, the refund starts anew on each subscription; orderContext is unused.
     */
    override fun processRefund(pinPadData: PinPadLocalData, orderContext: OrderContextForPinPad?): Single<PinPadLocalData> {
        return Single
            .create(object : Single.OnSubscribe<PinPadLocalData> {
                override fun call(singleSubscriber: SingleSubscriber<in PinPadLocalData>) {
                    this@ZalsaVelPinPad.startRefund(pinPadData, singleSubscriber)
                }
            })
    }

    private fun startRefund(
        pinPadData: PinPadLocalData,
        subscriber: SingleSubscriber<in PinPadLocalData>
    ) {
        if (!runPreChecks(subscriber)) {
            return
        }

        // A refund needs the reference of the original payment to look that payment up in the SDK.
        if (pinPadData.referenceNumber == null) {
            subscriber.onError(
                PosFailThrowable(
                    PosFailType.ZALSAVEL_CANNOT_REFUND_REF_NUMBER_NOT_FOUND
                )
            )

            this.resetCurrentState()

            return
        }

        this.referenceNumber = pinPadData.referenceNumber

        // Asynchronous lookup of the original card payment. The stored subscriber stays set until
        // one of the two callbacks ends or hands off the operation.
        ZalsaVelSDK.INSTANCE.refundsManager.retrieveCardPayment(
            this.referenceNumber,
            object : RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason> {
                override fun onSuccess(cardPayload: CardPaymentPayload) {
                    onRetrieveSucceeded(cardPayload)
                }

                override fun onFailure(reason: RetrieveCardPaymentFailureReason) {
                    onRetrieveFailed(reason)
                }

                private fun onRetrieveFailed(reason: RetrieveCardPaymentFailureReason) {
                    // The SDK's failure reason text is appended to the localized refund-failed
                    // message.
                    subscriber.onError(
                        PosFailThrowable(
                            PosFail.fromDeviceError(
                                DeviceUtils.getString(R.string.payment),
                                DeviceUtils.getString(R.string.zalsavel_refund_failed) + ": "
                                    + reason.description
                            )
                        )
                    )
                    resetCurrentState()
                }

                private fun onRetrieveSucceeded(cardPayload: CardPaymentPayload) {
                    // The refund intent is built from the retrieved payload, whose referenceId
                    // also becomes the transaction reference.
                    val intent = getZalsaVelIntent(
                        ZALSAVEL_TRANS_TYPE_REFUND,
                        pinPadData.amount,
                        cardPayload.referenceId,
                        cardPayload
                    )
                    if (intent == null) {
                        subscriber.onError(
                            PosFailThrowable(
                                PosFail.fromDeviceError(
                                    DeviceUtils.getString(R.string.payment),
                                    DeviceUtils.getString(R.string.zalsavel_activity_missing_cannot_handle_payment)
                                )
                            )
                        )
                        resetCurrentState()
                        return
                    }

                    AppLogger.logException(Exception("Constants.REQUEST_CODE_ZALSAVEL_PIN_PAD_PROCESS_REFUND: ${RequestCodes.REQUEST_CODE_ZALSAVEL_PIN_PAD_PROCESS_REFUND}"))

                    Application
                        .getInstance()
                        .currentActivity
                        ?.startActivityForResult(intent, RequestCodes.REQUEST_CODE_ZALSAVEL_PIN_PAD_PROCESS_REFUND)
                }
            }
        )
    }

    // Returns null when no activity can handle the built intent.
    private fun getZalsaVelIntent(
        zalsaVelTransType: String,
        amount: BigDecimal,
        refNumber: String,
        cardPayload: CardPaymentPayload? = null
    ): Intent? {
        // Converted for the sale builder, which takes a Long; the refund branch builds its intent
        // from the payload alone.
        val amountFinal = AmountConverter.toMinorUnits(amount)
        // Unknown transaction types and a refund without a payload yield no intent, which callers
        // report as the handling activity being missing.
        val intent: Intent? = when (zalsaVelTransType) {
            ZALSAVEL_TRANS_TYPE_SALE -> {
                val paymentReference = TransactionReference.Builder(refNumber).build()

                // Sale screen with tipping and login enabled and instalments disabled.
                CardPaymentActivity
                    .IntentBuilder(Application.getInstance().applicationContext)
                    .amount(amountFinal.toLong())
                    .enableTipping(true)
                    .reference(paymentReference)
                    .enableLogin(true)
                    .enableTipping(true)
                    .enableInstalments(false)
                    .build()
            }
            ZALSAVEL_TRANS_TYPE_REFUND -> {
                if (cardPayload == null) {
                    null
                } else {
                    val paymentReference = TransactionReference
                        .Builder(cardPayload.referenceId)
                        .build()

                    RefundsActivity
                        .IntentBuilder(Application.getInstance().applicationContext)
                        .cardPayment(cardPayload)
                        .reference(paymentReference)
                        .build()
                }
            }
            else -> {
                null
            }
        }

        // Requires a current activity and returns null when there is none. A
        // null result means no installed activity can handle the intent.
        return if (intent?.resolveActivity(Application.getInstance().currentActivity?.packageManager ?: return null) == null) {
            null
        } else {
            intent
        }
    }

    /**
     * Returns true only for the two request codes started by this class, so results for other
     * request codes are reported as not handled.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, activity: Activity?, data: Intent?): Boolean {
        AppLogger.logException(Exception("onActivityResult: { requestCode: $requestCode, resultCode: $resultCode }"))

        return when (requestCode) {
            RequestCodes.REQUEST_CODE_ZALSAVEL_PIN_PAD_PROCESS_PAYMENT -> {
                processZalsaVelResponse(resultCode, data, ZALSAVEL_TRANS_TYPE_SALE)
                true
            }
            RequestCodes.REQUEST_CODE_ZALSAVEL_PIN_PAD_PROCESS_REFUND -> {
                processZalsaVelResponse(resultCode, data, ZALSAVEL_TRANS_TYPE_REFUND)
                true
            }
            else -> {
                false
            }
        }
    }

    private fun processZalsaVelResponse(resultCode: Int, data: Intent?, transactionType: String) {
        // With no stored subscriber there is nobody to report to, so the result is only logged and
        // state is cleared.
        if (this.subscriber == null) {
            AppLogger.logDebug(LOG_TAG, "Saved subscriber became null. Who did that?")
            AppLogger.logException(Exception("Saved subscriber became null. Who did that?"))
            this.resetCurrentState()
            return
        }

        // A missing payload errors the subscriber and resets state. The code below still runs, but
        // with the subscriber cleared its safe calls do nothing.
        if (data == null) {
            subscriber?.onError(
                PosFailThrowable(
                    PosFail.fromDeviceError(
                        transactionType,
                        DeviceUtils.getString(R.string.zalsavel_received_empty_response)
                    )
                )
            )

            this.resetCurrentState()
        }

        // Result codes other than OK and CANCELED report nothing, though state is still reset at
        // the end.
        when (resultCode) {
            Activity.RESULT_OK -> {
                // The SDK result is read from its extra key. Completed yields the amounts, Failed
                // or Canceled become an incorrect-response error, and any other result kind
                // reports nothing.
                if (transactionType == ZALSAVEL_TRANS_TYPE_SALE && data != null) {
                    val result =
                        data.getParcelableExtra<CardPaymentResult>(
                            "CardPaymentActivity::Result::Payload"
                        )
                    AppLogger.logException(Exception("PAYMENT STATUS: ${result.javaClass.simpleName};"))
                    when (result) {
                        is CardPaymentResult.Completed -> {
                            // The SDK's Long amounts are narrowed with toInt, and a missing
                            // gratuity is reported as a zero tip.
                            this.getPinPadLocalData(
                                amount = result.payload.amount.toInt(),
                                tipAmount = result.payload.gratuityAmount?.toInt() ?: 0,
                                authCode = result.payload.authorizationCode
                            )
                        }
                        is CardPaymentResult.Failed,
                        is CardPaymentResult.Canceled -> {
                            this.getResponseFail(transactionType)
                        }
                        else -> {}
                    }
                } else if (transactionType == ZALSAVEL_TRANS_TYPE_REFUND && data != null) {
                    when (
                        val result =
                            data.getParcelableExtra<RefundResult>(
                                "RefundsActivity::Result::Payload"
                            )
                    ) {
                        is RefundResult.Completed -> {
                            // A refund result supplies only the refunded amount, so tip defaults
                            // to zero and authCode to null.
                            this.getPinPadLocalData(result.payload.refundedAmount.toInt())
                        }
                        is RefundResult.Failed,
                        is RefundResult.Canceled -> {
                            this.getResponseFail(transactionType)
                        }
                        else -> {}
                    }
                } else {
                    // Reached only when data is null, because transactionType is always one of the
                    // two tags. The subscriber was cleared above, so this sends nothing.
                    getResponseFail(transactionType)
                }
            }
            // A cancelled screen maps to a cancellation error labelled with the transaction type.
            Activity.RESULT_CANCELED -> {
                this.subscriber?.onError(
                    PosFailThrowable(
                        PosFail.fromDeviceError(
                            transactionType,
                            DeviceUtils.getString(R.string.zalsavel_operation_cancelled)
                        )
                    )
                )
            }
        }

        // Clears the slot on every path through the method, whether or not the subscriber was
        // completed.
        this.resetCurrentState()
    }

    /**
     * Converts the Int amounts back with AmountConverter.fromMinorUnits and adds the operation's
     * referenceNumber. It must run before resetCurrentState empties that reference and the
     * subscriber.
     */
    private fun getPinPadLocalData(amount: Int, tipAmount: Int? = null, authCode: String? = null) {
        this.subscriber?.onSuccess(
            PinPadLocalData().also {
                it.amount = AmountConverter.fromMinorUnits(amount)
                it.tipAmount = AmountConverter.fromMinorUnits(tipAmount ?: 0)
                it.authCode = authCode
                it.referenceNumber = referenceNumber
            }
        )
    }

    /**
     * Reports a result that could not be used as a successful payment or refund.
     */
    private fun getResponseFail(transactionType: String) {
        this.subscriber?.onError(
            PosFailThrowable(
                PosFail.fromDeviceError(
                    transactionType,
                    DeviceUtils.getString(R.string.zalsavel_received_incorrect_response)
                )
            )
        )
    }

    /**
     * No end-of-shift work is needed; ignoreToken is the success value.
     */
    override fun onEndShift(): Single<Any> {
        return Single
            .just(Utilities.ignoreToken)
    }

    override fun printXReport(): Single<Any> {
        return RxHelper
            .notSupported<Any>()
    }

    /**
     * The device is offered for every endpoint.
     */
    override fun isHidden(usageType: ServerEndpoints.Endpoint?): Boolean {
        return false
    }

    fun getDebugInfo(): String {
        return ""
    }

    override fun getId(): String {
        return "ZalsaVel PinPad"
    }

    /**
     * This device is never restored from a stored device id; when selected, onUserSelect hands
     * back this same singleton.
     */
    override fun tryLoad(deviceId: String?, interfaceType: HardwareRegister.DeviceType?): HardwareDevice? {
        return null
    }

    override fun onUserSelect(): HardwareDevice {
        return this
    }

    override fun test(
        mapper: ThrowableMapper?,
        usageType: HardwareRegister.DeviceType?
    ): Single<Any> {
        // The test passes only when a sale intent for an amount of 1 can be resolved. The check
        // runs inside map, so a thrown PosFailThrowable reaches the subscriber as an error.
        return Single
            .just("")
            .map { checkAvailability() }
    }

    private fun checkAvailability(): Any {
        // Uses the current referenceNumber, which is empty when no operation is active. Only
        // resolving the intent matters here, and nothing is launched.
        val intent =
            this.getZalsaVelIntent(ZALSAVEL_TRANS_TYPE_SALE, BigDecimal(1.0), referenceNumber)

        if (intent == null) {
            throw PosFailThrowable(
                PosFail.fromDeviceError(
                    R.string.payment,
                    R.string.zalsavel_activity_missing_cannot_handle_payment
                )
            )
        }

        return Utilities.ignoreToken
    }

    /**
     * There is no settings screen, so openConfiguration does nothing.
     */
    override fun isConfigurable(): Boolean {
        return false
    }

    override fun openConfiguration(activity: BaseActivity?) {
    }
}
