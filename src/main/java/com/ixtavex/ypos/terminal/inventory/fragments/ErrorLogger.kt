/*
 * Stateless RxJava error callback that passes any throwable, null included, to
 * AppLogger.logException.
 */
package com.ixtavex.ypos.terminal.inventory.fragments

import com.ixtavex.ypos.terminal.common.util.AppLogger
import rx.functions.Action1

object ErrorLogger : Action1<Throwable> {
    private fun logError(throwable: Throwable?) {
        AppLogger.logException(throwable)
    }

    override fun call(throwable: Throwable?) {
        logError(throwable)
    }
}
