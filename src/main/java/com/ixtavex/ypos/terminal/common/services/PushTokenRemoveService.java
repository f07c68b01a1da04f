/*
 * Deletes this app's Firebase instance ID, and with it the tokens tied to it, on the IntentService
 * worker thread.
 */
package com.ixtavex.ypos.terminal.common.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ixtavex.ypos.terminal.common.util.AppLogger;

import java.io.IOException;

public class PushTokenRemoveService extends IntentService {
    public PushTokenRemoveService() {
        super(PushTokenRemoveService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // This call blocks on network I/O, which the worker thread allows; an IOException is
            // only logged, so the ID may remain.
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (IOException e) {
            AppLogger.logException(e);
        }
    }
}
