/*
 * Stores the merchant's OAuth2 tokens and renews them. TokenRepositoryImpl keeps the tokens in the
 * first AccountManager account of the package's type. It creates that account on the first write
 * and removes it when the tokens are set to null. TokenManagerImpl gets tokens from OAuthService
 * by code, password or refresh token, builds OAuthTokens from each answer in store, and writes
 * them with the native-login flag through addTokens. refreshAccessToken and clear share the
 * instance's lock, so a logout waits for a refresh that is under way.
 */
package com.zalsavel.android.auth

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import com.zalsavel.android.auth.dto.TokenResponse
import com.zalsavel.android.auth.dto.decodeAsJwt
import com.zalsavel.android.auth.exceptions.HttpException
import com.zalsavel.android.auth.exceptions.UnauthorizedException
import com.zalsavel.android.auth.model.OAuthTokens
import com.zalsavel.android.auth.services.OAuthService
import java.util.Date

/**
 * Keeps the merchant's tokens in the device's AccountManager: the refresh token as the account's
 * "refreshToken" auth token, the access token with its expiry and scopes as the account's data.
 */
internal interface TokenRepository {
    /**
     * Null when no account of this type exists.
     */
    var tokens: OAuthTokens?

    fun isNativeLogin(): Boolean

    fun setNativeLogin(nativeLogin: Boolean)

    companion object {
        fun create(context: Context): TokenRepository = TokenRepositoryImpl(AccountManager.get(context), context.packageName)
    }
}

internal class TokenRepositoryImpl(private val accountManager: AccountManager, private val accountType: String) : TokenRepository {
    /**
     * Only the first account of the type is used; the setter adds one only when none is found.
     */
    private val account get() = accountManager.getAccountsByType(accountType).firstOrNull()

    override var tokens: OAuthTokens?
        @Synchronized get() = account?.let {
            // An account with no stored expiry gets Date(0) and so reads as expired; scopes split
            // on spaces with empty pieces dropped, so a stored "" gives an empty list.
            OAuthTokens(
                accountManager.getUserData(it, ACCESS_TOKEN),
                accountManager.peekAuthToken(it, REFRESH_TOKEN),
                Date(accountManager.getUserData(it, EXPIRES_AT)?.toLong() ?: 0L),
                accountManager.getUserData(it, SCOPES)?.split(' ')?.filter(String::isNotEmpty) ?: emptyList()
            )
        }
        @Synchronized set(value) {
            // Null means logout: removing the account takes the refresh token, user data and
            // native-login flag with it.
            if (value == null) {
                account?.let { accountManager.removeAccountExplicitly(it) }
                return
            }
            val account = account ?: Account(ACCOUNT_NAME, accountType).also {
                accountManager.addAccountExplicitly(it, null, null)
            }
            // The refresh token is kept as the account's auth token, which peekAuthToken reads
            // back in the getter.
            accountManager.setAuthToken(account, REFRESH_TOKEN, value.refreshToken)
            accountManager.setUserData(account, ACCESS_TOKEN, value.accessToken)
            accountManager.setUserData(account, EXPIRES_AT, value.expirationDate.time.toString())
            // Joined by spaces, e.g. ["read", "write"] is stored as "read write" and split back by
            // the getter.
            accountManager.setUserData(account, SCOPES, value.scopes.joinToString(" "))
        }

    /**
     * The flag counts as set when any value is stored; setNativeLogin stores "true" or clears it
     * with null.
     */
    override fun isNativeLogin() = account?.let { accountManager.getUserData(it, NATIVE_LOGIN) } != null

    override fun setNativeLogin(nativeLogin: Boolean) {
        // Does nothing when no account exists, so the tokens must be written first, as addTokens
        // does.
        account?.let { accountManager.setUserData(it, NATIVE_LOGIN, if (nativeLogin) "true" else null) }
    }

    private companion object {
        const val ACCOUNT_NAME = "ZalsaVel"
        const val REFRESH_TOKEN = "refreshToken"
        const val ACCESS_TOKEN = "accessToken"
        const val EXPIRES_AT = "expiresAt"
        const val SCOPES = "scopes"
        const val NATIVE_LOGIN = "IS_NATIVE_LOGIN"
    }
}

/** Gets tokens from the OAuth2 server, keeps them, and renews the access token when it runs out. */
interface TokenManager {
    val refreshToken: String?
    val defaultTokens: OAuthTokens?

    fun getAccessToken(vararg scopes: String): String?
    fun refreshAccessToken(): Result<OAuthTokens>
    fun getOneTimeToken(): Result<String>
    fun getTokensFromCode(authUri: AuthUri, code: String, state: String): Result<OAuthTokens>
    fun getTokensFromCredentials(username: String, password: String, scope: String?, installationId: String?): Result<OAuthTokens>
    fun getTokensFromRefreshToken(refreshToken: String): Result<OAuthTokens>
    fun addTokens(tokens: OAuthTokens, nativeLogin: Boolean)
    fun addOnRefreshTokenInvalidatedListener(listener: () -> Unit)
    fun clear()

    companion object {
        internal fun create(
            tokenRepository: TokenRepository,
            oAuthService: OAuthService,
            accountHandler: AccountHandler,
            clientDataProvider: ClientDataProvider
        ): TokenManager = TokenManagerImpl(tokenRepository, oAuthService, accountHandler)
    }
}

internal class TokenManagerImpl(
    private val tokenRepository: TokenRepository,
    private val oAuthService: OAuthService,
    private val accountHandler: AccountHandler
) : TokenManager {
    /**
     * Copied with toList before the calls, so a listener may add another while they run.
     */
    private val listeners = mutableListOf<() -> Unit>()

    override val refreshToken: String? get() = tokenRepository.tokens?.refreshToken

    override val defaultTokens: OAuthTokens? get() = tokenRepository.tokens

    /** The stored token while it is valid and holds the scopes, otherwise a renewed one. */
    override fun getAccessToken(vararg scopes: String): String? {
        val tokens = tokenRepository.tokens
        // With stored scopes [a, b], getAccessToken("a") returns the stored token and
        // getAccessToken("c") refreshes; with no scopes asked, containsAll of an empty list
        // passes.
        if (tokens?.accessToken != null && tokens.expirationDate.after(Date()) && tokens.scopes.containsAll(scopes.toList())) {
            return tokens.accessToken
        }
        // Any failed refresh gives null.
        return (refreshAccessToken() as? Result.Success)?.data?.accessToken
    }

    @Synchronized
    override fun refreshAccessToken(): Result<OAuthTokens> {
        // Uses the account handler's refresh token when the repository holds none; with neither,
        // the call fails without a request.
        val refreshToken = refreshToken ?: accountHandler.refreshTokenFromAccount
            ?: return Result.Failure(UnauthorizedException())
        // A 400 or 401 from the token endpoint means the refresh token was rejected; listeners run
        // on the caller's thread while the lock is held.
        return getTokensFromRefreshToken(refreshToken).onFailure { throwable ->
            if (throwable is HttpException && throwable.code in 400..401) listeners.toList().forEach { it() }
        }
    }

    override fun getOneTimeToken(): Result<String> {
        // getAccessToken may itself refresh before the one-time token is asked for.
        val accessToken = getAccessToken() ?: return Result.Failure(UnauthorizedException())
        return oAuthService.getOneTimeToken(accessToken).flatMap { Result.Success(it.oneTimeToken) }
    }

    /**
     * Code exchange with its PKCE verifier; the login is marked as not native.
     */
    override fun getTokensFromCode(authUri: AuthUri, code: String, state: String): Result<OAuthTokens> =
        store(oAuthService.getTokensFromCode(code, authUri.codeVerifier, authUri.redirectUri), null, false)

    /**
     * A password login is marked as native.
     */
    override fun getTokensFromCredentials(username: String, password: String, scope: String?, installationId: String?) =
        store(oAuthService.getTokensFromCredentials(username, password, scope), null, true)

    /**
     * A refresh keeps the native-login flag the earlier login stored.
     */
    override fun getTokensFromRefreshToken(refreshToken: String) =
        store(oAuthService.getTokensFromRefreshToken(refreshToken), refreshToken, tokenRepository.isNativeLogin())

    private fun store(response: Result<TokenResponse>, previousRefreshToken: String?, nativeLogin: Boolean) =
        response.flatMap { token ->
            val accessToken = token.accessToken ?: return@flatMap Result.Failure(IllegalStateException("No access token"))
            // When the answer has no refresh token, the old one is kept. The expiry counts from
            // now: expiresInSeconds 3600 gives now plus 3,600,000 ms, and a missing value makes
            // the token expire at once. Scopes come from the JWT's claims.
            val tokens = OAuthTokens(
                accessToken,
                token.refreshToken ?: previousRefreshToken,
                Date(System.currentTimeMillis() + (token.expiresInSeconds ?: 0) * 1000L),
                accessToken.decodeAsJwt().scopes ?: emptyList()
            )
            addTokens(tokens, nativeLogin)
            Result.Success(tokens)
        }

    override fun addTokens(tokens: OAuthTokens, nativeLogin: Boolean) {
        // Tokens go first so that the account exists when the flag is written.
        tokenRepository.tokens = tokens
        tokenRepository.setNativeLogin(nativeLogin)
    }

    override fun addOnRefreshTokenInvalidatedListener(listener: () -> Unit) {
        listeners += listener
    }

    /** Waits for a refresh under way, whose new tokens would otherwise bring the account back after a logout. */
    @Synchronized
    override fun clear() {
        // Removes the whole account.
        tokenRepository.tokens = null
    }
}
