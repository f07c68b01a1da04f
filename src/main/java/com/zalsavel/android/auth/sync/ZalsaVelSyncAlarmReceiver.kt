package com.zalsavel.android.auth.sync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zalsavel.android.auth.ZalsaVelAuthInternal
import com.zalsavel.android.auth.NullableServiceLocatorDelegate

internal class ZalsaVelSyncAlarmReceiver : BroadcastReceiver() {

    private val zalsaVelAuth: ZalsaVelAuthInternal? by NullableServiceLocatorDelegate(ZalsaVelAuthInternal::class.java)

    override fun onReceive(context: Context?, intent: Intent?) {
        // If no ZalsaVelAuthInternal is registered, the broadcast does nothing, but the alarm keeps
        // repeating.
        zalsaVelAuth?.syncUserConfig()
    }
}
