/*
 * Rx error callback: casts the emitted value to Throwable, logs it with AppLogger, then shows an
 * error dialog via ErrorHandler.
 */
package com.ixtavex.ypos.terminal.reports.summary

import com.ixtavex.ypos.terminal.common.network.ErrorHandler
import com.ixtavex.ypos.terminal.common.util.AppLogger

import rx.functions.Action1

object ErrorLogAction : Action1<Any?> {
    override fun call(t: Any?) {
        handleError(t as Throwable)
    }

    fun handleError(e: Throwable) {
        AppLogger.logException(e)
        ErrorHandler.createErrorDialog(e)
    }
}
