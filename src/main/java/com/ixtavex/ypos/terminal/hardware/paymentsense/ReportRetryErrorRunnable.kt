/*
 * Runnable that shows the given error through ErrorHandler; it is posted when sending the
 * signature answer fails.
 */
package com.ixtavex.ypos.terminal.hardware.paymentsense

import com.ixtavex.ypos.terminal.common.network.ErrorHandler

internal class ReportRetryErrorRunnable(private val error: Throwable) : Runnable {
    override fun run() {
        ErrorHandler.showErrorMessage(error, false)
    }
}
