/*
 * Drives one eConduit payment command as an RxJava Single. It sends the transaction once, then
 * keeps polling its status until a response is marked final, and then either approves or fails the
 * Single. All paths end in finish(), which stops in-flight requests through takeUntilSubject and
 * dismisses any open dialog. Unsubscribing from the Single also calls finish(). On approval the
 * shared pinPadData is updated in place. The fields firstAttempt, attemptCount and responded
 * decide whether the next request runs the transaction again or only checks its status.
 */
package com.ixtavex.ypos.terminal.hardware.econduit

import android.app.Dialog
import android.content.DialogInterface
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.misc.DelayedHandler
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.Clock
import com.ixtavex.ypos.terminal.common.util.Utilities
import com.ixtavex.ypos.terminal.common.util.NotificationCenter
import com.ixtavex.ypos.terminal.common.util.Notifications
import com.ixtavex.ypos.terminal.common.util.ThreadUtils
import com.ixtavex.ypos.terminal.core.PrintManager
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.hardware.econduit.models.ECPinPadLocalData
import com.ixtavex.ypos.terminal.hardware.econduit.models.ECSettings
import com.ixtavex.ypos.terminal.hardware.econduit.models.ECTransactionResponse
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import rx.Scheduler
import rx.Single
import rx.SingleSubscriber
import rx.subjects.PublishSubject
import rx.subscriptions.Subscriptions
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

internal class ECTransactionHandler(val command: String, val requestRefId: String,
                                    val pinPadData: ECPinPadLocalData, private val api: ECConduitApi,
                                    val settings: ECSettings) {
    private val tag = "ECTransactionHandler"
    private val scheduler: Scheduler
    val handler: DelayedHandler
    private val takeUntilSubject: PublishSubject<Any>
    private var progressDialog: Dialog? = null
    private val dayKey: String

    /**
     * Set only when createPaymentSingle is subscribed; any completion path reached before that
     * would throw because the property is uninitialized.
     */
    lateinit var mainSubscriber: SingleSubscriber<in ECPinPadLocalData>

    @Volatile private var responded = false
    @Volatile private var attemptCount = 0
    private var startTimeMillis = 0L
    @Volatile private var firstAttempt = true

    init {
        scheduler = ThreadUtils.getScheduler()!!
        handler = ThreadUtils.getDelayedHandler()!!
        takeUntilSubject = PublishSubject.create()
        startTimeMillis = Clock.currentTimeMillis()
        val now = DateTime.now().withMillis(startTimeMillis).withZone(DateTimeZone.forID("America/Chicago"))
        // Builds the status-lookup date as month, day, then four-digit year in Chicago time, fixed
        // at construction. For example, month 3 and day 7 give "0307" followed by the year.
        dayKey = now.monthOfYear().get().formatTwoDigits() + now.dayOfMonth().get().formatTwoDigits() + now.year
    }

    fun createPaymentSingle(): Single<ECPinPadLocalData> {
        return Single.create<ECPinPadLocalData> { subscriber ->
            mainSubscriber = subscriber
            // Ties unsubscription to finish(), so disposing the Single cuts off the pending
            // request and stops further polling.
            mainSubscriber.add(Subscriptions.create { finish() })

            pollTransaction()
        }
    }

    private fun pollTransaction() {
        sendRequest()
                .subscribe({ data ->
                    if (data.resultFinal == true) {
                        handleResponse(data)
                    } else {
                        // A non-final result schedules the next poll rather than completing; the
                        // delay grows after the first three minutes.
                        handler.postDelayed({ pollTransaction() }, computeRetryDelay())
                    }
                }, {
                    AppLogger.logException(it)
                    handleError(it)
                })
    }

    /**
     * Elapsed time is measured from construction. At 2 minutes it returns 5000 ms; at 4 minutes it
     * returns 30000 ms.
     */
    private fun computeRetryDelay() = if (Clock.currentTimeMillis() - startTimeMillis < TimeUnit.MINUTES.toMillis(3)) 5000L else 30000L

    private fun handleResponse(data: ECTransactionResponse) = runSafely {
        // A void result returned for a command that is not itself a void counts as a failure,
        // whatever its result code.
        if (data.transType?.toLowerCaseUs() == "void" && command.toLowerCaseUs() != "void") {
            failTransaction(data)
            return@runSafely
        }
        when (data.resultCode?.toLowerCaseUs()) {
            "approved" -> applyApprovedResponse(data)
            "connection timeout"-> {
                // The final status of the transaction is unknown after a timeout, so the user decides whether it went through.
                ThreadUtils.runOnUiThread {
                    runSafely {
                        progressDialog = AlertDialogHelper.showConfirmDialogById(null, R.string.e_conduit_timed_out,
                                {
                                    progressDialog = null
                                    applyApprovedResponse(data)
                                },
                                DialogInterface.OnClickListener { _, _ ->
                                    progressDialog = null
                                    failTransaction(data)
                                })
                    }
                }
            }
            else -> failTransaction(data)
        }
    }

    private fun failTransaction(data: ECTransactionResponse) = failWith(PosFailThrowable("eConduit payment failed with transaction\n" +
            "resultCode: ${data.resultCode}\n" +
            "transType: ${data.transType}\n" +
            "message: ${data.message}"))

    /**
     * Any exception here, including the missing-amount throw below, is caught by runSafely and
     * routed to handleError instead of reaching the subscriber.
     */
    private fun applyApprovedResponse(data: ECTransactionResponse) = runSafely {
        pinPadData.additionalInfoTransactions.add(data)
        pinPadData.authCode = data.authCode ?: ""
        pinPadData.referenceNumber = data.refID ?: ""
        pinPadData.linesForPrint = ArrayList()
        pinPadData.linesForPrint2 = ArrayList()
        if (!data.receiptTerminal.isNullOrBlank()) {
            if (settings.printReceipt) pinPadData.linesForPrint = data.getReceiptLines()
            // A receipt line such as "Tip: 2.50" yields 2.50. That value is added to amount and to
            // tipAmount (a null tipAmount is first set to zero), and it becomes extraTips.
            val tipAmount = data.receiptTerminal!!.parseTipAmount() ?: BigDecimal.ZERO
            if (tipAmount > BigDecimal.ZERO) {
                pinPadData.amount += tipAmount
                pinPadData.tipAmount = pinPadData.tipAmount ?: BigDecimal.ZERO
                pinPadData.tipAmount = pinPadData.tipAmount!! + tipAmount
                pinPadData.extraTips = tipAmount
            }
        }
        // The final amount is taken from the response, so it replaces whatever amount was set
        // above.
        pinPadData.amount = data.amount ?: throw RuntimeException("Cannot get amount from eConduit transaction")
        mainSubscriber.onSuccess(pinPadData)
        finish()
    }

    /**
     * Wraps the response handling so failures go through the same cancellation-or-retry-dialog
     * logic as request errors.
     */
    private fun runSafely(block: () -> Unit) = try {
        block()
    } catch (e: Exception) {
        AppLogger.logException(e)
        handleError(e)
    }

    private fun handleError(error: Throwable) {
        // Cancellations fail the Single at once with no dialog or retry.
        if (error is CancellationException) {
            failWith(error)
        } else if (error is PosFailThrowable && error.posFail.isCancellation) {
            failWith(error)
        } else {
            // Other errors show an error dialog on the UI thread. retry(1) resubscribes that
            // dialog once if it errors. A successful dialog result restarts polling; a second
            // error fails the payment.
            ThreadUtils.runOnUiThread {
                PrintManager
                        .createDialogErrorHandler(null, true, false, null)
                        .call(error)
                        .retry(1)
                        .subscribe({
                            AppLogger.logDebug(tag, "Retry handleCurrentState after " + error.toString())
                            pollTransaction()
                        }, { e -> failWith(e) })
            }
        }
    }

    private fun failWith(error: Throwable) {
        mainSubscriber.onError(error)
        finish()
    }

    /**
     * Synchronized, and guarded by hasCompleted, so repeated calls from success, failure and
     * unsubscription signal takeUntilSubject only once.
     */
    @Synchronized
    fun finish() {
        try {
            if (!takeUntilSubject.hasCompleted()) {
                takeUntilSubject.onNext(Utilities.ignoreToken)
                takeUntilSubject.onCompleted()
            }
            progressDialog?.let { dialog ->
                ThreadUtils.postOnUiThread {
                    dialog.dismiss()
                    progressDialog = null
                }
            }
        } catch (ignored: Throwable) {
            AppLogger.logException(ignored)
        }
    }

    private fun sendRequest(): Single<ECTransactionResponse> {
        var currentRequest: Single<ECTransactionResponse>? = null

        val params: MutableMap<String, Any> = settings.appendParams()
        params.put(EConduitPinPad.TransactionKeys.refIdKey, requestRefId)
        params.put(EConduitPinPad.TransactionKeys.commandKey, command)

        // Only the first request, or one re-enabled by the error handler below, carries the amount
        // and runs the transaction. Every other request is a status check keyed by refId and
        // dayKey.
        if (firstAttempt) {
            params.put(EConduitPinPad.TransactionKeys.amountKey, pinPadData.amount)
            currentRequest = api.runTransaction(params)
        }
        if (currentRequest == null) {
            params.put(EConduitPinPad.TransactionKeys.dateKey, dayKey)
            currentRequest = api.checkStatus(params)
        }
        firstAttempt = false
        attemptCount++
        return currentRequest
                .doOnSuccess { responded = true }
                .doOnError { firstAttempt = responded && attemptCount % 2 == 1 }
                .takeUntil(takeUntilSubject)
                .throwOnInvalidFormat()
                .doOnSuccess {
                    // Posted only after format validation passes, so listeners receive responses
                    // that passed throwErrorIfInvalidFormat.
                    Notifications.postNotification(NotificationCenter.TRANSACTION_RESPONSE, requestRefId, it)
                }
    }
}
