/*
 * Logs any token refresh error, so the refresh subscription always has an error handler.
 */
package com.ixtavex.ypos.terminal.common.util

import rx.functions.Action1

object RefreshErrorHandler : Action1<Throwable> {

    override fun call(error: Throwable) {
        logError(error)
    }

    private fun logError(e: Throwable) {
        AppLogger.logException(e)
    }

}
