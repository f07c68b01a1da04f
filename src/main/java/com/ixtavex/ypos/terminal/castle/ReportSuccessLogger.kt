/*
 * Logs, under the Castle tag, the failure message of each report the server accepted.
 */
package com.ixtavex.ypos.terminal.castle

import com.ixtavex.ypos.terminal.common.util.AppLogger

internal object ReportSuccessLogger {

    fun logReported(request: ReportPsFailRequest) {
        AppLogger.logDebug(TAG, "reported ps fail failMessage=${request.failMessage}")
    }

}
