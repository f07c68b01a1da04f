package com.ixtavex.ypos.terminal.atol

import android.app.Activity
import android.content.Intent
import android.net.Uri

/**
 * Hands an app's download address to the system, which downloads it and offers to install it.
 */
object AppInstaller {
    @JvmStatic
    fun install(activity: Activity, title: String, url: String) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra(Intent.EXTRA_TITLE, title))
    }
}
