/*
 * Ties the SDK's start and stop to a lifecycle owner's start and stop events by posting messages
 * to a handler on the main looper, so both calls run on the main thread in the order posted. A
 * start cancels any stop still pending, so a quick return to the foreground keeps the SDK running.
 */
package com.zalsavel.payments.android.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.zalsavel.payments.android.sdk.ZalsaVelSDK;

import java.util.concurrent.TimeUnit;

public final class SdkLifecycle implements DefaultLifecycleObserver {

    /**
     * Dispatches on msg.what: 0 starts the SDK and 1 stops it; any other code is consumed with no
     * action.
     */
    private final Handler.Callback callback;
    private final Handler handler;
    private final ZalsaVelSDK zalsaVelSDK;

    public SdkLifecycle(ZalsaVelSDK zalsaVelSDK) {
        this.zalsaVelSDK = zalsaVelSDK;
        this.callback = new Handler.Callback() {
            @Override
            public final boolean handleMessage(Message msg) {
                if (msg.what == 0) {
                    zalsaVelSDK.start();
                }
                if (msg.what == 1) {
                    zalsaVelSDK.stop();
                }
                return true;
            }
        };
        this.handler = new Handler(Looper.getMainLooper(), this.callback);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        // Dropping the pending stop first keeps a delayed stop queued by onStop from firing after
        // this start.
        handler.removeMessages(1);
        handler.obtainMessage(0).sendToTarget();
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        // Stop the SDK only after a minute in the background
        handler.sendEmptyMessageDelayed(1, TimeUnit.MINUTES.toMillis(1));
    }

}
