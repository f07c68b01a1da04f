/*
 * Refreshes the POS session token every three hours on kiosk builds. start posts a delayed
 * RefreshRunnable on the main looper, and each run posts the next one before it refreshes, so the
 * cycle keeps repeating. A refresh reads the tenant and refresh token from the PosAccount
 * credentials, asks AuthService for a new session, and passes the result to RefreshResponseHandler
 * or RefreshErrorHandler.
 */
package com.ixtavex.ypos.terminal.common.util

import android.os.Handler
import android.os.Looper
import com.ixtavex.ypos.terminal.auth.PosAccount
import com.ixtavex.ypos.terminal.auth.api.AuthService
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags
import java.util.concurrent.TimeUnit

object TokenRefresher {

    private val handler: Handler = Handler(Looper.getMainLooper())

    /**
     * Only start checks this flag, so repeated start calls add no extra timers; scheduleRefresh
     * does not check it.
     */
    private var started: Boolean = false

    @JvmStatic
    @Synchronized
    fun start() {
        if (started) return
        started = true
        postRefresh()
    }

    private fun postRefresh() {
        // The first refresh comes three hours after start, not right away.
        handler.postDelayed(RefreshRunnable, TimeUnit.HOURS.toMillis(3))
    }

    internal fun scheduleRefresh() {
        postRefresh()
    }

    internal fun refreshTokens() {
        refreshTokenNow()
    }

    private fun refreshTokenNow() {
        try {
            // Non-kiosk builds return before the credentials are read.
            if (!BuildFlags.isKiosk()) {
                return
            }
            val credentials = PosAccount.getCredentials()
            val refreshToken = credentials.refreshToken
            val tenant = credentials.tenant
            // Blank values count as missing: a tenant of " " skips the refresh just as null does.
            if (tenant.isNullOrBlank()) {
                AppLogger.logDebug(LOG_TAG, "Skip token refresh, since there no tenant available")
                return
            }
            if (refreshToken.isNullOrBlank()) {
                AppLogger.logDebug(LOG_TAG, "Skip token refresh, since there no refreshToken available")
                return
            }

            AuthService.getInstance()
                    .refreshSession(tenant, refreshToken)
                    .subscribe(
                            RefreshResponseHandler(tenant),
                            RefreshErrorHandler
                    )

        } catch (error: Throwable) {
            // Any exception, including one from getCredentials or refreshSession, is only logged
            // and does not escape to the main-thread handler.
            AppLogger.logException(error)
        }
    }

    private const val LOG_TAG = "RefreshTokenHelper"

}
