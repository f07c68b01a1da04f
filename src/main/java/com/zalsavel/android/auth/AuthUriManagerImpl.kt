/*
 * Builds, caches and decodes authorization URIs for the login and verify flows. Each getter first
 * looks in the repository for a stored URI whose client id and redirect URI match the current
 * client data, and reuses it. Otherwise it fetches the service URL (and, for verify, the user
 * config), creates a random code verifier, hashes it into a challenge, and encodes an
 * AuthUri.State as base64 JSON. It saves the new URI so the next call can reuse it. The delete
 * methods and clear drop stored URIs by flow type.
 */
package com.zalsavel.android.auth

import android.app.Activity
import android.os.Build
import com.zalsavel.android.auth.model.UserConfigImpl
import com.zalsavel.android.auth.repository.AuthUriRepository
import com.zalsavel.android.auth.repository.ServiceUriRepository
import com.zalsavel.android.auth.repository.UserConfigRepository
import com.zalsavel.android.json.Json
import com.zalsavel.android.json.ObjectSerializer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import kotlin.reflect.KClass

internal class AuthUriManagerImpl(
    private val serviceUriRepository: ServiceUriRepository,
    private val authUriRepository: AuthUriRepository,
    private val clientDataProvider: ClientDataProvider,
    private val userConfigRepository: UserConfigRepository,
    private val jsonSerializer: ObjectSerializer = ObjectSerializer.DEFAULT.createSerializer()
) : AuthUriManager {

    /**
     * The locale becomes language-country, so Locale("en", "US") gives "en-US", while a locale
     * with no country gives "en-".
     */
    private fun getUriExtras(locale: Locale): Map<String, String> {
        return mapOf(
            "locale" to "${locale.language}-${locale.country}",
            "app_version" to clientDataProvider.appVersion,
            "os" to "android",
            "os_version" to Build.VERSION.SDK_INT.toString(),
            "udid" to clientDataProvider.clientInfo.uniqueDeviceId
        )
    }

    /**
     * Creates a new SecureRandom on each call; 32 random bytes encoded as unpadded URL-safe base64
     * always give 43 characters.
     */
    private fun getRandomString(): String {
        val randomGenerator = SecureRandom()
        val randomBytes = ByteArray(32)
        randomGenerator.nextBytes(randomBytes)
        return randomBytes.toBase64()
    }

    /**
     * The verifier contains only base64url characters, so US_ASCII encodes it without loss; the
     * 32-byte SHA-256 digest also encodes to 43 characters.
     */
    private fun getCodeChallenge(codeVerifier: String): String {
        val bytes = codeVerifier.toByteArray(Charsets.US_ASCII)
        val messageDigest = MessageDigest.getInstance("SHA-256")
        messageDigest.update(bytes, 0, bytes.size)
        val digest = messageDigest.digest()
        return digest.toBase64()
    }

    /**
     * Bad base64 or JSON that does not parse into AuthUri.State is returned as a Failure rather
     * than thrown.
     */
    override fun decodeState(state: String): Result<AuthUri.State> {
        try {
            val decodedState = state.fromBase64()
            val parsedState = Json.factory.create().fromJson(decodedState, AuthUri.State::class)

            return Result.Success(parsedState)
        } catch (exception: Exception) {
            return Result.Failure(throwable = exception)
        }
    }

    override fun getVerifyUri(
        location: KClass<out Activity>,
        scopes: Array<String>
    ): Result<AuthUri> {
        // A stored verify URI is reused as-is, including the scopes it was built with, and the
        // scopes argument is ignored in that case.
        val existing = authUriRepository.getAuthUri(AuthUri.Verify::class)

        if (existing != null &&
            existing.clientId == clientDataProvider.clientId &&
            existing.redirectUri == clientDataProvider.oAuthCallbackUrl
        ) {
            return ResultKt.asResult(existing)
        }

        // Both lookups run before either result is checked.
        val userConfigResult = userConfigRepository.getUserConfig()
        val serviceUrlResult = serviceUriRepository.getOAuth2ServiceUrl()

        return try {
            if (userConfigResult is Result.Success && serviceUrlResult is Result.Success) {
                val userConfig = userConfigResult.data
                val serviceUrl = serviceUrlResult.data
                // A user config of another implementation throws ClassCastException here, which
                // the catch below turns into a Failure; a missing email becomes an empty string.
                val emailAddress = (userConfig as UserConfigImpl).userInfo.emailAddress ?: ""
                val codeVerifier = getRandomString()
                // The state records the flow type, the activity class and the scopes; it is
                // serialized to JSON and base64-encoded into the URI.
                val state = AuthUri.State(AuthUri.Verify::class, location, scopes)
                Result.Success(
                    AuthUri.Verify(
                        serviceUrl.url,
                        clientDataProvider.clientId,
                        scopes,
                        jsonSerializer.serialize(state).toBase64(),
                        clientDataProvider.oAuthCallbackUrl,
                        codeVerifier,
                        getCodeChallenge(codeVerifier),
                        getUriExtras(userConfig.userInfo.terminalLocale),
                        emailAddress
                    ).also {
                        // Saved before it is returned, so a later call with the same client id and
                        // redirect URI gets this same verifier and challenge.
                        authUriRepository.saveAuthUri(it)
                    }
                )
            } else if (userConfigResult is Result.Failure) {
                // When both lookups fail, the user config failure is the one returned.
                return userConfigResult
            } else if (serviceUrlResult is Result.Failure) {
                return serviceUrlResult
            } else {
                return Result.Failure()
            }
        } catch (exception: Exception) {
            return Result.Failure(throwable = exception)
        }
    }

    override fun getLoginUri(
        location: KClass<out Activity>,
        scopes: Array<String>,
        username: String?
    ): Result<AuthUri> {
        val existing = authUriRepository.getAuthUri(AuthUri.Login::class)

        if (existing != null &&
            existing.clientId == clientDataProvider.clientId &&
            existing.redirectUri == clientDataProvider.oAuthCallbackUrl
        ) {
            // Reuse keeps the stored state, verifier, challenge and extras, but takes the scopes
            // and username from this call. The stored state string still carries the scopes it was
            // built with.
            return ResultKt.asResult(AuthUri.Login(
                existing.baseUri,
                existing.clientId,
                scopes,
                existing.state,
                existing.redirectUri,
                existing.codeVerifier,
                existing.codeChallenge,
                existing.extras,
                username
            ))
        }

        // Login needs only the service URL, not the user config.
        val result = serviceUriRepository.getOAuth2ServiceUrl()

        return try {
            when (result) {
                is Result.Success -> {
                    val codeVerifier = getRandomString()
                    val state = AuthUri.State(AuthUri.Login::class, location, scopes)
                    Result.Success(
                        AuthUri.Login(
                            result.data.url,
                            clientDataProvider.clientId,
                            scopes,
                            jsonSerializer.serialize(state).toBase64(),
                            clientDataProvider.oAuthCallbackUrl,
                            codeVerifier,
                            getCodeChallenge(codeVerifier),
                            getUriExtras(Locale.getDefault()),
                            username
                        ).also { authUriRepository.saveAuthUri(it) }
                    )
                }
                is Result.Failure -> result
            }
        } catch (exception: Exception) {
            Result.Failure(throwable = exception)
        }
    }

    override fun deleteLoginUri() {
        authUriRepository.deleteAuthUri(AuthUri.Login::class)
    }

    override fun deleteVerifyUri() {
        authUriRepository.deleteAuthUri(AuthUri.Verify::class)
    }

    override fun clear() {
        deleteLoginUri()
        deleteVerifyUri()
    }
}
