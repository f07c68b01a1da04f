/*
 * Wraps a coupon-handling failure in a RuntimeException and passes it to
 * ErrorHandler.createErrorDialog when run.
 */
package com.ixtavex.ypos.terminal.core.models.menu.wcf

import com.ixtavex.ypos.terminal.common.network.ErrorHandler

private class CouponErrorRunnable(private val e: Throwable): Runnable {
  override fun run() {
    ErrorHandler.createErrorDialog(RuntimeException("Failed to handle coupons", e))
  }
}
