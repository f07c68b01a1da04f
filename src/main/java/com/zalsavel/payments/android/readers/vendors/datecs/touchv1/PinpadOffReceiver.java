/*
 * Listens for pinpad status broadcasts and runs a callback when a broadcast reports the pinpad
 * off, unregistering itself first.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.touchv1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

final class PinpadOffReceiver extends BroadcastReceiver implements PinpadOffListener {

    private final Function0<Unit> callback;

    public PinpadOffReceiver(Context context, Function0<Unit> callback) {
        this.callback = callback;
        // Registration happens in the constructor, so the receiver is live as soon as it is built,
        // with no separate start call.
        context.registerReceiver(this, new IntentFilter("android.intent.action.PINPAD_STATUS_CHANGED"));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Status 0 means the pinpad was switched off
        if (intent != null && Intrinsics.areEqual(intent.getAction(), "android.intent.action.PINPAD_STATUS_CHANGED")
                && intent.getIntExtra("status", Integer.MAX_VALUE) == 0) {
            // Unregistering before the callback runs stops later broadcasts from reaching this
            // receiver.
            context.unregisterReceiver(this);
            callback.invoke();
        }
    }
}
