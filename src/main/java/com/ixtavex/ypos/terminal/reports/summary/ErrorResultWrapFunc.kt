package com.ixtavex.ypos.terminal.reports.summary

import rx.functions.Func1

/**
 * Turns a Throwable into a failed Kotlin Result that carries it; a non-Throwable input fails the
 * cast.
 */
object ErrorResultWrapFunc : Func1<Any?, Any?> {
    override fun call(t: Any?): Any {
        return wrapError(t as Throwable)
    }

    fun wrapError(e: Throwable): Result<Nothing> {
        return Result.failure(e)
    }
}
