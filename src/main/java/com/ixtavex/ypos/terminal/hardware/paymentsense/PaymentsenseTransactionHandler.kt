/*
 * Drives one Paymentsense transaction as an Rx Single: subscribing starts long polling the
 * transaction by request id, and each fetched state is posted as a UI notification before it is
 * acted on. A finished transaction either fills the shared PinPadLocalData and succeeds, or
 * becomes an error; a signature verification state shows a yes/no dialog whose answer is posted
 * back before polling resumes. The takeUntil subject, the current dialog and mainSubscriber are
 * shared state across these paths. dismissDialog fires takeUntil to cut off pending API calls and
 * runs after success, after error and on unsubscribe. createPaymentSingle must be subscribed
 * first, since every result path reports through mainSubscriber.
 */
package com.ixtavex.ypos.terminal.hardware.paymentsense

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.application.Application
import com.ixtavex.ypos.terminal.common.misc.DelayedHandler
import com.ixtavex.ypos.terminal.common.ui.castToAny
import com.ixtavex.ypos.terminal.common.ui.flatMapOnScheduler
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.DialogHelper
import com.ixtavex.ypos.terminal.common.util.JsonUtils
import com.ixtavex.ypos.terminal.common.util.MainThreadRunner
import com.ixtavex.ypos.terminal.common.util.NotificationCenter
import com.ixtavex.ypos.terminal.common.util.Notifications
import com.ixtavex.ypos.terminal.common.util.Utilities
import com.ixtavex.ypos.terminal.core.PrintManager
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.models.PinPadLocalData
import com.ixtavex.ypos.terminal.hardware.paymentsense.models.PSSignatureRequest
import com.ixtavex.ypos.terminal.hardware.paymentsense.models.PSTransaction
import com.ixtavex.ypos.terminal.hardware.paymentsense.models.PaymentsenseSettings
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import rx.Scheduler
import rx.Single
import rx.SingleSubscriber
import rx.functions.Action0
import rx.functions.Action1
import rx.subjects.PublishSubject
import rx.subscriptions.Subscriptions

/**
 * Controls Paymentsense transaction lifecycle.
 */
internal class PaymentsenseTransactionHandler(
    val api: PaymentSenseApi,
    private val requestId: String,
    val pinPadData: PinPadLocalData,
    val settings: PaymentsenseSettings,
    private val uiPsToken: String
) {
    private val tag = "PaymentsenseTransactionHandler"

    /**
     * Assigned only when the Single is subscribed; every result path calls it, so reaching one
     * before subscription throws because the property is still uninitialized.
     */
    lateinit var mainSubscriber: SingleSubscriber<in PinPadLocalData>

    private val scheduler: Scheduler = MainThreadRunner.mainScheduler()!!
    val handler: DelayedHandler = MainThreadRunner.delayedHandler()!!

    private var dialog: Dialog? = null

    /**
     * Once fired and completed by dismissDialog it stays completed, so every later call chained
     * with takeUntil(takeUntil) is cut off too; one handler therefore serves a single transaction.
     */
    private val takeUntil = PublishSubject.create<Any>()

    /**
     * Creates a [Single] that emits the filled [PinPadLocalData] when the transaction completes
     * successfully, or an error otherwise.
     */
    fun createPaymentSingle(): Single<PinPadLocalData> {
        return Single.create(Single.OnSubscribe<PinPadLocalData> { subscriber ->
            mainSubscriber = subscriber
            // Runs on unsubscribe, so cancelling the payment from outside stops polling and closes
            // any open dialog.
            mainSubscriber.add(Subscriptions.create {
                dismissDialog()
            })
            pollTransaction()
        })
    }

    /**
     * Long polls transaction info until [takeUntil] emits.
     */
    private fun pollTransaction() {
        // Only the first notification decides the next step; a null or empty list, or any other
        // value, falls to the else branch and schedules another poll.
        fetchTransaction().subscribe(Action1<PSTransaction> { transaction ->
            when (transaction.notifications?.firstOrNull()) {
                "TRANSACTION_FINISHED" -> handleTransactionResult(transaction)
                "SIGNATURE_VERIFICATION" -> showSignatureDialogInternal()
                else -> {
                    // Make next long poll call in 0.9sec
                    handler.postDelayed(Runnable { pollTransaction() }, 900)
                }
            }
        }, Action1<Throwable> { error ->
            AppLogger.logException(error)
            // handleError may show a retry dialog that restarts polling instead of failing the
            // payment.
            handleError(error)
        })
    }

    private fun showSignatureDialogInternal() {
        MainThreadRunner.post(Runnable {
            try {
                // If there is no current activity the cast throws, and the catch below turns that
                // into a payment error.
                dialog = DialogHelper.DialogBuilder(Application.getInstance().currentActivity as Context)
                    .setTitleResId(R.string.signature_verification)
                    .setMessageResId(R.string.paymentsense_please_verify_signature)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, DialogInterface.OnClickListener { dialog, which ->
                        sendSignatureResult(true)
                    })
                    .setNegativeButton(R.string.no, DialogInterface.OnClickListener { dialog, which ->
                        sendSignatureResult(false)
                    })
                    .create()
                    .also { it.show() }
            } catch (e: Exception) {
                AppLogger.logException(e)
                emitErrorInternal(e)
            }
        })
    }

    private fun sendSignatureResult(accepted: Boolean) {
        Single.just(Utilities.ignoreToken)
            .flatMapOnScheduler(scheduler) {
                // The terminal waits for this yes/no answer before moving on, which is why polling
                // restarts only after the post settles.
                api.postSignature(settings.terminalId, requestId, PSSignatureRequest(accepted))
                    .takeUntil(takeUntil)
                    .mapUnsuccessfulResponse()
                    .castToAny()

                    // Unprocessable entity errors are shown to the user and treated as success
                    .onErrorResumeNext(UnprocessableEntityFilter)
            }
            .subscribe(Action1<Any> {
                pollTransaction()
            }, Action1<Throwable> { error ->
                // Resume long polling even when posting the signature result fails
                pollTransaction()
                AppLogger.logException(error)
                // Polling has already resumed, so the error message is informational and does not
                // end the payment.
                MainThreadRunner.post(ReportRetryErrorRunnable(error))
            })
    }

    private fun handleTransactionResult(transaction: PSTransaction) {
        runSafely {
            // "SUCCESSFUL" completes at once, "TIMED_OUT" asks the user whether to accept the
            // payment, and any other value, including null, fails it.
            when (transaction.transactionResult) {
                "SUCCESSFUL" -> completeTransaction(transaction)
                "TIMED_OUT" -> {
                    MainThreadRunner.post(Runnable {
                        runSafely {
                            // Both buttons clear dialog first, so the dismissDialog run by
                            // completion or failure does not dismiss the dialog that is already
                            // closing.
                            dialog = AlertDialogHelper.showConfirmDialogById(
                                null,
                                R.string.paymentsense_timed_out,
                                Action0 {
                                    dialog = null
                                    completeTransaction(transaction)
                                },
                                DialogInterface.OnClickListener { _, _ ->
                                    dialog = null
                                    failTransaction(transaction)
                                }
                            )
                        }
                    })
                }
                else -> failTransaction(transaction)
            }
        }
    }

    private fun failTransaction(transaction: PSTransaction) {
        // The raw result string goes into the message so the log shows why the payment failed.
        emitErrorInternal(PosFailThrowable("Paymentsense payment failed with transaction result: ${transaction.transactionResult}"))
    }

    private fun completeTransaction(transaction: PSTransaction) {
        runSafely {
            with(pinPadData) {
                additionalInfo = JsonUtils.getIdentityGsonNulls().toJson(transaction)
                authCode = transaction.authCode.orEmpty()
                // The reference falls back from transactionNumber to transactionId to requestId,
                // and to an empty string if all three are null.
                referenceNumber = transaction.transactionNumber ?: transaction.transactionId
                                ?: transaction.requestId.orEmpty()
                // Fresh lists stop a second completion on the same pinPadData from appending to
                // earlier receipt lines.
                linesForPrint = ArrayList()
                linesForPrint2 = ArrayList()

                if (settings.printPaymentReceipts) {
                    // The first receipt fills linesForPrint and the second fills linesForPrint2;
                    // with three receipts the third is logged and skipped. Only non-null TEXT
                    // lines are kept.
                    transaction.receiptLines?.values?.forEach { lines ->
                        val list = when {
                            linesForPrint.isEmpty() -> {
                                linesForPrint
                            }
                            linesForPrint2.isEmpty() -> {
                                linesForPrint2
                            }
                            else -> {
                                AppLogger.logException(PosFailThrowable("More then two receiptLines in" + "Paymentsense transaction, lines count is ${transaction.receiptLines?.values?.size}"))
                                return@forEach
                            }
                        }
                        lines.forEach { line ->
                            val value = line.value
                            if (line.type == "TEXT" && value != null) {
                                list.add(value)
                            }
                        }
                    }
                }

                additionalInfo = JsonUtils.getIdentityGsonNulls().toJson(transaction)

                // The tip is always reset to zero here, whatever the transaction carried.
                tipAmount = BigDecimal.ZERO

                // Success is emitted before dismissDialog, which then stops any pending API call
                // through takeUntil.
                mainSubscriber.onSuccess(pinPadData)

                dismissDialog()
            }
        }
    }

    /**
     * Any exception goes through handleError, so a failure while completing can lead to the retry
     * dialog and a fresh poll rather than a crash.
     */
    private fun runSafely(function: () -> Unit) {
        try {
            function.invoke()
        } catch (e: Exception) {
            AppLogger.logException(e)
            handleError(e)
        }
    }

    private fun handleError(e: Throwable) {
        // A CancellationException, such as one from a call cut off by takeUntil, and
        // cancellation-type PosFail errors end the payment at once. Other errors show
        // PrintManager's error dialog: an emitted retry restarts polling, and an error from the
        // dialog fails the payment.
        if (e !is CancellationException) {
            if (e is PosFailThrowable && e.posFail.isCancellation()) {
                emitErrorInternal(e)
            } else {
                MainThreadRunner.post(Runnable {

                    PrintManager.createDialogErrorHandler(null, true, false, null)
                        .call(e).take(1).subscribe(Action1<Any> {
                            AppLogger.logDebug(tag, "Retry handleCurrentState after $e")
                            pollTransaction()
                        }, Action1<Throwable> { errorAfterRetry ->
                            emitErrorInternal(errorAfterRetry)
                        })
                })
            }
        } else {
            emitErrorInternal(e)
        }
    }

    private fun emitErrorInternal(error: Throwable) {
        mainSubscriber.onError(error)
        dismissDialog()
    }

    private fun dismissDialog() {
        // Completing the subject after the signal keeps it terminal, so no API call started later
        // can slip through.
        takeUntil.onNext(Utilities.ignoreToken)
        takeUntil.onCompleted()
        dialog?.let {
            // Dismissal is forced onto the main thread because this may be called from a network
            // callback.
            MainThreadRunner.runOnMainThread(Runnable {
                it.dismiss()
                dialog = null
            })
        }
    }

    private fun fetchTransaction(): Single<PSTransaction> {
        // Each call is one long-poll request; pollTransaction decides whether to issue the next
        // one.
        return api.getTransaction(settings.terminalId, requestId)
        .takeUntil(takeUntil)
        .mapUnsuccessfulResponse()
        .doOnSuccess(Action1<PSTransaction> { transaction ->
            // Post UI notification with transaction details
            Notifications.postNotification(NotificationCenter.PAYMENTSENSE_TRANSACTION, uiPsToken, transaction)
        })
    }
}
