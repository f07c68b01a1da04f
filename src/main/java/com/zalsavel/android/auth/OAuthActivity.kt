/*
 * Runs a browser sign-in round trip in its own task. onResume hands the auth URI to
 * zalsaVelAuth.launchInBrowser once and records whether it opened in a custom tab. The redirect
 * comes back as intent data through onCreate or onNewIntent and goes to handleAuthCallback. While
 * the flow runs, the calling task is hidden from recents; it is brought back to the front on
 * callback or finish. The two launch flags survive recreation, so a resume without redirect data
 * reports a cancellation instead of relaunching.
 */
package com.zalsavel.android.auth

import android.annotation.TargetApi
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View

class OAuthActivity : Activity() {

    private val zalsaVelAuth by ServiceLocatorDelegate(ZalsaVelAuthInternal::class.java)

    private var didReturnFromCustomTab: Boolean = false
    private var didLaunchInCustomTab: Boolean? = null

    /**
     * Reads Int.MIN_VALUE when the extra is absent. The plain companion intent stores -1, which
     * matches no task, so callingTask stays null.
     */
    private val callingTaskId
        get() = intent?.getIntExtra(INTENT_KEY_CALLING_TASK_ID, Int.MIN_VALUE)

    private val activityManager
        get() = getSystemService(Activity.ACTIVITY_SERVICE) as? ActivityManager

    private val callingTask
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        get() = activityManager?.appTasks?.firstOrNull {
            // From Android Q the id is read from taskId; older releases only offer the id field.
            val taskId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) it.taskInfo.taskId else it.taskInfo.id
            taskId == callingTaskId
        }

    private fun hideCallingTaskFromRecents() = run {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) callingTask?.setExcludeFromRecents(true)
    }

    private fun bringCallingTaskToFront() = run {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) callingTask?.run {
            setExcludeFromRecents(false)
            moveToFront()
        }
    }

    /**
     * A redirect intent carries only data, so onCreate tests data before these extras.
     */
    private fun hasRequiredExtras() = intent.hasExtra(INTENT_KEY_AUTH_URI) && intent.hasExtra(INTENT_KEY_TOOLBAR_COLOR)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Lets the AuthUri parcelable be unmarshalled from the extras.
        intent.setExtrasClassLoader(AuthUri::class.java.classLoader)

        savedInstanceState?.run {
            didReturnFromCustomTab = getBoolean(STATE_RETURNED_FROM_CUSTOM_TAB, false)
            // Once restored, the flag is non-null, so onResume does not launch the browser again.
            didLaunchInCustomTab = getBoolean(STATE_DID_LAUNCH_IN_CUSTOM_TAB, false)
        }

        hideCallingTaskFromRecents()

        if (intent?.data != null)
            handleCallback(intent.data)
        else if (!hasRequiredExtras())
            finishFlow()
    }

    private fun handleCallback(data: Uri?) {
        bringCallingTaskToFront()
        setContentView(R.layout.activity_oauth)
        findViewById<View>(R.id.spinner).visibility = View.VISIBLE
        data?.run { zalsaVelAuth.handleAuthCallback(this@OAuthActivity, this) }
    }

    override fun onResume() {
        super.onResume()

        // A null flag means the browser has not been launched yet for this activity.
        if (didLaunchInCustomTab == null && hasRequiredExtras()) {
            val authUri = intent.getParcelableExtra<Parcelable>(INTENT_KEY_AUTH_URI) as AuthUri
            val toolbarColor = intent.getIntExtra(INTENT_KEY_TOOLBAR_COLOR, Color.BLACK)

            zalsaVelAuth.launchInBrowser(this, authUri, toolbarColor)
                .onSuccess { didLaunchInCustomTab = it }
                .onFailure { finishFlow() }

            return
        }

        // Example: launchInBrowser yields false, the user comes back without a redirect, and
        // intent.data is null, so the login is reported as cancelled.
        if ((didReturnFromCustomTab || didLaunchInCustomTab == false) && intent.data == null) {
            zalsaVelAuth.browserLoginCancelled(this)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(STATE_RETURNED_FROM_CUSTOM_TAB, didReturnFromCustomTab)
        didLaunchInCustomTab?.let { outState.putBoolean(STATE_DID_LAUNCH_IN_CUSTOM_TAB, it) }
        super.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result, whatever its code, counts as returning from the custom tab.
        didReturnFromCustomTab = true
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent?.data != null) {
            // Copies the redirect into the activity's own intent, so onResume's data check sees it
            // and does not report a cancellation.
            val updatedIntent = getIntent()
            updatedIntent.data = intent.data
            handleCallback(intent.data)
        }
    }

    override fun onBackPressed() {
        finishFlow()
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun finishFlow() {
        // The activity runs in a task started with NEW_TASK, so that task is removed before the
        // caller is refronted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) finishAndRemoveTask() else finish()
        bringCallingTaskToFront()
    }

    companion object {

        internal fun intent(context: Context, authUri: AuthUri, toolbarColor: Int, callingTaskId: Int = -1) =
            Intent(context, OAuthActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(INTENT_KEY_CALLING_TASK_ID, callingTaskId)
                .putExtra(INTENT_KEY_AUTH_URI, authUri)
                .putExtra(INTENT_KEY_TOOLBAR_COLOR, toolbarColor)

        /**
         * Passes the activity's task id so the flow can bring that task forward again.
         */
        internal fun intent(activity: Activity, authUri: AuthUri, toolbarColor: Int) =
            intent(activity, authUri, toolbarColor, activity.taskId)

        private const val STATE_RETURNED_FROM_CUSTOM_TAB = "STATE_RETURNED_FROM_CUSTOM_TAB"
        private const val STATE_DID_LAUNCH_IN_CUSTOM_TAB = "STATE_DID_LAUNCH_IN_CUSTOM_TAB"
        const val INTENT_KEY_CALLING_TASK_ID = "INTENT_KEY_CALLING_TASK_ID"
        const val INTENT_KEY_AUTH_URI = "INTENT_KEY_AUTH_URI"
        const val INTENT_KEY_TOOLBAR_COLOR = "INTENT_KEY_TOOLBAR_COLOR"

    }

}
