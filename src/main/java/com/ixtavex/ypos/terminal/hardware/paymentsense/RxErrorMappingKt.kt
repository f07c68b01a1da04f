package com.ixtavex.ypos.terminal.hardware.paymentsense

import rx.Single

/**
 * Mapping scheme to Convert Paymentsense's error reports to a sensible Throwable
 */
internal fun <T> Single<T>.mapUnsuccessfulResponse() = onErrorResumeNext(UnsuccessfulResponseMapper)
