/*
 * Runnable that shows the given error through ErrorHandler; UnprocessableEntityFilter posts it to
 * the main thread.
 */
package com.ixtavex.ypos.terminal.hardware.paymentsense

import com.ixtavex.ypos.terminal.common.network.ErrorHandler

internal class ReportNetworkErrorRunnable(private val error: Throwable) : Runnable {
    override fun run() {
        ErrorHandler.showErrorMessage(error, false)
    }
}
