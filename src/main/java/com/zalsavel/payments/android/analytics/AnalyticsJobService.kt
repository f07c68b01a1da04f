/*
 * Runs analytics dispatch as a scheduled job: each onStartJob wraps its parameters in a JobRecord
 * that observes the shared AnalyticsManager state. The record calls jobFinished once a Ready state
 * follows its first notification. The jobs list is the shared state, and every change to it here
 * is made while synchronized on the list itself, including the record's own removal.
 */
package com.zalsavel.payments.android.analytics

import android.app.job.JobParameters
import android.app.job.JobService
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.util.Log

class AnalyticsJobService : JobService() {

    private val jobs: MutableList<JobRecord> = mutableListOf()

    /**
     * Stops every record for this jobId; returning true asks the system to reschedule the job.
     */
    override fun onStopJob(jobParameters: JobParameters): Boolean {

        synchronized(jobs) {
            jobs.filter {
                it.parameters.jobId == jobParameters.jobId
            }.forEach {
                it.stop()
            }
            return true
        }
    }

    /**
     * Returning true tells the system the work continues after this call, so jobFinished must be
     * called later.
     */
    override fun onStartJob(jobParameters: JobParameters): Boolean {
        synchronized(jobs) {
            val job = JobRecord(jobParameters, AnalyticsManager.Companion.INSTANCE.getInstance(this))
            job.start()
            jobs.add(job)
            return true
        }
    }

    override fun onDestroy() {
        synchronized(jobs) {
            super.onDestroy()
            jobs.forEach {
                it.stop()
            }
        }
    }

    inner class JobRecord(val parameters: JobParameters, private val manager: AnalyticsManager) {

        private var active = true

        // The first Ready state starts dispatching; a later Ready state means dispatching is done.
        private val observer = object : StateObserver<AnalyticsManager.State> {
            override fun onNext(state: AnalyticsManager.State) {
                val ready = state is AnalyticsManager.State.Ready

                if (ready && active) {
                    manager.startDispatching()
                }

                // Finishing here passes true to jobFinished, which asks for the job to be
                // rescheduled.
                if (ready && !active) {
                    stop()
                    synchronized(jobs) { jobs.remove(this@JobRecord) }
                    jobFinished(parameters, true)
                }

                // Cleared after the first notification whatever its state, so only that call can
                // start dispatching; e.g. Ready, then another state, then Ready starts dispatching
                // on the first call and finishes on the third.
                active = false
            }
        }

        fun start() {
            AnalyticsKt.getAnalytics(Log).d("Starting Job with jobId ${parameters.jobId}")
            manager.state.addObserver(observer)
        }

        fun stop() {
            AnalyticsKt.getAnalytics(Log).d("Stopping Job with jobId ${parameters.jobId}")
            manager.state.removeObserver(observer)
        }
    }
}
