/*
 * Decodes phone-state broadcasts into three states and fires one subclass callback per state
 * change. The state lives in static fields, so it carries over between broadcasts whichever
 * receiver instance handles them. Outgoing-call broadcasts only record the dialled number, which
 * the following OFF_HOOK then reports. Each callback is inferred from the previous state: RINGING
 * then OFF_HOOK is answered, OFF_HOOK from idle is outgoing, and a return to idle chooses missed,
 * ended or ignored.
 */
package com.ixtavex.ypos.terminal.core.calls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.Clock;

/**
 * Provide extended functionality for usual call-state receiver to help
 * it to work.
 */
public abstract class CallStateReceiver extends BroadcastReceiver {
    private static final int NONE = 0;
    private static final int RINGING = 1;
    private static final int OFF_HOOK = 2;

    /**
     * Starts as NONE (0), so a first idle broadcast is dropped as a repeat.
     */
    private static int lastState;
    private static String callerNumber;
    private static long stateChangedAt;
    private static boolean wasAnswered;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A null action, extras or state string throws here and is only logged by the catch
            // below, so a malformed broadcast is dropped.
            if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                callerNumber = intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);
            } else {
                String stateLiteral = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
                String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                // A state string matching none of the three constants falls through as NONE.
                int state = NONE;
                if (stateLiteral.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    state = NONE;
                } else if (stateLiteral.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    state = OFF_HOOK;
                } else if (stateLiteral.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    state = RINGING;
                }
                onCallStateChanged(context, state, number);
            }
        } catch (Exception ex) {
            AppLogger.logException(ex);
        }
    }

    //Derived classes should override these to respond to specific events of interest
    protected abstract void onRinging(Context context, String number, long start);

    protected abstract void onCallEnded(Context context, String number, long start, long end);

    protected abstract void onOutgoingCall(Context context, String number, long start);

    protected abstract void onCallAnswered(Context context, String number, long start);

    protected abstract void onCallIgnored(Context context, String number, long start, long end);

    protected abstract void onMissedCall(Context context, String number, long start);

    public void onCallStateChanged(Context context, int state, String incomingNumber) {
        // Duplicate broadcasts of the same state produce no callback and leave the recorded number
        // and time unchanged.
        if (lastState == state) {
            return;
        }
        switch (state) {
            case RINGING:
                wasAnswered = true;
                stateChangedAt = Clock.currentTimeMillis();
                callerNumber = incomingNumber;
                onRinging(context, incomingNumber, stateChangedAt);
                break;
            case OFF_HOOK:
                stateChangedAt = Clock.currentTimeMillis();
                // Off-hook without a preceding ring is treated as a call the user placed; its
                // number comes from the earlier outgoing-call broadcast, not from this intent.
                if (lastState != RINGING) {
                    wasAnswered = false;
                    onOutgoingCall(context, callerNumber, stateChangedAt);
                } else {
                    wasAnswered = true;
                    onCallAnswered(context, callerNumber, stateChangedAt);
                }
                break;
            case NONE:
                // Ringing straight to idle reports a missed call with the ring time as its start;
                // otherwise the flag set on the way to OFF_HOOK selects ended or ignored, and both
                // get the off-hook time as start and the current time as end.
                if (lastState == RINGING) {
                    onMissedCall(context, callerNumber, stateChangedAt);
                } else if (wasAnswered) {
                    onCallEnded(context, callerNumber, stateChangedAt, Clock.currentTimeMillis());
                } else {
                    onCallIgnored(context, callerNumber, stateChangedAt, Clock.currentTimeMillis());
                }
                break;
        }
        lastState = state;
    }

}
