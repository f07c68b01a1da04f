/*
 * Tests push handling. Sign-in must start the token registration service and log-out the removal
 * service, after which the token differs. A push intent given to the listener service must produce
 * its log message. startedServices drains the recorded service starts, so each call sees only
 * starts made since the previous one.
 */
package com.ixtavex.ypos.terminal.common.services;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.auth.PosAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Push: sign-in registers the push token, log-out deletes it; a push reaches the listener service. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Test
    public void signInRegistersThePushTokenAndLogOutRemovesIt() throws Exception {
        PosBackend.login("cashier", "cashier1");
        List<String> started = startedServices();
        assertTrue(started.toString(), started.contains(PushTokenRegistrationService.class.getName()));
        // Starting a service is only recorded here, so the handler is called directly to do the
        // registration the started service would.
        new PushTokenRegistrationService().onHandleIntent(new Intent());
        String token = FirebaseInstanceId.getInstance().getToken();

        PosAccount.logout(null);
        // The earlier startedServices call drained the sign-in starts, so this list holds only
        // services started by logout.
        assertTrue(startedServices().contains(PushTokenRemoveService.class.getName()));
        new PushTokenRemoveService().onHandleIntent(new Intent());
        // After the removal handler runs, the instance returns a token different from the one
        // registered at sign-in.
        assertNotEquals(token, FirebaseInstanceId.getInstance().getToken());
    }

    @Test
    public void pushMessageReachesTheListener() {
        Intent push = new Intent().putExtra("type", "\"5\"").putExtra("body", "Happy hour");
        // Builds the service with the push intent and runs create, then startCommand with flags 0
        // and start id 1.
        Robolectric.buildService(PosFcmListenerService.class, push).create().startCommand(0, 1);
        assertTrue(logged("not implemented onMessageReceived"));
    }

    private static List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // Each getNextStartedService call takes one recorded start off the queue, so the loop
        // empties it and ends at null.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) if (item.msg.contains(text)) return true;
        return false;
    }
}
