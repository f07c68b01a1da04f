package com.ixtavex.ypos.terminal.hardware.tyro

import android.app.Activity
import android.content.Intent
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.auth.PosAccount
import com.ixtavex.ypos.terminal.auth.PosAccountNotExistsException
import com.ixtavex.ypos.terminal.common.misc.OperationStage
import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper
import com.ixtavex.ypos.terminal.common.network.ErrorHandler
import com.ixtavex.ypos.terminal.common.ui.AmountConverter
import com.ixtavex.ypos.terminal.common.ui.RxHelper
import com.ixtavex.ypos.terminal.common.ui.castToAny
import com.ixtavex.ypos.terminal.common.ui.flatMapOnScheduler
import com.ixtavex.ypos.terminal.common.ui.observeOnMainInTests
import com.ixtavex.ypos.terminal.common.ui.subscribeOnMain
import com.ixtavex.ypos.terminal.common.ui.unsubscribeAndRemove
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.AppSettings
import com.ixtavex.ypos.terminal.common.util.Clock
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.util.ThreadUtils
import com.ixtavex.ypos.terminal.common.util.Toaster
import com.ixtavex.ypos.terminal.common.util.Utilities
import com.ixtavex.ypos.terminal.core.PrintManager
import com.ixtavex.ypos.terminal.core.ServerEndpoints.Endpoint
import com.ixtavex.ypos.terminal.core.api.TerminalApi
import com.ixtavex.ypos.terminal.core.errors.PosFail
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.errors.PosFailType
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback
import com.ixtavex.ypos.terminal.core.models.OrderContextForPinPad
import com.ixtavex.ypos.terminal.core.models.PinPadLocalData
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt.ReceiptTender
import com.ixtavex.ypos.terminal.hardware.HardwareDevice
import com.ixtavex.ypos.terminal.hardware.HardwareRegister
import com.ixtavex.ypos.terminal.hardware.HardwareRegister.DeviceType
import com.ixtavex.ypos.terminal.hardware.PinPadPaymentService
import com.ixtavex.ypos.terminal.hardware.PrintMode
import com.ixtavex.ypos.terminal.hardware.receipt.ReceiptFormatter2
import com.ixtavex.ypos.terminal.order.activeorders.DiscountCalculator
import com.ixtavex.ypos.terminal.ui.base.BaseActivity
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.LinkedHashMap
import java.util.Locale
import rx.Single

/**
 * An implementation of our payment service that uses a Tyro PinPad.
 */
class TyroPinPad : PinPadPaymentService {

    companion object {
        const val LOG_TAG = "TyroPinPad"
        const val spSettingsKey = "TYRO_SETTINGS"

        const val udApiKey = "TYRO_API_KEY"

        //
        // the registration: this pinpad is registered at the HardwareRegister
        private val instance = TyroPinPad()

        /**
         * Runs once, when the companion is initialised, and registers the single shared instance.
         */
        init {
            HardwareRegister.registerPinPad(instance)
        }
    }

    /**
     * Loaded once per instance; when nothing is stored, a default TyroSettings is used and is
     * first written by saveSettings.
     */
    val settings by lazy {
        AppSettings.getObjectSetting(spSettingsKey, TyroSettings::class.java) ?: TyroSettings()
    }

    val stage = OperationStage()

    private val printType = PrintMode.NORMAL

    private val myScheduler = ThreadUtils.scheduler()

    override fun warmUp(): Single<Any> {
        //
        // noop
        return Single.just(Utilities.ignoreToken)
    }

    override fun processPayment(receiptTender: RestaurantOrderReceipt.ReceiptTender, orderContextForPinPad: OrderContextForPinPad): Single<PinPadLocalData> {
        AppLogger.logInfo(LOG_TAG, "processPayment")
        return processPaymentInternal(receiptTender, "purchase")
    }

    override fun processRefund(pinPadData: PinPadLocalData, orderContextForPinPad: OrderContextForPinPad): Single<PinPadLocalData> {
        AppLogger.logInfo(LOG_TAG, "processRefund")
        val amount = pinPadData.amount
        // A zero amount is rejected as well as null and negative ones; only a positive amount
        // reaches the pinpad.
        if (amount != null && amount > BigDecimal.ZERO) {
            // The refund tender carries only the amount from the stored pinpad data.
            val tender = ReceiptTender()
            tender.tenderAmount = amount
            return processPaymentInternal(tender, "refund")
        }
        val errorMsg = "Cannot do refund with invalid pinPadData.amount == null or below zero " + pinPadData.amount
        return Single.error(PosFailThrowable(errorMsg))
    }

    private fun processPaymentInternal(tender: ReceiptTender, type: String): Single<PinPadLocalData> {
        // Both are assigned inside Single.create, after the chain is built, and stay null if an
        // earlier step fails, which is why the finally block uses safe calls.
        var tyroDialog: TyroDialog? = null
        var resetCancellable: (() -> Unit)? = null

        val printer = HardwareRegister.getPrinterOrFiscalPrinter()

        return initTyroOperation()
            .flatMap {
                Single.create<Map<String, String>> { sub ->
                    TyroDialog(this@TyroPinPad, false) { D ->
                        D.setCancellable(true)
                        // Kept so the finally block can turn cancellation off again once the
                        // operation has ended.
                        resetCancellable = { D.setCancellable(false) }
                        D.setCancelSubscriber(sub)
                        val params = LinkedHashMap<String, Any>()
                        params["amount"] = AmountConverter.toMinorUnits(tender.tenderAmount).toString()
                        params["integratedReceipt"] = settings.integratedReceipts
                        if (printer != null) {
                            // The width is sent only when a printer exists.
                            params["integratedReceiptWidth"] = printer.getLineLength(printType)
                        }
                        // The first callback receives the receipts to print; the second delivers
                        // the final result and completes the Single.
                        D.tyroClient.execute(type, params, { simpleReceipt: Map<String, String> ->
                            if (settings.printMerchantCopy || simpleReceipt["signatureRequired"] == "true") {
                                printer?.let {
                                    simpleReceipt.forEach { entry ->
                                        if (!entry.key.lowercase().contains("signature")) {
                                            val lines = tyroReceiptToList(entry)
                                            // Each merchant print is subscribed on its own and not
                                            // awaited, so a print failure shows a dialog but does
                                            // not affect the payment result.
                                            it.printLines(lines, PrintManager.createPrintRequest(null, true, false, "Printing Tyro ${entry.key} receipt"), printType)
                                                    .doOnSuccess { AppLogger.logDebug(LOG_TAG, "Tyro receipt ${entry.key} printer lines count ${lines.size}") }
                                                    .subscribe({ Toaster.show(null, DeviceUtils.getString(R.string.printed_receipt_template, entry.key)) }, { AppLogger.logException(it); ErrorHandler.createErrorDialog(it) })
                                        }
                                    }
                                } ?: ErrorHandler.createErrorDialog(PosFailThrowable(PosFailType.NO_ACTIVE_PRINTER))
                            }
                        }, sub::onSuccess)
                    }.also {
                        it.show()
                        tyroDialog = it
                    }
                }
            }
            .flatMap { simpleReceipt ->
                if (settings.printCustomerCopy) {
                    // This print is chained, so the result is mapped only after the customer copy
                    // has printed, and an error from printLines reaches the caller.
                    if (simpleReceipt["customerReceipt"]?.isNotEmpty() == true) {
                        printer?.let {
                            val lines = tyroReceiptToList(simpleReceipt["customerReceipt"]!!)
                            it.printLines(lines, PrintManager.createPrintRequest(null, true, false, "Printing Tyro customerReceipt receipt"), printType)
                                    .map { AppLogger.logDebug(LOG_TAG, "Tyro receipt customerReceipt printer lines count ${lines.size}"); simpleReceipt }
                        } ?: ErrorHandler.createErrorDialog(PosFailThrowable(PosFailType.NO_ACTIVE_PRINTER)).let { Single.just(simpleReceipt) }
                    } else Single.just(simpleReceipt)
                } else Single.just(simpleReceipt)
            }
            .observeOnMainInTests()
            .map {
                // Any result other than "APPROVED", including a missing one, is turned into an
                // error.
                if (it["result"] == "APPROVED") {
                    PinPadLocalData(tender).apply {
                        try {
                            authCode = it["authorisationCode"]
                            referenceNumber = it["transactionReference"]
                        } catch (ex: Exception) {
                            AppLogger.logException(ex)
                        }
                    }
                } else {
                    throw PosFailThrowable(PosFail.fromDeviceError(type, "Failed, result is ${it["result"]}"))
                }
            }
            .withCleanup { {
                tyroDialog?.dismissDialog()
                resetCancellable?.invoke()
            } }
    }

    /**
     * Make sure that the tyro's ApiKey is set if required.
     */
    internal fun initTyroOperation(): Single<*> {
        // Deferred so the client source and the stored key are checked at subscription time rather
        // than when the chain is built.
        return Single.defer {
            // Only a PRODUCTION source with no stored key fetches TyroApiKey from the server;
            // every other case proceeds at once without a key.
            if (settings.iClientSource == TyroClientSource.PRODUCTION && getApiKey().isEmpty()) {
                Single.just("")
                        .flatMapOnScheduler(myScheduler, true) {
                            ApiCallback.observeForTerminal { mod ->
                                val t = mod.coreModule.api
                                t.getSystemSettings(listOf("TyroApiKey"))
                            }.doOnSuccess { TyroResponseHandler.applyApiKeyLookup(it, "TyroApiKey", this@TyroPinPad) }
                        }
                        .castToAny()
            } else {
                Single.just(Utilities.ignoreToken)
            }
        }
    }

    private fun tyroReceiptToList(entry: Map.Entry<String, String>) = tyroReceiptToList(entry.value)

    /**
     * Empty lines become a single space, so "A\n\nB" gives ["A", " ", "B"].
     */
    private fun tyroReceiptToList(s: String) = s.split("\n")
            .map { if (it.isEmpty()) " " else it }

    override fun canPrintXReport(): Boolean {
        return false
    }

    override fun printXReport(): Single<Any> {
        return RxHelper.notSupported<Any>()
    }

    override fun canAdjustTips(): Boolean {
        return false
    }

    override fun adjustTips(data: PinPadLocalData, tender: ReceiptTender): Single<PinPadLocalData> {
        return RxHelper.notSupported<Any>().cast(PinPadLocalData::class.java)
    }

    override fun onEndShift(): Single<Any> {
        // the dialog is created per call and dismissed when the operation finishes
        var tyroDialog: TyroDialog? = null
        var resetCancellable: (() -> Unit)? = null

        return Single.just("")
            .flatMapOnScheduler(myScheduler) {
                initTyroOperation()
                    .flatMap {
                        Single.create<Map<*, *>> { subscriber ->
                            TyroDialog(this@TyroPinPad, false) { D ->
                                D.setCancellable(true)
                                resetCancellable = { D.setCancellable(false) }
                                D.setCancelSubscriber(subscriber)
                                // No receipt callback is passed, so nothing is printed during the
                                // report; printing happens afterwards only when printReports is
                                // set.
                                D.tyroClient.execute("reconciliationReport",
                                        mapOf("reportType" to "summary",
                                                "reportFormat" to "txt",
                                                "terminalBusinessDay" to SimpleDateFormat("yyyyMMdd", Locale.US).format(Clock.now())), null, subscriber::onSuccess)
                            }.also { it.show(); tyroDialog = it }
                        }
                    }
                    .subscribeOnMain()
                    .observeOnMainInTests()
                    .map {
                        // Reconciliation signals success with "success", unlike the "APPROVED"
                        // result checked for payments.
                        if (it["result"] == "success") {
                            it
                        } else {
                            throw PosFailThrowable(PosFail.fromDeviceError("", "Failed, result is ${it["result"]} ${it["error"]}"))
                        }
                    }
                    .withCleanup { {
                        tyroDialog?.dismissDialog()
                        resetCancellable?.invoke()
                    } }
            }
            .flatMap { if (settings.printReports) printReportInternal(it) else Single.just(it) }.castToAny()
    }

    private fun printReportInternal(Z: Map<*, *>): Single<Map<*, *>> {
        val printer = HardwareRegister.getPrinterOrFiscalPrinter()
        // Without a printer an error dialog is shown, but the report map is still returned, so
        // ending the shift still succeeds.
        if (printer == null) {
            ErrorHandler.createErrorDialog(PosFailThrowable(PosFailType.NO_ACTIVE_PRINTER))
        } else {
            // The report text must be a String under "data"; a missing or non-string value makes
            // the cast throw.
            return printer.printLines(ReceiptFormatter2.alignLines(Z["data"] as String),
                            PrintManager.createPrintRequest(null, false, true, DeviceUtils.getString(R.string.printing_of_tyro_report)),
                            printType)
                    .map { Z }
        }
        return Single.just(Z)
    }

    override fun canRequestTips(): Boolean {
        return false
    }

    override fun requestTips(tipCalculator: List<DiscountCalculator>): Single<BigDecimal> {
        return RxHelper.notSupported<Any>().cast(BigDecimal::class.java)
    }

    override fun openConfiguration(activity: BaseActivity) {
        //
        // dialog that allows to set it up...
        TyroSettingsPresenter(this).showSettingsDialog()
    }

    override fun test(mapper: ThrowableMapper, deviceType: DeviceType): Single<Any> {
        // only checks that the Tyro operation can be initialised
        val token = OperationStage.DelayedRemover()
        val singleToken = stage.runAsSingle("test", token)
        return singleToken.flatMap { initTyroOperation() }.unsubscribeAndRemove(token).castToAny()
    }

    override fun isHidden(endpoint: Endpoint): Boolean {
        // outside beta builds only endpoint 4 is shown
        return if (BuildFlags.isBetaEnabled()) false
        else endpoint.id != 4
    }


    //
    // settings for the Tyro
    //

    fun saveSettings(function: TyroSettings.() -> Unit) {
        // The cached settings object is changed in place and then persisted, so later reads see
        // the change without reloading.
        function(settings)
        AppSettings.setObjectSetting(spSettingsKey, settings)
    }

    fun getApiKey(): String {
        // The unqualified udApiKey here resolves to the instance property below, not the companion
        // constant, so the key is read under the constant plus the current client source name.
        return PosAccount.getUserDataOrNull(udApiKey) ?: ""
    }

    @Throws(PosAccountNotExistsException::class)
    internal fun putApiKey(apiKey: String) {
        // The key is written under the same per-client-source name that getApiKey reads, so
        // changing iClientSource afterwards leaves this value unused until the source is switched
        // back.
        PosAccount.setUserData(udApiKey, apiKey)
    }

    // the api key is stored per client source
    internal val udApiKey: String
        get() = TyroPinPad.udApiKey + settings.iClientSource.name


    //
    // some default implementation of the service
    //

    override fun onUserSelect() = this

    override fun onActivityResult(requestCode: Int, resultCode: Int, activity: Activity, data: Intent?): Boolean = false

    override fun tryLoad(deviceId: String, deviceType: DeviceType): HardwareDevice? = null

    override fun isConfigurable(): Boolean = true

    fun getDebugInfo(): String = "nothing to say"

    override fun getId(): String = "TYRO"

    override fun getDisplayname() = "Tyro"

}
