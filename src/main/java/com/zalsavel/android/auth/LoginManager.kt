package com.zalsavel.android.auth

import com.zalsavel.android.auth.model.AuthData
import com.zalsavel.android.auth.repository.UserConfigRepository

/**
 * One login overload takes a decoded State. The other takes the raw state string and verifier,
 * both optional and null by default.
 */
interface LoginManager {

    /**
     * Login in the user with username and password.
     *
     * @param username the account email address.
     * @param password the account password.
     */
    fun login(username: String, password: String, state: AuthUri.State): Result<AuthData>

    /**
     * Login in the user with username and password.
     *
     * @param username the account email address.
     * @param password the account password.
     */
    fun login(
        username: String,
        password: String,
        state: String? = null,
        codeVerifier: String? = null
    ): Result<AuthData>

    /**
     * Verify user credentials.
     *
     * @param username current logged in account email address.
     * @param password current logged in account password.
     */
    fun verify(username: String, password: String, state: AuthUri.State): Result<AuthData>

    /**
     * Logout
     */
    fun logout()

    /**
     * Switch the account based on User Id.
     *
     * @param userId the User Identifier of the account we want to switch to.
     */
    fun switchAccount(userId: String): Result<AuthData>

    companion object {
        // The only shown way to obtain a LoginManager; it always returns LoginManagerImpl built
        // from the three given dependencies.
        fun create(
            tokenManager: TokenManager,
            authUriManager: AuthUriManager,
            userConfigRepository: UserConfigRepository,
        ): LoginManager =
            LoginManagerImpl(tokenManager, authUriManager, userConfigRepository)
    }
}
