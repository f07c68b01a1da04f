/*
 * Error callback for the search started by the reset action in InventoryActFragment.showCatalog.
 * It forwards the throwable unchanged to AppLogger.logException.
 */
package com.ixtavex.ypos.terminal.inventory.fragments

import com.ixtavex.ypos.terminal.common.util.AppLogger
import rx.functions.Action1

object RefreshErrorLogger : Action1<Throwable> {
    private fun logRefreshError(throwable: Throwable?) {
        AppLogger.logException(throwable)
    }

    override fun call(throwable: Throwable?) {
        logRefreshError(throwable)
    }
}
