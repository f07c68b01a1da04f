/*
 * Each run queues the next one before refreshing, so the cycle goes on even if a refresh fails.
 */
package com.ixtavex.ypos.terminal.common.util

object RefreshRunnable : Runnable {

    override fun run() {
        TokenRefresher.scheduleRefresh()
        TokenRefresher.refreshTokens()
    }

}
