package com.ixtavex.ypos.terminal.core

import android.app.AlertDialog
import android.content.Context
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.application.Application
import com.ixtavex.ypos.terminal.common.misc.DialogHost
import com.ixtavex.ypos.terminal.common.misc.OperationStage
import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper
import com.ixtavex.ypos.terminal.core.errors.PosFail
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.errors.PosFailType
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

/**
 * The retry handlers of device operations: a failed operation shows its error with Retry and
 * Cancel (and Ignore, where allowed). Retry runs the operation again; Cancel and Ignore end it
 * with USER_CANCEL_RETRY_OPERATION or USER_IGNORE_RETRY_OPERATION, which callers may turn into a
 * skipped step. With no screen to ask on, the error ends the operation.
 */
object HardwareManager {

    /** The device operations running now, by key, so one is not started twice. */
    @JvmField
    val stage = OperationStage()

    /** The handler that asks whether to retry; fiscal operations may not be ignored. */
    @JvmStatic
    fun getRetryErrorHandler(host: DialogHost?, isFiscal: Boolean, ignoreAlreadyStarted: Boolean,
                             useCache: Boolean, retryTitle: String?): ThrowableMapper =
        getRetryHandler(host, isFiscal, !isFiscal && ignoreAlreadyStarted, retryTitle)

    @JvmStatic
    fun getRetryPolicy(host: DialogHost?, isFiscal: Boolean, canIgnore: Boolean, retryTitle: String?): ThrowableMapper =
        getRetryHandler(host, isFiscal, canIgnore, retryTitle)

    @JvmStatic
    fun getRetryHandler(host: DialogHost?, isFiscal: Boolean, canIgnore: Boolean, retryTitle: String?): ThrowableMapper =
        ThrowableMapper { error -> askRetry(host, isFiscal, canIgnore, retryTitle, error) }

    private fun askRetry(host: DialogHost?, isFiscal: Boolean, canIgnore: Boolean, retryTitle: String?,
                         error: Throwable): Observable<Any> {
        val fail = PosFail.fromThrowable(error)
        if (fail.type == PosFailType.USER_CANCEL_RETRY_OPERATION || fail.type == PosFailType.USER_IGNORE_RETRY_OPERATION) {
            return Observable.error(error)
        }
        return Observable.create<Any> { subscriber ->
            val context: Context? = host?.context ?: Application.getInstance().currentActivity
            if (context == null) {
                subscriber.onError(error)
                return@create
            }
            val description = fail.getErrorDescription(context)
            val title = retryTitle ?: context.getString(if (isFiscal) R.string.fiscal_printer_error else R.string.printer_error)
            val builder = AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(description.displayText)
                .setCancelable(false)
                .setPositiveButton(R.string.retry) { _, _ ->
                    subscriber.onNext(error)
                    subscriber.onCompleted()
                }
                .setNegativeButton(R.string.cancel_button_text) { _, _ ->
                    subscriber.onError(PosFailThrowable(PosFailType.USER_CANCEL_RETRY_OPERATION))
                }
            if (canIgnore) {
                builder.setNeutralButton(R.string.ignore) { _, _ ->
                    subscriber.onError(PosFailThrowable(PosFailType.USER_IGNORE_RETRY_OPERATION))
                }
            }
            val dialog = builder.create()
            host?.processDialog(dialog)
            dialog.show()
        }.subscribeOn(AndroidSchedulers.mainThread())
    }
}
