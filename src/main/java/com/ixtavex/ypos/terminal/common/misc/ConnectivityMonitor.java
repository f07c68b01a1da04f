package com.ixtavex.ypos.terminal.common.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;

public class ConnectivityMonitor {
    private static BroadcastReceiver receiver;

    /**
     * Register a broadcast receiver for tracking network connectivity changes.
     */
    public static void register() {
        // Registration is handed to ThreadUtils.runOnMainThread, so register() can be called from
        // any thread.
        ThreadUtils.runOnMainThread(
                () -> registerReceiver());
    }

    /**
     * Register a broadcast receiver for tracking network connectivity changes.
     */
    private static void registerReceiver() {
        // Nothing here unregisters the receiver, so this guard keeps repeat calls from adding a
        // second receiver that would post every notification twice.
        if (receiver != null)   // Already registered
            return;

        // Create a broadcast receiver to react to network connectivity changes
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

                if (cm == null) {
                    return;
                }

                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

                // Only a change that leaves the device connected posts CONNECTIVITY_CHANGED.
                // Losing the network posts nothing, so observers hear about reconnects only.
                if (isConnected) {
                    NotificationCenter.getInstance().post(NotificationCenter.CONNECTIVITY_CHANGED);
                }
            }
        };

        // Register the custom broadcast receiver with the operating system
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the application instance, so it is not tied to any one screen.
        Application.getInstance().registerReceiver(receiver, filter);
    }
}
