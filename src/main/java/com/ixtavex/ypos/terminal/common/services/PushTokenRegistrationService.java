/*
 * Runs on the IntentService worker thread: if PosAccount reports a logged-in user, it reads the
 * current Firebase instance ID token and logs a warning when that token is null or empty;
 * otherwise it logs that the user is logged out.
 */
package com.ixtavex.ypos.terminal.common.services;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.util.AppLogger;

public class PushTokenRegistrationService extends IntentService {
    public PushTokenRegistrationService() {
        // The name passed to super becomes the name of the worker thread.
        super(PushTokenRegistrationService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (PosAccount.isLoggedIn(this)) {
            String token = FirebaseInstanceId.getInstance().getToken();
            if (TextUtils.isEmpty(token)) {
                AppLogger.logWarn("push token is empty on login");
            }
        } else {
            AppLogger.logWarn("user is logged out on push token refresh");
        }
    }
}
