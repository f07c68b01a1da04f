package com.ixtavex.ypos.terminal.common.ui

import com.ixtavex.ypos.terminal.common.misc.OperationStage.DelayedRemover
import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper
import com.ixtavex.ypos.terminal.core.HardwareManager
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.errors.PosFailType
import rx.Scheduler
import rx.Single
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func0

fun <T> Single<T>.subscribeOnMain(): Single<T> {
    return subscribeOn(AndroidSchedulers.mainThread())
}

fun <T> Single<T>.observeOnMain(): Single<T> {
    return observeOn(AndroidSchedulers.mainThread())
}

fun <T> Single<T>.castToAny(): Single<Any> {
    return cast(Any::class.java)
}

/**
 * Implements an async operation on a scheduler (thread).
 * Like [Single.flatMap], but each call of [function] goes through [supplyWithErrorHandling]
 * with a retry policy on [scheduler].
 *
 * @param scheduler     Scheduler.
 * @param retry         Passed on to [retryPolicy].
 * @param function      Producer function.
 * @param <T>           Producer generic.
 * @param <R>           Result generic.
 * @return Returns a [rx.Single].
 */
fun <T : Any, R : Any> Single<T>.flatMapOnScheduler(scheduler: Scheduler, retry: Boolean = false, function: ((T) -> Single<R>)): Single<R> {
    val retryPolicy = retryPolicy(retry)
    // The retry policy is resolved once per flatMapOnScheduler call, so every upstream item shares
    // it. Each item's inner Single is built inside the Func0 and passed on with an empty tag.
    return flatMap { t -> supplyWithErrorHandling(Func0<Single<R>> { function(t) }, retryPolicy, "", scheduler) }
}

fun retryPolicy(ignore: Boolean = false): ThrowableMapper {
    // Only the ignore flag varies here. The other three arguments are always null, false and null.
    return HardwareManager.getRetryPolicy(null, false, ignore, null)
}

/**
 * Removes the operation through [remover] when the [rx.Single] is unsubscribed.
 *
 * @param remover Operation is removed when unsubscribed.
 * @param <T>     Single generic.
 */
fun <T> Single<T>.unsubscribeAndRemove(remover: DelayedRemover): Single<T> {
    // A delay of 0 is passed, and the removal fires on cancellation only, not on success or error.
    return doOnUnsubscribe { remover.scheduleRemoval(0) }
}

/**
 * Handle `onEnd` action once! This is useful in the cases that both
 * [rx.Subscription.unsubscribe] and [rx.Subscriber.onCompleted]/[rx.Subscriber.onError]
 * call an [rx.functions.Action0].
 *
 * @param onEnd On the end action.
 * @param <T>   [rx.Single] generic.
 * @return [rx.Single] returned.
 */
inline fun <T> Single<T>.doOnEndOnce(crossinline onEnd: () -> Unit): Single<T> {
    // Call onEnd only once
    var isEndDone = false
    // The flag is captured once per doOnEndOnce call, so subscribing the returned Single twice
    // shares one flag, and onEnd runs only for whichever subscription ends first.
    val wrapped: () -> Unit = { if (!isEndDone) { isEndDone = true; onEnd() } }
    // Unsubscribe covers cancellation before a result arrives. doAfterTerminate covers success and
    // error after the subscriber has seen them.
    return doOnUnsubscribe(wrapped).doAfterTerminate(wrapped)
}

/**
 * Error immediately with PosFailThrowable/NOT_IMPLEMENTED.
 * @param <T> Ignored Single return type.
 * @return Error with PosFailThrowable/NOT_IMPLEMENTED.
 */
fun <T> notImplemented(): Single<T> {
    return Single.error(PosFailThrowable(PosFailType.NOT_IMPLEMENTED))
}
