/*
 * Runs analytics dispatch from a started service: each start command carrying an interval extra
 * schedules the next run through Scheduler and creates a ServiceJob that observes the shared
 * AnalyticsManager state. A job stops itself with its startId once a Ready state follows its first
 * notification. onDestroy stops every job still held in the list.
 */
package com.zalsavel.payments.android.analytics

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.util.Log
import java.util.concurrent.TimeUnit

class AnalyticsService : Service() {

    private val jobs: MutableList<ServiceJob> = mutableListOf()

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        if (intent != null) {
            // -1 is the default when the extra is absent, and the check below throws for it; a
            // null intent skips all of this work.
            val interval = intent.getLongExtra("KEY_EXTRA_INTERVAL_MS", -1)

            if (interval == -1L) {
                throw AssertionError("Missing value on key KEY_EXTRA_INTERVAL_MS")
            }

            val scheduler = Scheduler.Companion.INSTANCE.create(this, interval, TimeUnit.MILLISECONDS)
            scheduler.schedule()

            val job = ServiceJob(startId, AnalyticsManager.Companion.INSTANCE.getInstance(this))
            job.start()
            jobs.add(job)
        }

        // Asks the system to recreate the service with the last intent if it is killed, so the
        // interval extra is read again.
        return Service.START_REDELIVER_INTENT
    }

    override fun onDestroy() {
        synchronized(jobs) {
            super.onDestroy()
            jobs.forEach {
                it.stop()
            }
        }
    }

    inner class ServiceJob(val startId: Int, private val manager: AnalyticsManager) {

        private var active = true

        // The first Ready state starts dispatching; a later Ready state means dispatching is done.
        private val observer = object : StateObserver<AnalyticsManager.State> {
            override fun onNext(state: AnalyticsManager.State) {
                val ready = state is AnalyticsManager.State.Ready

                if (ready && active) {
                    manager.startDispatching()
                }

                if (ready && !active) {
                    stop()
                    // stopSelf with a startId only stops the service when it matches the latest
                    // start, so an earlier job finishing leaves newer ones running.
                    stopSelf(startId)
                }

                active = false
            }
        }

        fun start() {
            AnalyticsKt.getAnalytics(Log).d("Starting Job with startId $startId")
            manager.state.addObserver(observer)
        }

        fun stop() {
            AnalyticsKt.getAnalytics(Log).d("Stopping Job with startId $startId")
            manager.state.removeObserver(observer)
        }

    }

}
