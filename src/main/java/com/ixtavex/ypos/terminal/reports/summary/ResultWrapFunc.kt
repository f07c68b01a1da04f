package com.ixtavex.ypos.terminal.reports.summary

import rx.functions.Func1

/**
 * Wraps a Runnable in a successful Kotlin Result; any other input, including null, fails the cast.
 */
object ResultWrapFunc : Func1<Any?, Any?> {
    override fun call(t: Any?): Any {
        return wrapResult(t as Runnable)
    }

    fun wrapResult(runnable: Runnable): Result<Runnable> {
        return Result.success(runnable)
    }
}
