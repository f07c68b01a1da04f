/*
 * Turns call-state callbacks into app behaviour, but only while AppSettings reports incoming-call
 * detection as enabled. Ringing and call end post notifications carrying the number, and answering
 * stores a CallInfo through AppSettings. The static helpers read that stored call back, expire it
 * after ten minutes, and clear it once the matching customer has been handled. Ignored, outgoing
 * and missed calls produce no action.
 */
package com.ixtavex.ypos.terminal.core.calls;

import android.content.Context;

import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.Clock;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.Notifications;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.models.Customer;

import java.util.concurrent.TimeUnit;

/**
 * Caller-action detector. Using it when a user need a quick access
 * to caller details.
 */
public class CallReceiver extends CallStateReceiver {

    /**
     * Returns null when detection is off, nothing is stored, or the call is stale; a stale call is
     * also overwritten with EMPTY so later reads skip it.
     */
    public static String getCurrentCallerNumber() {
        if (!AppSettings.isDetectIncomingCalls()) {
            return null;
        }
        CallInfo callInfo = AppSettings.getLastAnsweredCall();
        if (callInfo == null) {
            return null;
        }

        long timeInCall = Clock.currentTimeMillis() - callInfo.timestamp;
        // Strictly greater than ten minutes: answered at 0 ms and read at 600000 ms gives exactly
        // 600000, which is still current; one more millisecond expires it.
        boolean outdatedCall = timeInCall > TimeUnit.MINUTES.toMillis(10);
        if (outdatedCall) {
            AppSettings.saveLastAnsweredCall(CallInfo.EMPTY);
            return null;
        }
        return callInfo.phoneNumber;
    }

    /**
     * Forgets the last answered call when it came from the given customer's phone number.
     *
     * @param customer current working customer
     */
    public static void clearCallForCustomer(Customer customer) {
        if (customer == null || Utilities.isEmptyText(customer.phoneNumber)) {
            return;
        }
        String numberInCall = getCurrentCallerNumber();
        // The comparison goes through getCurrentCallerNumber, so an expired call or disabled
        // detection never matches and nothing is cleared; the customer number is non-null here, so
        // a null caller simply compares false.
        if (customer.phoneNumber.equals(numberInCall)) {
            AppSettings.saveLastAnsweredCall(CallInfo.EMPTY);
        }
    }

    @Override
    protected void onRinging(Context context, String phoneNumber, long callStartAt) {
        if (!AppSettings.isDetectIncomingCalls()) {
            return;
        }
        Notifications.postNotification(NotificationCenter.incomingCallReceived, phoneNumber);
    }

    @Override
    protected void onCallEnded(Context context, String phoneNumber, long callStartAt, long callEndAt) {
        if (!AppSettings.isDetectIncomingCalls()) {
            return;
        }
        Notifications.postNotification(NotificationCenter.incomingCallFinished, phoneNumber);
    }

    @Override
    protected void onCallAnswered(Context context, String phoneNumber, long callStartAt) {
        if (!AppSettings.isDetectIncomingCalls()) {
            return;
        }
        // callStartAt is the off-hook time supplied by the base class, and the ten-minute expiry
        // is measured from it.
        AppSettings.saveLastAnsweredCall(new CallInfo(phoneNumber, callStartAt));
    }

    @Override
    protected void onCallIgnored(Context context, String phoneNumber, long callStartAt, long callEndAt) {
        // no-op
    }

    @Override
    protected void onOutgoingCall(Context context, String phoneNumber, long callStartAt) {
        // no-op
    }

    @Override
    protected void onMissedCall(Context context, String phoneNumber, long callStartAt) {
        // no-op
    }

}
