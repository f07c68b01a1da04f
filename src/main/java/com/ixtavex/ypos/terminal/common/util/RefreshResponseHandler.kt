/*
 * Saves the result of a successful token refresh through PosAccount.
 */
package com.ixtavex.ypos.terminal.common.util

import com.ixtavex.ypos.terminal.auth.PosAccount
import com.ixtavex.ypos.terminal.core.models.RefreshTokenResponse
import rx.functions.Action1

/**
 * Holds the tenant that was used for the refresh request, so the new tokens are saved under that
 * same tenant.
 */
class RefreshResponseHandler(

        private val tenant: String

) : Action1<RefreshTokenResponse> {

    override fun call(refreshTokenResponse: RefreshTokenResponse) {
        saveRefreshed(refreshTokenResponse)
    }

    private fun saveRefreshed(refreshTokenResponse: RefreshTokenResponse) {
        PosAccount.onTokenRefreshed(tenant, refreshTokenResponse)
    }

}
