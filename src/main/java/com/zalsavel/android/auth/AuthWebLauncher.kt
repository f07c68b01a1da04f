package com.zalsavel.android.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Starts the login flow: [OAuthActivity] first, which then opens the OAuth2 page in the browser.
 * The server redirects back into OAuthActivity with the code.
 */
interface AuthWebLauncher {
    fun launchContainerActivity(activity: Activity, authUri: AuthUri, requestCode: Int)

    /** Success(false): opened in a browser that does not report back when closed. */
    fun launchInBrowser(activity: OAuthActivity, authUri: AuthUri, requestCode: Int): Result<Boolean>

    /** Gets the page ready before the user asks for it; a plain browser has nothing to prepare. */
    fun prepare(uri: Uri)

    companion object {
        fun create(context: Context): AuthWebLauncher = BrowserAuthWebLauncher()
    }
}

internal class BrowserAuthWebLauncher : AuthWebLauncher {
    override fun launchContainerActivity(activity: Activity, authUri: AuthUri, requestCode: Int) {
        activity.startActivity(OAuthActivity.intent(activity, authUri, requestCode))
    }

    override fun launchInBrowser(activity: OAuthActivity, authUri: AuthUri, requestCode: Int): Result<Boolean> = try {
        activity.startActivity(Intent(Intent.ACTION_VIEW, authUri.browserUri).addCategory(Intent.CATEGORY_BROWSABLE))
        Result.Success(false)
    } catch (e: android.content.ActivityNotFoundException) {
        Result.Failure(e)
    }

    override fun prepare(uri: Uri) = Unit
}
