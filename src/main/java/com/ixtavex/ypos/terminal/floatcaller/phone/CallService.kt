/*
 * Receives call-added and call-removed events from the system telecom stack and reposts each call
 * through the app's notification center under a separate key for each event. Removals are also
 * logged with the call's number, but only when beta build flags are enabled.
 */
package com.ixtavex.ypos.terminal.floatcaller.phone

import android.telecom.Call
import android.telecom.InCallService
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.NotificationCenter
import com.ixtavex.ypos.terminal.common.util.Notifications.postNotification
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags

class CallService : InCallService() {

    companion object {
        private val logTag = CallService::class.java.simpleName
    }

    private fun log(msg: String) {
        if (BuildFlags.isBetaEnabled()) {
            AppLogger.logDebug(logTag, msg)
        }
    }

    override fun onCallAdded(call: Call) {
        postNotification(NotificationCenter.telecomCallAdded, call)
    }

    override fun onCallRemoved(call: Call) {
        // The number may be empty if the call carries no handle URI.
        log("removed ${CallNumbers.getCallNumber(call)}")
        postNotification(NotificationCenter.telecomCallRemoved, call)
    }

}
