/*
 * Schedules a recurring background sync that ends in syncUserConfig. scheduleSync chooses by
 * platform level: from Lollipop a periodic JobScheduler job run by ZalsaVelSyncService, below it a
 * repeating alarm broadcast to ZalsaVelSyncAlarmReceiver. Both repeat about every fifteen minutes.
 */
package com.zalsavel.android.auth.sync

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock

internal class SyncManager constructor(private val context: Context) {
    private fun scheduleInJobService() {
        val serviceComponent = ComponentName(context, ZalsaVelSyncService::class.java)
        // Job id 0 is fixed, so scheduling again replaces the pending job rather than adding a
        // second one.
        val builder = JobInfo.Builder(0, serviceComponent)
        builder.setPeriodic(15 * 60 * 1000L) // 15 minutes
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        scheduler.schedule(builder.build())
    }

    private fun scheduleInAlarmManager() {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, ZalsaVelSyncAlarmReceiver::class.java)
        val pi = PendingIntent.getBroadcast(context, 0, intent, 0)

        // ELAPSED_REALTIME does not wake the device; the first run is due at once, then roughly
        // every fifteen minutes as the system batches alarms.
        alarmManager.setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime(),
            AlarmManager.INTERVAL_FIFTEEN_MINUTES,
            pi
        )
    }

    fun scheduleSync() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scheduleInJobService()
        } else {
            scheduleInAlarmManager()
        }
    }
}
