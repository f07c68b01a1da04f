/*
 * Error-resume function that turns a Paymentsense unprocessable-entity error into a success while
 * still showing the error to the user. Any other error passes through unchanged.
 */
package com.ixtavex.ypos.terminal.hardware.paymentsense

import com.ixtavex.ypos.terminal.common.util.MainThreadRunner
import com.ixtavex.ypos.terminal.common.util.Utilities
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.errors.PosFailType
import rx.Single
import rx.functions.Func1

internal object UnprocessableEntityFilter : Func1<Throwable, Single<Any>> {
    override fun call(e: Throwable) = filter(e)

    fun filter(e: Throwable): Single<Any> =
            when (e is PosFailThrowable && e.posFail.isType(PosFailType.PAYMENTSENSE_API_ERROR_UNPROCESSABLE_ENTITY)) {
                true -> {
                    MainThreadRunner.post(ReportNetworkErrorRunnable(e))
                    Single.just(Utilities.ignoreToken)
                }
                else -> Single.error(e)
            }
}
