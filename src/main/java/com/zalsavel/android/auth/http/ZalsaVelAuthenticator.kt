package com.zalsavel.android.auth.http

import com.zalsavel.android.auth.Result
import com.zalsavel.android.auth.ZalsaVelAuth
import com.zalsavel.android.net.Authenticator
import com.zalsavel.android.net.Request
import com.zalsavel.android.net.Response

/**
 * On a 401, refreshes the access token once and repeats the request with the new one. A 401 on
 * the repeated request is kept.
 */
class ZalsaVelAuthenticator(private val auth: ZalsaVelAuth) : Authenticator {
    override fun authenticate(response: Response<*>): Request? {
        if (response.priorResponse != null) return null
        val tokens = auth.refreshAccessToken() as? Result.Success ?: return null
        val accessToken = tokens.data.accessToken ?: return null
        return response.request.newBuilder().apply { header("Authorization", "Bearer $accessToken") }.build()
    }
}
