package com.ixtavex.ypos.terminal.hardware.paymentsense

import com.ixtavex.ypos.terminal.common.ui.retryPolicy
import rx.Single

/**
 * Mapping scheme to Convert Paymentsense's error reports to a sensible Throwable
 */
internal fun <T> Single<T>.mapUnsuccessfulResponse() = onErrorResumeNext(UnsuccessfulResponseMapper)

/**
 * A failure goes to the app's retry dialog: a retry subscribes again, a cancel ends with the error.
 */
internal fun <T> Single<T>.handleErrors(): Single<T> = retryWhen { errors -> errors.flatMap { retryPolicy().call(it) } }
