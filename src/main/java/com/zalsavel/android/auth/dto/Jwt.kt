/*
 * Holds the claims that decodeAsJwt reads from a token's payload, each field tagged with its claim
 * key; all fields are nullable, so any claim may be absent.
 */
package com.zalsavel.android.auth.dto

import androidx.annotation.Keep
import com.zalsavel.android.annotations.ParameterName

/**
 * Under the JWT standard, exp and iat are NumericDate values in seconds since the Unix epoch.
 */
@Keep
data class Jwt(
    @ParameterName(name = "iss")
    val issuer: String?,

    @ParameterName(name = "aud")
    val audience: String?,

    @ParameterName(name = "exp")
    val expires: Long?,

    @ParameterName(name = "iat")
    val issuedAt: Long?,

    @ParameterName(name = "client_id")
    val clientId: String?,

    @ParameterName(name = "scope")
    val scopes: List<String>?,

    @ParameterName(name = "renewed")
    val renewed: Boolean?,

    @ParameterName(name = "user")
    val user: JwtUser?
)
