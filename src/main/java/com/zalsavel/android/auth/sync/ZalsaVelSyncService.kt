/*
 * Runs the scheduled sync: onStartJob passes syncUserConfig a callback that finishes the job, and
 * returns true so the job stays active until then; with no ZalsaVelAuthInternal located it returns
 * false.
 */
package com.zalsavel.android.auth.sync

import android.app.job.JobParameters
import android.app.job.JobService
import com.zalsavel.android.auth.ZalsaVelAuthInternal
import com.zalsavel.android.auth.NullableServiceLocatorDelegate

internal class ZalsaVelSyncService : JobService() {

    private val zalsaVelAuth: ZalsaVelAuthInternal? by NullableServiceLocatorDelegate(ZalsaVelAuthInternal::class.java)

    override fun onStartJob(params: JobParameters?): Boolean {
        val auth = zalsaVelAuth ?: return false
        auth.syncUserConfig({
            jobFinished(params, true)
        })

        return true
    }

    override fun onStopJob(params: JobParameters?) = true
}
