/*
 * Gathers what the auth code reports about the app and device. The account type is the package
 * name, the version comes from the package manager, and clientInfo combines Build fields, the
 * default locale, the app locale's language and the session repository's installation id.
 */
package com.zalsavel.android.auth

import android.content.Context
import android.os.Build
import com.zalsavel.android.auth.dto.ClientInfo
import com.zalsavel.android.auth.repository.SessionRepository
import java.util.Locale

/** What the app tells the back-ends about itself and this device. */
class ClientDataProvider(
    private val context: Context,
    private val appLocale: Locale,
    private val sessionRepository: SessionRepository,
    val clientId: String,
    val oAuthCallbackUrl: String
) {
    /** The AccountManager account type that holds the merchant's tokens. */
    val accountType: String get() = context.packageName

    /**
     * Falls back to "0" when the package has no version name.
     */
    val appVersion: String
        get() = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0"

    /**
     * Built anew on every read, so a changed default locale or version shows in the next request.
     */
    val clientInfo: ClientInfo
        get() = ClientInfo(
            deviceName = Build.DEVICE,
            deviceModel = Build.MODEL,
            devicePlatform = "Android ${Build.VERSION.RELEASE}",
            deviceLocale = Locale.getDefault().toString(),
            appVersion = appVersion,
            appLanguage = appLocale.language,
            uniqueDeviceId = sessionRepository.sessionId
        )
}
