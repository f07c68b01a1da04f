/*
 * Sends form-encoded POSTs to the OAuth2 server found through ServiceUriRepository. Each grant
 * type builds its fields and goes through token, which adds client_id and posts to the "token"
 * path. getOneTimeToken posts to "token/onetime" with the access token as a bearer header. post
 * turns an unsuccessful or body-less answer into an HttpException and any thrown exception into a
 * Failure. Callers therefore get a Result rather than an exception.
 */
package com.zalsavel.android.auth.services

import com.zalsavel.android.auth.ClientDataProvider
import com.zalsavel.android.auth.Result
import com.zalsavel.android.auth.dto.OneTimeTokenResponse
import com.zalsavel.android.auth.dto.TokenResponse
import com.zalsavel.android.auth.exceptions.HttpException
import com.zalsavel.android.auth.repository.ServiceUriRepository
import com.zalsavel.android.net.HttpClient
import com.zalsavel.android.net.HttpMethod
import com.zalsavel.android.net.Request

/** The OAuth2 server's token endpoint: codes, passwords and refresh tokens become tokens. */
internal interface OAuthService {
    fun getTokensFromCode(code: String, codeVerifier: String, redirectUri: String): Result<TokenResponse>

    fun getTokensFromCredentials(username: String, password: String, scope: String?): Result<TokenResponse>

    fun getTokensFromRefreshToken(refreshToken: String): Result<TokenResponse>

    fun getOneTimeToken(accessToken: String): Result<OneTimeTokenResponse>

    companion object {
        fun create(
            httpClient: HttpClient,
            serviceUriRepository: ServiceUriRepository,
            clientDataProvider: ClientDataProvider
        ): OAuthService = OAuthServiceImpl(httpClient, serviceUriRepository, clientDataProvider)
    }
}

internal class OAuthServiceImpl(
    private val httpClient: HttpClient,
    private val serviceUriRepository: ServiceUriRepository,
    private val clientDataProvider: ClientDataProvider
) : OAuthService {

    override fun getTokensFromCode(code: String, codeVerifier: String, redirectUri: String) = token(
        "grant_type" to "authorization_code", "code" to code, "code_verifier" to codeVerifier, "redirect_uri" to redirectUri
    )

    /**
     * A null scope is left out of the form.
     */
    override fun getTokensFromCredentials(username: String, password: String, scope: String?) = token(
        "grant_type" to "password", "username" to username, "password" to password, "scope" to scope
    )

    override fun getTokensFromRefreshToken(refreshToken: String) =
        token("grant_type" to "refresh_token", "refresh_token" to refreshToken)

    override fun getOneTimeToken(accessToken: String): Result<OneTimeTokenResponse> =
        post(arrayOf("token", "onetime"), OneTimeTokenResponse::class, accessToken)

    private fun token(vararg fields: Pair<String, String?>): Result<TokenResponse> =
        post(arrayOf("token"), TokenResponse::class, null, *fields, "client_id" to clientDataProvider.clientId)

    /**
     * Without a base URL the lookup's failure is returned and no request is sent.
     */
    private fun <T : Any> post(
        path: Array<String>,
        type: kotlin.reflect.KClass<T>,
        accessToken: String?,
        vararg fields: Pair<String, String?>
    ): Result<T> = serviceUriRepository.getOAuth2ServiceUrl().flatMap { baseUrl ->
        try {
            val response = httpClient.executeRequest(Request.Builder().apply {
                // The segments are added to the base URL's path, e.g. "token" then "onetime".
                url = baseUrl.newBuilder().pathSegments(*path).build()
                method = HttpMethod.POST
                accessToken?.let { header("Authorization", "Bearer $it") }
                formUrlEncodedBody {
                    // Null values are skipped, so a password grant with no scope sends grant_type,
                    // username, password and client_id only.
                    fields.forEach { (key, value) -> if (value != null) field { name = key; this.value = value } }
                }
            }.build(), type)
            val body = response.body
            // A successful status with no body also counts as a failure.
            if (response.isSuccessful && body != null) Result.Success(body)
            else Result.Failure(HttpException(response.code, response.errorBody))
        } catch (e: Exception) {
            // Network and parse errors end here, so post never throws.
            Result.Failure(e)
        }
    }
}
