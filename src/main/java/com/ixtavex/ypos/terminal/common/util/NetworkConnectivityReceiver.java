/*
 * Watches connectivity broadcasts and runs the callback each time the device goes from no active
 * network to having one.
 */
package com.ixtavex.ypos.terminal.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkConnectivityReceiver extends BroadcastReceiver {
  private boolean isConnected = false;
  private rx.functions.Action0 callback;

  public NetworkConnectivityReceiver(rx.functions.Action0 callback) {
    this.callback = callback;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      boolean reconnected = false;
      ConnectivityManager cm =
          (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

      NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
      if(activeNetwork != null){
        reconnected = true;
      }

      // Acts only on a change of state. Since isConnected starts false, the first broadcast with
      // an active network also fires the callback, while losing the network only records the new
      // state.
      if(isConnected != reconnected){
        isConnected = reconnected;

        if(isConnected){
          callback.call();
        }
      }
    }
    catch (Exception e){
      AppLogger.logError("NetworkConnectivityReceiver", "Failed to report :" + e.getLocalizedMessage());
    }
  }

}
