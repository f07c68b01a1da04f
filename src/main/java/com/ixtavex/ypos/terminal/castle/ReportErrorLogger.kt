/*
 * Logs a fixed message and then the exception when a fail report cannot be built or sent.
 */
package com.ixtavex.ypos.terminal.castle

import com.ixtavex.ypos.terminal.common.util.AppLogger

internal object ReportErrorLogger {

    fun logError(e: Throwable) {
        AppLogger.logError("Failed to send ps fail")
        AppLogger.logException(e)
    }

}
