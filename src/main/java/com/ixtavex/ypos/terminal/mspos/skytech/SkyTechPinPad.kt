/*
 * Connects the app's pin-pad abstraction to a card terminal reached through a bound ISmartSkyPos
 * service. Payments and refunds both go through startTransactionInternal, which shows a status
 * fragment, connects, runs payment or cancel, prints the bank slip and maps the result code to
 * PinPadLocalData or an error. Dismissing the fragment fails the flow through a NotificationCenter
 * observer. Every operation first calls initConnection, which rebinds the single stored connection
 * and overwrites the shared skpi field, so each new operation replaces the handle the previous one
 * used. Settings load lazily from AppSettings and are written back by saveSettings, and the
 * companion's shared instance registers itself with HardwareRegister when the companion is
 * initialized.
 */
package com.ixtavex.ypos.terminal.mspos.skytech

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.RemoteException
import com.skytech.smartskyposlib.ISmartSkyPos
import com.skytech.smartskyposlib.ReconciliationResult
import com.skytech.smartskyposlib.ServiceResult
import com.skytech.smartskyposlib.TransactionParams
import com.skytech.smartskyposlib.TransactionResult
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.ui.base.BaseFragment
import com.ixtavex.ypos.terminal.common.application.Application
import com.ixtavex.ypos.terminal.common.misc.OperationStage
import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper
import com.ixtavex.ypos.terminal.common.ui.RxHelper
import com.ixtavex.ypos.terminal.common.ui.castToAny
import com.ixtavex.ypos.terminal.common.ui.doOnEndOnce
import com.ixtavex.ypos.terminal.common.ui.observeOnMain
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.AppSettings
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.util.JsonUtils
import com.ixtavex.ypos.terminal.common.util.NotificationCenter
import com.ixtavex.ypos.terminal.common.util.ThreadUtils
import com.ixtavex.ypos.terminal.common.util.Utilities
import com.ixtavex.ypos.terminal.core.PrintManager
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
import com.ixtavex.ypos.terminal.mspos.skytech.smartskypos.SkyTechJavaHelper
import com.ixtavex.ypos.terminal.mspos.skytech.smartskypos.SmartSkyPosServiceConnection
import com.ixtavex.ypos.terminal.order.activeorders.DiscountCalculator
import com.ixtavex.ypos.terminal.ui.base.BaseActivity
import rx.Scheduler
import rx.Single
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import java.math.BigDecimal
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.UUID
import java.util.concurrent.TimeUnit

class SkyTechPinPad : PinPadPaymentService {
    /**
     * Kept across calls; initConnection disconnects it before binding again, so each call reuses
     * one connection object.
     */
    private var smartSkyPosConnection: SmartSkyPosServiceConnection? = null
    /**
     * Last service handle set by initConnection and used by removeFragmentAndCancelReading; while
     * it is still null, cancelling card reading does nothing.
     */
    private var skpi: ISmartSkyPos? = null

    var context: Context = Application.getInstance()
    /**
     * Used by composeSchedulersTimeout both to subscribe and to time out end-of-shift work.
     */
    val pinPadScheduler: Scheduler = ThreadUtils.getUiSupplementaryScheduler()

    var orderId = ""
    var terminalId: String? = null
    val stage = OperationStage()

    /**
     * Read once on first access; when nothing is stored under spSettingsKey, a default settings
     * object is used.
     */
    val settings by lazy {
        AppSettings.getObjectSetting(spSettingsKey, SkyTechPinPadSettings::class.java) ?: SkyTechPinPadSettings()
    }

    /**
     * The lambda mutates the cached object in place, then the whole object is stored again, so
     * readers of settings see the change at once.
     */
    fun saveSettings(function: SkyTechPinPadSettings.() -> Unit) {
        function(this.settings)
        AppSettings.setObjectSetting(spSettingsKey, this.settings)
    }

    private fun initConnection(): Single<ISmartSkyPos> {
        if (smartSkyPosConnection == null) {
            smartSkyPosConnection = SmartSkyPosServiceConnection()
        } else {
            smartSkyPosConnection!!.disconnect()
        }

        // The connect-and-wait chain is bounded by a one-minute timeout on the main-thread
        // scheduler, after which the Single fails with a timeout error instead of emitting the
        // service.
        return smartSkyPosConnection!!.connectAsSingle(context)!!
                .flatMap {
                    // busy-wait until the service reports one of the connected states
                    skpi = smartSkyPosConnection?.core
                    // The shared skpi field is overwritten here, so later cancellation targets
                    // this newest connection.
                    var curState = skpi!!.state
                    // Either connected constant ends the wait; the state is read again on every
                    // pass with no pause between reads.
                    while (!(curState == STATE_CONNECTED_1 || curState == STATE_CONNECTED_2)) {
                        curState = skpi!!.state
                    }
                    Single.just(skpi!!)
                }
                .timeout(1, TimeUnit.MINUTES, AndroidSchedulers.mainThread())
    }

    override fun warmUp(): Single<Any> {
        // Nothing needs preparing, so the ignore token is emitted at once.
        return Single.just(Utilities.ignoreToken)
    }

    override fun printXReport(): Single<Any> {
        return RxHelper.notSupported()
    }

    override fun canPrintXReport(): Boolean {
        return false
    }

    override fun canRequestTips(): Boolean {
        return false
    }

    override fun requestTips(totalDiscounts: List<DiscountCalculator>?): Single<BigDecimal> {
        return RxHelper.notSupported()
    }

    override fun canAdjustTips(): Boolean {
        return false
    }


    override fun adjustTips(localData: PinPadLocalData?, tender: RestaurantOrderReceipt.ReceiptTender?): Single<PinPadLocalData> {
        return Single.error(PosFailThrowable(PosFailType.NOT_IMPLEMENTED))
    }

    override fun isConfigurable(): Boolean = true

    override fun isHidden(endpoint: ServerEndpoints.Endpoint?) = false

    override fun openConfiguration(activity: BaseActivity?) {
        // The dialog is bound to this instance and ignores the activity argument.
        SkyTechPinPadSettingsDialogShower(this).show()
    }

    override fun processPayment(receiptTender: RestaurantOrderReceipt.ReceiptTender, orderContextForPinPad: OrderContextForPinPad): Single<PinPadLocalData> {
        // The terminal is charged without the tip: a tender of 110.00 with tipAmount 10.00 sends
        // 100.00, and a null tip sends the full tender.
        val tenderAmount = if (receiptTender.tipAmount != null) {
            receiptTender.tenderAmount.minus(receiptTender.tipAmount)
        } else receiptTender.tenderAmount

        // A null reference number makes makeTransaction run a payment rather than a cancel.
        return startTransactionInternal(tenderAmount, null)
    }

    override fun processRefund(pinPadData: PinPadLocalData, orderContextForPinPad: OrderContextForPinPad): Single<PinPadLocalData> {
        // A refund is a cancel of the original transaction by its reference number, for the stored
        // amount; without that number it fails before any connection is opened.
        if (pinPadData.referenceNumber != null) {
            return startTransactionInternal(pinPadData.amount, pinPadData.referenceNumber)
        } else {
            return Single.error(PosFailThrowable(PosFailType.SKYTECH_CANNOT_REFUND_REF_NUMBER_NOT_FOUND))
        }
    }

    private fun startTransactionInternal(amountWithoutTip: BigDecimal, refNumber: String?): Single<PinPadLocalData> {
        val requestId = UUID.randomUUID().toString()
        val fragmentParams = SkyTechFragmentParams()
        fragmentParams.amount = amountWithoutTip

        // The fragment learns whether this is a refund only from whether a reference number was
        // given.
        fragmentParams.isRefund = refNumber != null

        val fragment = SkyTechStatusFragment.newInstance(requestId, fragmentParams)

        // This Single never emits on its own; creating it only captures its subscriber once
        // mergeWith subscribes, so the dismiss observer can later fail it.
        var cancelSignal: SingleSubscriber<in TransactionResult>? = null
        val cancellation = Single.create<TransactionResult> { subscriber -> cancelSignal = subscriber }

        val observer = object : NotificationCenter.NotificationObserver {
                    override fun didReceivedNotification(id: Int, vararg args: Any?) {
                        // On DISMISS, reading is cancelled and the fragment removed, then the
                        // captured subscriber is failed with USER_CANCELS_OPERATION; clearing it
                        // turns any later dismissal into a no-op.
                        if (id == NotificationCenter.DISMISS) {
                            removeFragmentAndCancelReading(fragment)

                            if (cancelSignal != null && !cancelSignal!!.isUnsubscribed()) {
                                cancelSignal?.onError(PosFailThrowable(PosFailType.USER_CANCELS_OPERATION))
                            }
                            cancelSignal = null
                        }
                    }
                }
        // Shown asynchronously on the main thread; the observer is registered only if an activity
        // is available, otherwise dismissal cannot cancel the flow.
        showFragment(observer, fragment)

        // The transaction result is merged with the cancellation Single and take(1) keeps
        // whichever finishes first, so a dismissal ends the flow with an error even while the
        // terminal call is still running.
        val flow = initConnection().flatMap { skpi ->
                    val result = makeTransaction(skpi, amountWithoutTip, refNumber)

                    // Result codes fall into three groups: the first list throws a card-refused
                    // error with the terminal message appended; the second prints the slip; any
                    // other code is passed on and turned into an error by handleTransactionResult.
                    when (result.rc) {
                        "90", "99", "Z1", "Z3" -> throw PosFailThrowable("${DeviceUtils.getPlainString(R.string.sky_tech_card_is_refused)} ${result.message}")
                        "00", "Y1", "Y3" -> {
                            //"Операция успешно завершена"
                            val lines = getLines(result)
                            val printer = HardwareRegister.getPrinterOrFiscalPrinter()
                            // The result is emitted only after printing completes; when no printer
                            // is registered the result passes on without printing.
                            return@flatMap printer?.printLines(lines, PrintManager.createDialogErrorHandler(null, true, false, "SkyTech Print"), settings.printType)?.map { result } ?: Single.just(result)
                        }
                        else -> Single.just(result)
                    }
                }
                // the cancel signal ends the flow with an error when the user dismisses the status fragment
                .mergeWith(cancellation)
                .take(1)
                .toSingle()
                .observeOnMain()
                .map { result -> handleTransactionResult(result) }

        // Whatever the outcome, the cleanup removes the dismiss observer on the main thread,
        // cancels card reading and removes the fragment.
        return flow.doOnEndOnce {
            ThreadUtils.runOnMainThread(Runnable {
                NotificationCenter.getInstance().removeObserver(observer, NotificationCenter.DISMISS)
            })
            removeFragmentAndCancelReading(fragment)
        }
    }

    private fun handleTransactionResult(result: TransactionResult): PinPadLocalData {
        // Uses the same success codes as startTransactionInternal; the stored amount is the one
        // the terminal reports, and tips are always zero.
        return when (result.rc) {
            "00", "Y1", "Y3" -> { //"Операция успешно завершена"
                PinPadLocalData().apply {
                    this.amount = result.amount
                    this.tipAmount = BigDecimal.ZERO
                    this.authCode = result.authCode
                    this.referenceNumber = result.rrn
                    this.additionalInfo = getAdditionalInfo(result)
                }
            }
            else -> {
                // The error text is the generic message, plus the terminal's message on a new line
                // when there is one.
                var errorMessage = DeviceUtils.getPlainString(R.string.connection_error_or_denied)

                if (result.message != null) {
                    errorMessage = errorMessage + "\n" + result.message
                }
                val posFail = PosFail.fromString(errorMessage)
                throw PosFailThrowable(posFail)
            }
        }
    }

    private fun removeFragmentAndCancelReading(fragment: BaseFragment) {
        // Cancellation failures are logged and swallowed so that the fragment is still removed.
        try {
            skpi?.cancelCardReading()
        } catch (ignored: Throwable) {
            AppLogger.logException(ignored)
        }

        tryToRemoveFragment(fragment)
    }


// ============================ INSTALL ======================================

    fun activationInternal(): Single<ServiceResult> {
        // Opens a fresh connection and runs activation on whatever thread emits it, bounded only
        // by initConnection's timeout.
        return initConnection().map { it.activation() }
    }

// ============================ INITIALIZE ======================================

    fun initializationInternal(): Single<ServiceResult> {
        // Same flow as activationInternal, but calls initialization.
        return initConnection().map { it.initialization() }
    }

// ============================ END SHIFT ======================================

    override fun onEndShift(): Single<Any> {
        // Reconciliation is bounded by 90 seconds on pinPadScheduler and delivered on the main
        // thread.
        return composeSchedulersTimeout(
                initConnection()
                        .flatMap { skpi ->
                            val errorHandler = PrintManager.createRetryErrorHandler(null, true, false, false, null)
                            val printer = HardwareRegister.getPrinterOrFiscalPrinter()
                            val reconciliation = skpi.reconciliation()
                            // With a printer, the print result is emitted; without one, the
                            // reconciliation result is emitted, and castToAny hides the
                            // difference.
                            return@flatMap printer?.printLines(getEndShiftLines(reconciliation), errorHandler, settings.printType) ?: Single.just(reconciliation)
                        }
                        .castToAny()
        )
    }

    private fun getEndShiftLines(result: ReconciliationResult?): List<String> {
        val lines = arrayListOf<String>()

        val application = Application.getInstance()
        val resources = application.resources

        if (result != null) {
            // Code 0 gives the success line and any other code the error line with that code
            // inserted, for example code 3 formats shift_end_error with 3; a null result yields an
            // empty list.
            var resultMsg = if (result.code == 0) resources.getString(R.string.shift_end_success) else null
            if (resultMsg == null) {
                resultMsg = DeviceUtils.getString(R.string.shift_end_error, result.code)
            }

            lines.add(resultMsg)
            lines.add(DeviceUtils.getString(R.string.bank_response_code, result.rc))
            lines.add("Rrn = ${result.rrn}")

            if (result.transactionLog != null && result.transactionLog.isNotEmpty()) {
                for (item in result.transactionLog) {
                    // One line per transaction log entry; a null message prints as the text null
                    // through the string template.
                    lines.add("${item.message}")
                }
            }
        }
        return lines
    }

// ============================ HELPERS ======================================

    private fun <T> composeSchedulersTimeout(single: Single<T>): Single<T> {
        // subscribeOn moves the connection and reconciliation work onto pinPadScheduler, so none
        // of it runs on the main thread.
        return single
                .timeout(90, TimeUnit.SECONDS, pinPadScheduler)
                .subscribeOn(pinPadScheduler)
                .observeOnMain()
    }

    // ========================= FRAGMENT ===============================
    private fun showFragment(obs: NotificationCenter.NotificationObserver, fragment: BaseFragment) {
        ThreadUtils.runOnMainThread(Runnable {
            val application = Application.getInstance()

            val activity = application?.currentActivity
            val fm = activity?.supportFragmentManager

            // With no current activity, or one already destroyed, nothing is shown and no observer
            // is registered, yet the transaction still proceeds.
            if (activity != null && fm != null && !activity.wasDestroyed()) {
                fragment.show(fm, fragment.logTag)
                NotificationCenter.getInstance().addObserver(obs, NotificationCenter.DISMISS)
            }
        })
    }

    private fun tryToRemoveFragment(fragment: BaseFragment) {
        // Posted to the main thread like showFragment, so a removal is queued after the show it
        // follows.
        ThreadUtils.runOnMainThread(Runnable {
            val application = Application.getInstance()
            val fm = application?.currentActivity?.supportFragmentManager
            // Removal is skipped when no activity is current or the fragment is already detached.
            if (fm != null && !fragment.isDetached) {
                fm.beginTransaction().remove(fragment).commit()
            }
        })
    }

    //=========================== TRANSACTIONS ==============================
    @Throws(RemoteException::class)
    internal fun makeTransaction(skpi: ISmartSkyPos,
                                 amount: BigDecimal,
                                 cancelRrn: String?): TransactionResult {
        if (cancelRrn == null)
            // Amounts are rounded to two decimals with HALF_DOWN: 10.125 becomes 10.12 and 10.126
            // becomes 10.13.
            return skpi.payment(TransactionParams(amount.setScale(2, BigDecimal.ROUND_HALF_DOWN)))
        else
            return skpi.cancel(TransactionParams(amount.setScale(2, BigDecimal.ROUND_HALF_DOWN), cancelRrn))
    }

    // печать
    fun getLines(result: TransactionResult): ArrayList<String> {
        val lines = arrayListOf<String>()

        val slip = result.slip

        // The slip is split on newline characters; a null slip yields an empty list.
        val slipLines = slip?.split("\n")
        if (slipLines != null)
            for (item in slipLines) {
                lines.add(item)
            }
        return lines
    }

    override fun test(errorHandler: ThrowableMapper?, deviceType: HardwareRegister.DeviceType?): Single<Any> {
        // testHostConnection runs only as a side effect; its result is discarded and the service
        // handle is what gets emitted.
        return initConnection()
                .doOnSuccess { it.testHostConnection() }.castToAny()
    }

    override fun onUserSelect(): SkyTechPinPad {
        return this
    }

    override fun tryLoad(id: String?, deviceType: HardwareRegister.DeviceType?): HardwareDevice? {
        // No device is ever loaded from an id; the shared instance is registered in the companion
        // instead.
        return null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, activity: Activity?, data: Intent?): Boolean {
        return false
    }

    override fun getId(): String {
        // Fixed identifier for this pin pad, separate from the display name below.
        return "SkyTechPinPad"
    }

    override fun getDisplayname(): String {
        return "SmartSkyPos"
    }

    val debugInfo: String
        get() = "nothing to say"

    companion object {

        var LOG_TAG = "SkyTechPinPad"
            private set

        const val spSettingsKey = "SKY_TECH_SETTINGS"
        const val SKY_TECH_INIT = "sky_tech_init"
        const val SKY_TECH_ACTIVATE = "sky_tech_activate"
        /**
         * Created when the companion is first initialized; the init block below then registers it
         * as a pin pad.
         */
        val instance = SkyTechPinPad()

        const val FISCAL_TAG_1085 = "MSPOS_1085"
        const val FISCAL_TAG_1086 = "MSPOS_1086"

        private const val STATE_CONNECTED_1 = 0
        private const val STATE_CONNECTED_2 = 2

        @SuppressLint("SimpleDateFormat")
        private val hashDateFormat = SimpleDateFormat("yyMMdd")

        init {
            HardwareRegister.registerPinPad(instance)
        }
    }

    private fun getAdditionalInfo(result: TransactionResult): String {
        // Every transaction field is collected into a map that is serialized to JSON for
        // additionalInfo; the FISCAL_TAG_1086 entry is added only if the hash step succeeds.
        val fiscalData = mutableMapOf<String, Any?>(
                "TransactionType" to result.type,
                "Amount" to result.amount,
                "DateTime" to result.datetime,
                "AcquirerId" to result.acquirerId,
                "Aid" to result.aid,
                "Rrn" to result.rrn,
                "AlternativeRrn" to result.alternativeRrn,
                "RrnOriginal" to result.rrnOriginal,
                "ApplicationLabel" to result.applicationLabel,
                "AuthCode" to result.authCode,
                "Cardholder" to result.cardholder,
                "Code" to result.code,
                "CvmResultsDescription" to result.cvmResultsDescription,
                "MerchantId" to result.merchantId,
                "Message" to result.message,
                "Pan" to result.pan,
                "PaySysName" to result.paySysName,
                "PosEntryModeDescription" to result.posEntryModeDescription,
                "TerminalId" to result.terminalId,
                "Rc" to result.rc,
                "Tsi" to result.getTSI(),
                "Tvr" to result.getTVR(),
                "type" to result.type,
                "bin" to result.bin,
                "sha256" to result.sha256
        )


        try {
            val formattedDateTime = hashDateFormat.format(result.datetime)

            // The hash input is alternativeRrn, authCode, merchantId and the formatted date joined
            // in that order with no separators.
            val hashSourceString = result.alternativeRrn + result.authCode + result.merchantId + formattedDateTime
            val digest = MessageDigest.getInstance("SHA-256")
            val sha256DigestValue = digest.digest(hashSourceString.toByteArray(StandardCharsets.UTF_8))
            val sha256Hex = SkyTechJavaHelper.bytesToHex(sha256DigestValue)

            // bin stays null when it is missing or not numeric, and the JSON below then holds a
            // literal null.
            var bin: Int? = null
            try {
                bin = result.bin!!.toInt()
            } catch (ignored: Throwable) {
                AppLogger.logException(PosFailThrowable("SkyTech: Failed to parse bin=${result.bin}"))
            }

            // Built by hand: bin 427600 with hash ab12 gives { "bin": 427600, "hash" : "ab12" }.
            val fiscalData1086 = "{ \"bin\": $bin, \"hash\" : \"$sha256Hex\" }"

            fiscalData[FISCAL_TAG_1086] = fiscalData1086

        } catch (ignored: Throwable) {
            // Any failure while formatting or hashing is logged, and the map is returned without
            // the 1086 entry.
            AppLogger.logException(ignored)
        }

        return JsonUtils.toJson(fiscalData)
    }
}
