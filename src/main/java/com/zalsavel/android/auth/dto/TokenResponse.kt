/*
 * Holds a token response: nullable access and refresh tokens plus a lifetime in seconds, each of
 * which may be absent.
 */
package com.zalsavel.android.auth.dto

import androidx.annotation.Keep
import com.zalsavel.android.annotations.ParameterName

@Keep
internal data class TokenResponse(
    @ParameterName(name = "access_token") val accessToken: String?,
    @ParameterName(name = "refresh_token") val refreshToken: String?,
    @ParameterName(name = "expires_in") val expiresInSeconds: Int?,
)
