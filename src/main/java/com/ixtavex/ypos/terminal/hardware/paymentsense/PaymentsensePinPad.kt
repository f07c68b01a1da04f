/*
 * Connects the POS to a card terminal service over an HTTP API and runs it as a single registered
 * pin pad. Sales and refunds go through processPaymentInternal, which posts a transaction and
 * shows a status dialog. A cancel notification from that dialog turns into a cancel call, and the
 * returned request id goes to PaymentsenseTransactionHandler. End of shift posts an end-of-day
 * report and keeps its request id per terminal in app settings through ReportDao. It then polls
 * each kept id until the report is finished, uploads all stored reports to the backend in one call
 * and deletes them. The API client is built lazily, cached in a field, and a background loop pings
 * the terminal each minute.
 */
package com.ixtavex.ypos.terminal.hardware.paymentsense

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.google.gson.reflect.TypeToken
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.auth.PosAccount
import com.ixtavex.ypos.terminal.common.RequestCodes
import com.ixtavex.ypos.terminal.common.application.Application
import com.ixtavex.ypos.terminal.common.misc.DelayedHandler
import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper
import com.ixtavex.ypos.terminal.common.network.ErrorHandler
import com.ixtavex.ypos.terminal.common.ui.AmountConverter
import com.ixtavex.ypos.terminal.common.ui.RxHelper
import com.ixtavex.ypos.terminal.common.ui.castToAny
import com.ixtavex.ypos.terminal.common.ui.retryPolicy
import com.ixtavex.ypos.terminal.common.ui.flatMapOnScheduler
import com.ixtavex.ypos.terminal.common.ui.supplyWithErrorHandling
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.AppSettings
import com.ixtavex.ypos.terminal.common.util.JsonUtils
import com.ixtavex.ypos.terminal.common.util.NotificationCenter
import com.ixtavex.ypos.terminal.common.util.Notifications
import com.ixtavex.ypos.terminal.common.util.PosHelper
import com.ixtavex.ypos.terminal.common.util.Ref
import com.ixtavex.ypos.terminal.common.util.Toaster
import com.ixtavex.ypos.terminal.common.util.Utilities
import com.ixtavex.ypos.terminal.core.errors.PosFail
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.errors.PosFailType
import com.ixtavex.ypos.terminal.core.models.OrderContextForPinPad
import com.ixtavex.ypos.terminal.core.models.PaymentsenseReportCollection
import com.ixtavex.ypos.terminal.core.models.PinPadLocalData
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback
import com.ixtavex.ypos.terminal.core.ServerEndpoints
import com.ixtavex.ypos.terminal.hardware.HardwareDevice
import com.ixtavex.ypos.terminal.hardware.HardwareRegister
import com.ixtavex.ypos.terminal.hardware.PinPadPaymentService
import com.ixtavex.ypos.terminal.hardware.paymentsense.models.PSCreds
import com.ixtavex.ypos.terminal.hardware.paymentsense.models.PSPostReportRequest
import com.ixtavex.ypos.terminal.hardware.paymentsense.models.PSPostTransactionRequest
import com.ixtavex.ypos.terminal.hardware.paymentsense.models.PSReport
import com.ixtavex.ypos.terminal.hardware.paymentsense.models.PSRequestResponse
import com.ixtavex.ypos.terminal.hardware.paymentsense.models.PSTransactionType
import com.ixtavex.ypos.terminal.hardware.paymentsense.models.PaymentsenseSettings
import com.ixtavex.ypos.terminal.order.activeorders.DiscountCalculator
import com.ixtavex.ypos.terminal.ui.base.BaseActivity
import java.math.BigDecimal
import java.net.ProtocolException
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Credentials
import okhttp3.Interceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import rx.Observable
import rx.Scheduler
import rx.Single
import rx.functions.Action0
import rx.functions.Func1

/**
 * The constructor is private, so the companion's single instance is the one registered with
 * HardwareRegister and returned by getInstance.
 */
class PaymentsensePinPad private constructor() : PinPadPaymentService {
    /**
     * Cached client, filled by createNewApiClient and cleared only by resetApiSettings; until then
     * getApiClient reuses it, even if the credentials or override settings change.
     */
    private var apiClient: PaymentSenseApi? = null
    val scheduler: Scheduler = PosHelper.getUiSupplementaryScheduler()!!
    /**
     * checkHandler compares the current looper with this handler's looper, so any ReportDao method
     * that calls it throws when run on any other thread.
     */
    val handler: DelayedHandler = PosHelper.getUiSupplementaryHandler()!!
    val dao = ReportDao()
    /**
     * Every assignment is persisted through save(), so replacing settings in onActivityResult also
     * stores them.
     */
    var settings: PaymentsenseSettings = PaymentsenseSettings.load()
        set(value) {
            field = value
            field.save()
        }
    /**
     * Makes sure only one ping loop runs; the loop resets it when it ends or fails, so a later
     * call can start it again.
     */
    private val pingStarted = AtomicBoolean(false)

    /**
     * With a null activity, or one without a fragment manager, no dialog is shown and nothing
     * happens.
     */
    override fun openConfiguration(activity: BaseActivity?) {
        val fragmentManager = activity?.supportFragmentManager
        val dialog = PaymentsenseSettingsDialog.newInstance(settings)
        if (fragmentManager != null) {
            dialog.show(fragmentManager, dialog.logTag)
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        activity: Activity?,
        data: Intent?
    ): Boolean {
        // Only the settings request code is handled, and it is reported as consumed even when the
        // dialog was cancelled or returned no data; other codes return false so other devices can
        // handle them.
        if (requestCode == RequestCodes.PAYMENTSENSE_SETTINGS) {
            if (resultCode != Activity.RESULT_OK || data == null) {
                return true
            }
            settings = JsonUtils.fromJson(
                data?.getStringExtra("EXTRA_PAYMENTSENSE_SETTIGNS"),
                PaymentsenseSettings::class.java
            )
            // Pinging starts only when castle reports are enabled; if a loop is already running,
            // startDevicePingingIfNeeded leaves it alone.
            if (settings.terminalCastleReports) {
                startDevicePingingIfNeeded()
            }
            NotificationCenter.getInstance()
                .postNotificationName(NotificationCenter.hardwareConfigurationChanged, this)
            return true
        }
        return false
    }

    /**
     * Fails with the not-configured error when the terminal id or currency is missing, before any
     * client is built or network call is made.
     */
    override fun test(listener: ThrowableMapper?, type: HardwareRegister.DeviceType?): Single<Any> {
        val single = checkTerminalIsSet()
            .flatMap { getApiClient() }
            .flatMap { api ->
                api.getTerminals()
                    .mapUnsuccessfulResponse()
                    .doOnSuccess { response ->
                        val terminals = response?.terminals
                        // Only an empty list fails; a null terminals field passes the test.
                        if (terminals != null && terminals.isEmpty()) {
                            throw PosFailThrowable("No paymentsense terminals is available")
                        }
                    }
            }
            .cast(Any::class.java)
        return single.handleErrors()
    }

    /**
     * Starts pinging as a side effect and completes at once without contacting the terminal.
     */
    override fun warmUp(): Single<Any> {
        startDevicePingingIfNeeded()
        return Single.just(Utilities.ignoreToken)
    }

    override fun onUserSelect(): HardwareDevice {
        startDevicePingingIfNeeded()
        return this
    }

    override fun processPayment(
        receiptTender: RestaurantOrderReceipt.ReceiptTender,
        orderContextForPinPad: OrderContextForPinPad
    ): Single<PinPadLocalData> {
        // checkTerminalIsSet runs first, so the currency is known to be non-null when the request
        // is built below.
        return checkTerminalIsSet()
            .flatMap {
                processPaymentInternal(
                    PSPostTransactionRequest(
                        PSTransactionType.SALE,
                        AmountConverter.toMinorUnits(receiptTender.tenderAmount),
                        settings.terminalCurrency!!
                    ),
                    PinPadLocalData(receiptTender)
                )
            }
    }

    /**
     * Runs one sale or refund from posting to completion; the cancel observer and the three refs
     * are local, so each call has its own state.
     */
    private fun processPaymentInternal(
        request: PSPostTransactionRequest,
        data: PinPadLocalData
    ): Single<PinPadLocalData> {
        // Local id that ties together the status fragment, the cancel notifications it sends and
        // the finished notification posted at the end.
        val pinPadTransactionId = UUID.randomUUID().toString()
        val apiRef = Ref<PaymentSenseApi>(null)
        val requestIdRef = Ref<String>(null)
        // Becomes true only after a cancel call succeeds; a second cancel press then shows a
        // waiting toast instead of sending the call again.
        val cancelRequested = Ref<Boolean>(false)

        // Cancels the running transaction when the pin pad dialog asks for it
        val cancelObserver = object : NotificationCenter.NotificationObserver {
            override fun didReceivedNotification(notificationId: Int, objects: Array<out Any?>?) {
                // Notifications for other transactions are ignored, because the first object must
                // equal this transaction's id.
                if (notificationId == NotificationCenter.pinPadCancelRequested && objects!![0] == pinPadTransactionId) {
                    // requestIdRef stays null until postTransaction succeeds, so a cancel pressed
                    // earlier ends in the error dialog below.
                    if (requestIdRef.value != null) {

                        if (cancelRequested.value == true) {
                            Toaster.show(null as Context?, R.string.waiting)
                            return
                        }

                        getApiClient()
                            .flatMap { api ->
                                api.cancelTransaction(settings.terminalId, requestIdRef.value)
                            }
                            .onErrorResumeNext {
                                // a 204 reply arrives as ProtocolException and counts as success
                                if (it is ProtocolException) {
                                    if (it.message?.contains("204") == true) {
                                        return@onErrorResumeNext Single.just<Any>(Utilities.ignoreToken)
                                    }
                                }
                                return@onErrorResumeNext Single.error(it)
                            }
                            .mapUnsuccessfulResponse()
                            .handleErrors()
                            .subscribe({
                                // Set only on success; after a failed cancel call a later press
                                // can retry it.
                                cancelRequested.value = true
                            }, {
                                AppLogger.logException(it)
                                ErrorHandler.createErrorDialog(it)
                            })
                    } else {
                        val error = PosFailThrowable("Cannot cancel transaction: it is'nt created")
                        AppLogger.logException(error)
                        ErrorHandler.createErrorDialog(error)
                    }
                }
            }
        }

        return checkTerminalIsSet()
            .flatMap { getApiClient() }
            .flatMapOnScheduler(scheduler) {
                // Kept so the transaction handler below can reuse the same client.
                apiRef.value = it
                it.postTransaction(settings.terminalId, request)
                    .mapUnsuccessfulResponse()
            }
            .doOnSuccess {
                // The dialog is shown, and the cancel observer registered, only when a current
                // activity exists and is not finishing; without it the transaction runs with no
                // way to cancel it.
                PosHelper.runOnUiThread {
                    val activity = Application.getInstance()?.getCurrentActivity()
                    val fragmentManager = activity?.supportFragmentManager
                    if (fragmentManager != null && !activity!!.isFinishing) {
                        val dialog = PaymentsenseStatusFragment.newInstance(pinPadTransactionId)
                        dialog.show(fragmentManager, dialog.logTag)
                        NotificationCenter.getInstance()
                            .addObserver(cancelObserver, NotificationCenter.pinPadCancelRequested)
                    }
                }
            }
            .flatMap {
                // The request id is stored before PaymentsenseTransactionHandler starts, so a cancel can
                // target it while the transaction runs.
                requestIdRef.value = it.requestId
                // The Single from createPaymentSingle becomes the payment result; apiRef and
                // requestIdRef were both set by the earlier steps.
                PaymentsenseTransactionHandler(
                    apiRef.value!!,
                    requestIdRef.value!!,
                    data,
                    settings,
                    pinPadTransactionId
                ).createPaymentSingle()
            }
            .doAfterTerminate(Action0 {
                // doAfterTerminate fires on success and on error alike, so the finished
                // notification is always posted and the observer removed, even if it was never
                // added.
                PosHelper.runLater {
                    Notifications.post(NotificationCenter.pinPadTransactionFinished, pinPadTransactionId)
                    Notifications.removeObserver(cancelObserver, NotificationCenter.pinPadCancelRequested)
                }
            })
            .handleErrors()
    }

    private fun checkTerminalIsSet(): Single<Any> {
        // The check runs at subscription time, so it reads whatever settings hold at that moment.
        return Single.fromCallable {
            if (settings.terminalId == null || settings.terminalCurrency == null) {
                throw PosFailThrowable(PosFail.fromHardwareIsNotConfigured(HardwareRegister.DeviceType.PIN_PAD))
            }
            Utilities.ignoreToken
        }
    }

    /**
     * Tip adjustment is not available here; canAdjustTips returns false to match.
     */
    override fun adjustTips(data: PinPadLocalData?, tender: RestaurantOrderReceipt.ReceiptTender?): Single<PinPadLocalData> {
        return RxHelper.notImplemented()
    }

    override fun isHidden(endpoint: ServerEndpoints.Endpoint?): Boolean {
        return when (endpoint?.id ?: 0) {
            // A null endpoint counts as id 0 and is hidden.
            0, 6, 7 -> true
            else -> false
        }
    }

    /**
     * Reuses the stored pinPadData, so the handler gets the original payment data together with
     * the refund request.
     */
    override fun processRefund(
        pinPadData: PinPadLocalData,
        orderContextForPinPad: OrderContextForPinPad
    ): Single<PinPadLocalData> {
        // Fails before the terminal check or any network call, because the amount is needed to
        // build the refund request.
        if (pinPadData.amount == null) {
            return Single.error(PosFailThrowable("Cannot do refund with invalid pinPadData.amount == null"))
        }
        return checkTerminalIsSet()
            .flatMap {
                processPaymentInternal(
                    PSPostTransactionRequest(
                        PSTransactionType.REFUND,
                        AmountConverter.toMinorUnits(pinPadData.amount),
                        settings.terminalCurrency!!
                    ),
                    pinPadData
                )
            }
    }

    /**
     * Posts an end-of-day report, polls every stored request id for this terminal until its report
     * is finished, uploads all stored reports and then deletes them locally.
     */
    override fun onEndShift(): Single<Any> {
        val apiRef = Ref<PaymentSenseApi>(null)
        val single = getApiClient()
            .flatMapOnScheduler(scheduler) {
                apiRef.value = it
                // The new request id is stored before polling starts, so if polling or upload
                // fails, the next end of shift picks up the same id again from the DAO.
                it.postReport(settings.terminalId, PSPostReportRequest("END_OF_DAY"))
                    .mapUnsuccessfulResponse()
                    .observeOn(scheduler)
                    .doOnSuccess { response ->
                        dao.addRequestId(response)
                    }
            }
            .observeOn(scheduler)
            .flatMap {
                // Polls are chained one after another. For example, with ids A (already stored as
                // finished and complete) and B, A returns the seed unchanged and B is chained onto
                // it, so only B is fetched.
                var result: Single<Any> = Single.just(Utilities.ignoreToken)
                for (requestId in dao.getRequestIds(settings.terminalId!!)) {
                    result = processReportId(requestId, result, apiRef)
                }
                result
            }
            .flatMapOnScheduler(scheduler) {
                // Ids whose report was never stored are skipped, so only reports that finished
                // polling are uploaded.
                val list = ArrayList<PSReport>()
                for (requestId in dao.getRequestIds(settings.terminalId!!)) {
                    val report = dao.getReport(requestId)
                    if (report != null) {
                        list.add(report)
                    }
                }
                if (list.isEmpty()) {
                    AppLogger.logException(PosFailThrowable("PaymentsensePinPad Strange empty zReportsToSync "))
                    Single.just<Any>(Utilities.ignoreToken).castToAny()
                } else {
                    // we will sync multiple reports with one network call
                    ApiCallback.fromSession {
                        it.coreModule.api.savePaymentsenseData(PaymentsenseReportCollection.multiple(list))
                    }
                        .mapUnsuccessfulResponse()
                        .observeOn(scheduler)
                        .doOnSuccess {
                            AppLogger.logDebug(
                                LOG_TAG,
                                "synced ${list.size} reports with our api, let's delete them from local storage"
                            )
                            // Each removal deletes both the id from the terminal's set and the
                            // stored report JSON.
                            for (report in list) {
                                dao.removeReport(report, settings.terminalId!!)
                            }
                        }
                        .castToAny()
                }
            }
            .timeout(3L, TimeUnit.MINUTES)
        return single.handleErrors().castToAny()
    }

    // Polls the report until it is finished, then stores it
    private fun processReportId(
        requestId: String,
        result: Single<Any>,
        apiRef: Ref<PaymentSenseApi>
    ): Single<Any> {
        // A report that is stored as finished but whose result is not complete is polled again.
        val report = dao.getReport(requestId)
        val lastNotification = report?.notifications?.lastOrNull()
        if (lastNotification == kReportFinished && report?.reportResult == kReportComplete) {
            return result
        }
        val single = result
            .toObservable()
            .flatMap(Func1<Any, Observable<PSReport>> {
                // Each fetch goes through supplyWithErrorHandling, and repeatWhen issues the next
                // fetch one second after the previous one; take(60) caps one report at 60 fetches.
                supplyWithErrorHandling(
                    { apiRef.value?.getReport(settings.terminalId, requestId)?.mapUnsuccessfulResponse() },
                    retryPolicy(),
                    "",
                    scheduler
                )
                    .toObservable()
                    .repeatWhen { it.delay(1L, TimeUnit.SECONDS) }
                    .take(60)
                    .doOnNext { it.requestId = requestId }
            })
            .filter(Func1<PSReport, Boolean> { it.notifications?.lastOrNull() == kReportFinished })
            .take(1)
            .toSingle()
            .observeOn(scheduler)
            .doOnSuccess {
                dao.saveReport(it)
                AppLogger.logDebug(LOG_TAG, "saved ZReport $requestId")
            }
        return single.castToAny()
    }

    /**
     * Only asks the terminal to run an X balance report; nothing is polled, stored or uploaded.
     */
    override fun printXReport(): Single<Any> {
        val single = checkTerminalIsSet()
            .flatMap { getApiClient() }
            .flatMap { it.postReport(settings.terminalId, PSPostReportRequest("X_BALANCE")).mapUnsuccessfulResponse() }
        return single.handleErrors().castToAny()
    }

    private fun checkHandler() {
        if (Looper.myLooper() != handler.looper) {
            throw PosFailThrowable("PaymentsensePinPad operates on wrong thread ${Thread.currentThread()}")
        }
    }

    /**
     * Credentials are picked in this order: cached client, override settings, credentials stored
     * in account user data, then backend system settings.
     */
    fun getApiClient(): Single<PaymentSenseApi> {
        val client = apiClient
        if (client != null) {
            return Single.just(client)
        }
        if (settings.overrideCredentials) {
            // Override credentials are never stored in user data, but the built client is still
            // cached.
            return Single.just(createNewApiClient(PSCreds(settings.overrideHostUrl, settings.overrideApiKey)))
        }
        return Single.fromCallable {
            val stored = PosAccount.getUserData(udPaymentsenseKey)
            // A missing or empty stored value becomes empty credentials, which then go through the
            // same validity check as stored ones.
            if (stored.isNullOrEmpty()) {
                PSCreds("", "")
            } else {
                JsonUtils.fromJson(stored, PSCreds::class.java)
            }
        }
            .flatMap { creds ->
                if (creds != null && creds.isValid()) {
                    Single.just(creds)
                } else {
                    val hostKey = "PaymentsenseHost"
                    val apiKeyKey = "PaymentsenseApiKey"
                    ApiCallback.fromSession { it.coreModule.api.getSystemSettings(listOf(hostKey, apiKeyKey)) }
                        .map { response ->
                            val parsed = PSCreds("", "")
                            val lookups = response?.value
                            if (lookups != null) {
                                // Unexpected names are logged and skipped, so they do not fail the
                                // lookup.
                                for (dto in lookups) {
                                    when (dto.name) {
                                        hostKey -> parsed.host = dto.value
                                        apiKeyKey -> parsed.apiKey = dto.value
                                        else -> AppLogger.logException(
                                            PosFailThrowable("unknown and unwanted name " + dto.name + " ")
                                        )
                                    }
                                }
                            }
                            parsed
                        }
                        .map { parsed ->
                            if (!parsed.isValid()) {
                                // Fails with the settings-not-set error when the backend lacks
                                // either value; nothing is stored in that case.
                                throw PosFailThrowable(PosFailType.PAYMENTSENSE_SETTINGS_NOT_SET)
                            }
                            // Valid credentials are stored, so later builds skip the backend call
                            // until resetApiSettings clears them.
                            PosAccount.setUserData(udPaymentsenseKey, JsonUtils.toJson(parsed))
                            parsed
                        }
                }
            }
            .map { createNewApiClient(it) }
    }

    /**
     * Replaces the cached client each time it runs, so the latest credentials win.
     */
    private fun createNewApiClient(creds: PSCreds): PaymentSenseApi {
        apiClient = Retrofit.Builder()
            .baseUrl(creds.host!!)
            .client(PosHelper.createHttpClient(Interceptor { chain ->
                val request = chain.request().newBuilder()
                    .header("Authorization", Credentials.basic("usr", creds.apiKey!!))
                    .header("Accept", "application/connect.v1+json")
                    .header("Content-Type", "application/json")
                    .header("Host", creds.host!!.replace("https://", ""))
                    .build()
                chain.proceed(request)
            }))
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(JsonUtils.getIdentityGson()))
            .build()
            .create(PaymentSenseApi::class.java)
        return apiClient!!
    }

    /**
     * Clears both the cache and the stored credentials, so the next getApiClient builds a new
     * client from override settings or fetches fresh credentials from the backend.
     */
    fun resetApiSettings() {
        apiClient = null
        PosAccount.setUserData(udPaymentsenseKey, "")
    }

    override fun requestTips(tipsVariants: List<DiscountCalculator>): Single<BigDecimal> {
        // Always fails, matching canRequestTips returning false.
        return RxHelper.notSupported<Any>().cast(BigDecimal::class.java)
    }

    fun startDevicePingingIfNeeded() {
        // compareAndSet lets only the first caller start the loop, even when several callers
        // arrive at once.
        if (!pingStarted.compareAndSet(false, true)) {
            AppLogger.logDebug(LOG_TAG, "startDevicePingingIfNeeded already started")
            return
        }
        AppLogger.logDebug(LOG_TAG, "startDevicePingingIfNeeded starting ...")
        // concatMap waits for each ping to finish before starting the next, so pings never overlap
        // even when one takes longer than the interval.
        Observable.interval(60L, TimeUnit.SECONDS, PosHelper.getBackgroundScheduler())
            .concatMap(Func1<Long, Observable<Any>> {
                val terminalId = settings.terminalId
                // Checked on each tick: the ping is sent only while this device is the registered
                // pin pad, a terminal id is set and castle reports are enabled; otherwise the tick
                // does nothing.
                if (HardwareRegister.getPinPad() == this && terminalId != null && settings.terminalCastleReports) {
                    getApiClient()
                        .flatMap { api -> api.getTerminal(terminalId) }
                        .mapUnsuccessfulResponse()
                        .map { Any() }
                        .onErrorReturn { Any() }
                        .toObservable()
                        .take(1)
                } else {
                    Observable.empty<Any>()
                }
            })
            .subscribe({
                AppLogger.logDebug(LOG_TAG, "Ping ps terminal done")
            }, {
                AppLogger.logError(LOG_TAG, "Failed to ping, finishing")
                AppLogger.logException(it)
                // Clearing the flag lets a later warmUp, onUserSelect or settings change start the
                // loop again.
                pingStarted.set(false)
            }, {
                AppLogger.logInfo(LOG_TAG, "Ping ps terminal ended, finishing")
                pingStarted.set(false)
            })
    }

    override fun canAdjustTips(): Boolean {
        return false
    }

    override fun canPrintXReport(): Boolean {
        return true
    }

    override fun canRequestTips(): Boolean {
        return false
    }

    fun getDebugInfo(): String {
        return "Nothing to say"
    }

    override fun getDisplayname(): String {
        return "Paymentsense"
    }

    override fun getId(): String {
        return "PAYMENTSENSE"
    }

    override fun isConfigurable(): Boolean {
        return true
    }

    /**
     * Always returns null, so this device is never built from a stored config string.
     */
    override fun tryLoad(config: String?, type: HardwareRegister.DeviceType?): HardwareDevice? {
        return null
    }

    /**
     * Stores, under app settings, one JSON set of request ids per terminal (key prefix plus
     * terminal id) and each report's JSON under its own key built from the request id.
     */
    inner class ReportDao {
        fun saveReport(psReport: PSReport) {
            checkHandler()

            AppSettings.setStringSetting(
                reportKey(psReport.requestId!!),
                JsonUtils.getIdentityGson().toJson(psReport)
            )
        }

        fun removeReport(psReport: PSReport, terminalId: String) {
            removeRequestId(psReport.requestId!!, terminalId)
        }

        /**
         * The id set is rewritten only when the id was present, but the report key is removed
         * either way.
         */
        fun removeRequestId(requestId: String, terminalId: String) {
            checkHandler()

            val requestIds = getRequestIds(terminalId)
            if (requestIds.remove(requestId)) {
                saveRequestIds(requestIds, terminalId)
            }
            AppSettings.removeSetting(reportKey(requestId))
        }

        fun reportKey(requestId: String): String {
            return "PS_Z_REPORT_$requestId"
        }

        /**
         * Needs a configured terminal id and a response with a request id; adding an id that is
         * already present leaves the set unchanged but saves it again.
         */
        fun addRequestId(response: PSRequestResponse?) {
            val terminalId = settings.terminalId!!
            val requestIds = getRequestIds(terminalId)
            requestIds.add(response!!.requestId!!)
            saveRequestIds(requestIds, terminalId)
        }

        fun saveRequestIds(newSet: HashSet<String>, terminalId: String) {
            checkHandler()

            AppSettings.setStringSetting(requestIdsKey(terminalId), JsonUtils.toJson(newSet))
        }

        /**
         * Returns a fresh copy, so callers can change it freely; a missing setting gives an empty
         * set.
         */
        fun getRequestIds(terminalId: String): HashSet<String> {
            checkHandler()

            val fetched = AppSettings.getTypedSetting<Set<String>>(requestIdsKey(terminalId), JsonUtils.STRING_SET_TYPE)
                ?: HashSet<String>(0)
            return HashSet(fetched)
        }

        private fun requestIdsKey(terminalId: String): String {
            return "$spZReportRequestIdsKey$terminalId"
        }

        /**
         * Unlike the other DAO reads, this one does not call checkHandler; a missing or blank
         * value gives null.
         */
        fun getReport(requestId: String): PSReport? {
            val report = AppSettings.getStringSetting(reportKey(requestId), null)
            val gson = JsonUtils.getIdentityGson()
            return if (!report.isNullOrBlank()) {
                gson.fromJson<PSReport>(report, object : TypeToken<PSReport>() {}.type)
            } else {
                null
            }
        }

        /**
         * Scans every preference key with the id-set prefix and pairs each stored id with its
         * report, or with null when no report is stored, sorted by terminal id.
         */
        fun getAllTerminalRequests(): List<TerminalRequests> {
            val keys = AppSettings.getPreferences().all.keys
            return keys.asSequence()
                .filter { it.startsWith(spZReportRequestIdsKey) }
                .map { spKey ->
                    val set = AppSettings.getTypedSetting<Set<String>>(spKey, JsonUtils.STRING_SET_TYPE)
                        ?: HashSet<String>(0)
                    // For example, the key PS_Z_REPORT_REQUEST_IDS_T1 gives terminal id T1.
                    val terminalId = spKey.substring(spZReportRequestIdsKey.length)
                    val requestResults = set.map {
                        PsRequestResult(it, getReport(it))
                    }
                    TerminalRequests(terminalId, requestResults)
                }
                .sortedBy { it.terminalId }
                .toList()
        }
    }

    companion object {
        const val LOG_TAG = "PaymentsensePinPad"
        private const val kReportComplete = "COMPLETE"
        private const val kReportFinished = "REPORT_FINISHED"
        private const val spZReportRequestIdsKey = "PS_Z_REPORT_REQUEST_IDS_"
        const val udPaymentsenseKey = "UD_PAYMENTSENSE"
        private val instance = PaymentsensePinPad()

        /**
         * Registration runs once, when the companion is initialized, with the same instance that
         * getInstance returns.
         */
        init {
            HardwareRegister.registerPinPad(instance)
        }

        fun getInstance(): PaymentsensePinPad {
            return instance
        }
    }
}
