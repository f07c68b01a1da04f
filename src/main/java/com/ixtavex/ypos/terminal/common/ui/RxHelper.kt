package com.ixtavex.ypos.terminal.common.ui

import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.errors.PosFailType
import rx.Scheduler
import rx.Single
import rx.functions.Action0
import rx.functions.Func0

/**
 * Runs the operation that [supplier] builds on [scheduler]; each failure goes to [errorHandler],
 * whose emission retries the operation and whose error ends it.
 */
fun <T> supplyWithErrorHandling(supplier: Func0<Single<T>>, errorHandler: ThrowableMapper, tag: String,
                                scheduler: Scheduler): Single<T> {
    return Single.defer(supplier)
        .subscribeOn(scheduler)
        .doOnError { e -> AppLogger.logDebug("RxHelper", "$tag failed: $e") }
        .retryWhen { errors -> errors.flatMap { e -> errorHandler.call(e) } }
}

/**
 * The app's Rx helpers for device operations.
 */
object RxHelper {

    @JvmStatic
    fun <T> supplyWithErrorHandling(supplier: Func0<Single<T>>, errorHandler: ThrowableMapper, tag: String,
                                    scheduler: Scheduler): Single<T> =
        com.ixtavex.ypos.terminal.common.ui.supplyWithErrorHandling(supplier, errorHandler, tag, scheduler)

    /** Runs the blocking action on [scheduler], with the same retries; emits "" when it is done. */
    @JvmStatic
    fun runWithErrorHandling(action: Action0, errorHandler: ThrowableMapper, tag: String,
                             scheduler: Scheduler): Single<Any> =
        supplyWithErrorHandling(Func0 { Single.fromCallable<Any> { action.call(); "" } }, errorHandler, tag, scheduler)

    @JvmStatic
    fun <T> execute(supplier: Func0<Single<T>>): Single<T> = Single.defer(supplier)

    @JvmStatic
    fun <T> notSupported(): Single<T> = Single.error(PosFailThrowable(PosFailType.NOT_SUPPORTED))

    @JvmStatic
    fun <T> notImplemented(): Single<T> = com.ixtavex.ypos.terminal.common.ui.notImplemented()
}

/**
 * RxHelper under the name the device code also uses.
 */
object RxUtils {

    /** Runs the operation that [supplier] builds, with the retries of [errorHandler]. */
    @JvmStatic
    fun <T> flatMapRetry(supplier: Func0<Single<T>>, errorHandler: ThrowableMapper, tag: String?, scheduler: Scheduler): Single<T> =
        supplyWithErrorHandling(supplier, errorHandler, tag ?: "", scheduler)

    @JvmStatic
    fun <T> notSupported(): Single<T> = RxHelper.notSupported()
}
