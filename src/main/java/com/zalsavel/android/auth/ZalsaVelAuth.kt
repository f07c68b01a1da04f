/*
 * Defines the public entry point of the auth library. Builder collects the configuration, and
 * build() creates ZalsaVelAuthImpl. The interface covers login, verify, logout, tokens, user
 * config and account switching. Many operations come in a synchronous form returning Result and an
 * async form that delivers the same kind of value to a callback. authState and userConfigState
 * expose the auth state and user config as State values.
 */
package com.zalsavel.android.auth

import android.app.Activity
import android.content.Context
import com.zalsavel.android.auth.dto.ClientInfo
import com.zalsavel.android.auth.model.AuthData
import com.zalsavel.android.auth.model.OAuthTokens
import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.commons.state.State
import com.zalsavel.android.net.HttpClient
import com.zalsavel.android.net.httpClient
import java.util.Locale

interface ZalsaVelAuth {
    /**
     * Only context, clientId and redirectUrl are required; the remaining properties have defaults.
     */
    class Builder {
        var context: Context? = null
        var clientId: String? = null
        var redirectUrl: String? = null
        /**
         * Passed to the implementation as useSandbox.
         */
        var debug: Boolean = false
        /**
         * The default locale is read when the Builder is created, not when build() runs.
         */
        var appLocale: Locale = Locale.getDefault()
        var httpClient: HttpClient = httpClient {}

        /**
         * Each with-method returns the builder through apply so calls can chain; the public vars
         * can also be set directly.
         */
        fun withContext(context: Context) = apply {
            this.context = context
        }

        fun withClientId(clientId: String) = apply {
            this.clientId = clientId
        }

        fun withRedirectUrl(redirectUrl: String) = apply {
            this.redirectUrl = redirectUrl
        }

        fun withDebug(debug: Boolean) = apply {
            this.debug = debug
        }

        fun withAppLocale(appLocale: Locale) = apply {
            this.appLocale = appLocale
        }

        fun withHttpClient(httpClient: HttpClient) = apply {
            this.httpClient = httpClient
        }

        /**
         * Checks only for null, throwing IllegalArgumentException that names the missing property;
         * each call creates a new instance.
         */
        fun build(): ZalsaVelAuth {
            return ZalsaVelAuthImpl(
                context = context ?: throw IllegalArgumentException("context must not be null"),
                clientId = clientId ?: throw IllegalArgumentException("clientId must not be null"),
                redirectUrl = redirectUrl
                    ?: throw IllegalArgumentException("redirectUrl must not be null"),
                useSandbox = debug,
                appLocale = appLocale,
                httpClient = httpClient
            )
        }
    }

    fun isLoggedIn(): Boolean

    fun isNativeLogin(): Boolean

    val authState: State<AuthState>

    val userConfigState: State<UserConfig?>

    fun getClientInfo(): ClientInfo

    fun login(activity: Activity, requestCode: Int, scopes: Array<String>, callback: (Result<AuthData>) -> Unit)

    fun loginWithUsernamePreFilled(
        activity: Activity,
        emailAddress: String?,
        requestCode: Int,
        scopes: Array<String>
    , callback: (Result<AuthData>) -> Unit)

    fun login(username: String, password: String, state: String, codeVerifier: String, callback: (Result<AuthData>) -> Unit)

    fun verify(activity: Activity, requestCode: Int, scopes: Array<String>, callback: (Result<AuthData>) -> Unit)

    fun logout()

    /**
     * The default callback does nothing.
     */
    fun logoutAsync(callback: () -> Unit = {})

    fun prepareLogin(activity: Activity, scopes: Array<String>)

    fun prepareVerify(activity: Activity, scopes: Array<String>)

    /**
     * Takes scopes as vararg, while the async variant below takes an Array.
     */
    fun getAccessTokenOrNull(vararg scopes: String): String?

    fun getRefreshTokenOrNull(): String?

    fun getUserConfig(): Result<UserConfig>

    fun getOneTimeToken(): Result<String>

    /**
     * By default the callback does nothing and force is false.
     */
    fun syncUserConfig(callback: (Result<UserConfig>) -> Unit = {}, force: Boolean = false)

    fun switchAccount(userId: String): Result<AuthData>

    fun switchAccountAsync(userId: String, callback: (Result<AuthData>) -> Unit)

    fun refreshAccessToken(): Result<OAuthTokens>

    fun getUserConfigAsync(callback: (Result<UserConfig>) -> Unit)

    fun getRefreshTokenOrNullAsync(callback: (String?) -> Unit)

    fun getOneTimeTokenAsync(callback: (Result<String>) -> Unit)

    fun refreshAccessTokenAsync(callback: (Result<OAuthTokens>) -> Unit)

    fun getAccessTokenOrNullAsync(scopes: Array<String>, callback: (String?) -> Unit)

    /**
     * Returns false unless an implementation overrides it.
     */
    fun isLoggedInAs() = false

    companion object {
        /**
         * Intent extra key constants, namespaced with the package name.
         */
        const val INTENT_KEY_AUTH_DATA = "com.zalsavel.android.auth.AuthData"
        const val INTENT_KEY_AUTH_FAILURE = "com.zalsavel.android.auth.Failure"

        /**
         * Returns a fresh Builder on each call.
         */
        fun builder() = Builder()
    }
}
