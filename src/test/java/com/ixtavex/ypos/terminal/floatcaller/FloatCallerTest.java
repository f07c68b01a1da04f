/*
 * Sends the platform's phone-state broadcast for a ringing call. It checks that the caller
 * manager's state lists the call, and that the same state was posted to FLOAT_STATE_CHANGED
 * observers. Incoming call detection is on only for this test, and the finally block undoes
 * everything: an idle broadcast ends the call, the observer is removed and detection goes off.
 */
package com.ixtavex.ypos.terminal.floatcaller;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The caller ID pop-up's source: the phone-state broadcast reaches the float caller's state. */
@RunWith(RobolectricTestRunner.class)
public class FloatCallerTest {

    private static void phoneState(Application app, String state, String number) {
        // Both extras are always set; the idle state is sent with a null number.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // Broadcast receivers run on the main looper, so it is idled for 100 ms before any state
        // is read.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void ringingCallReachesTheFloatCaller() {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings.setDetectIncomingCalls(true);
        // Fetches the manager before the broadcast, so it exists when the call arrives.
        FloatCallerManager.Companion.getInstance();
        List<Object> posted = new ArrayList<>();
        // Records the first argument of every posted notification, which is the new state.
        NotificationCenter.NotificationObserver observer = (id, args) -> posted.add(args[0]);
        NotificationCenter.getInstance().addObserver(observer, NotificationCenter.FLOAT_STATE_CHANGED);
        try {
            phoneState(app, TelephonyManager.EXTRA_STATE_RINGING, "+447700900001");
            FloatCallerState state = FloatCallerManager.Companion.getInstance().getState();
            assertTrue(state instanceof FloatCallerState.HaveCalls);
            assertTrue(((FloatCallerState.HaveCalls) state).getCalls().stream()
                    .anyMatch(call -> call.getInitialPhone().equals("+447700900001")));
            // The current state must be among the posted ones, compared with equals.
            assertTrue(posted.contains(state));
        } finally {
            phoneState(app, TelephonyManager.EXTRA_STATE_IDLE, null);
            NotificationCenter.getInstance().removeObserver(observer, NotificationCenter.FLOAT_STATE_CHANGED);
            AppSettings.setDetectIncomingCalls(false); // its value is kept in a static field, which the next tests would read
        }
    }
}
