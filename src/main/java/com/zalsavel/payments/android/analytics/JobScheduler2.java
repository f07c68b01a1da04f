package com.zalsavel.payments.android.analytics;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.zalsavel.android.commons.util.PlatformVersion;

import java.util.concurrent.TimeUnit;

/**
 * Runs AnalyticsJobService periodically, when a network is there, through the platform's
 * JobScheduler (Lollipop and newer). Scheduling again keeps the one job.
 */
final class JobScheduler2 implements Scheduler {
    static final int JOB_ID = 0x5a56;

    private final Context context;
    private final long intervalMs;

    JobScheduler2(Context context, long interval, TimeUnit unit, PlatformVersion version) {
        this.context = context;
        this.intervalMs = unit.toMillis(interval);
    }

    @Override
    public void schedule() {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getId() == JOB_ID) return;
        }
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, AnalyticsJobService.class))
                .setPeriodic(intervalMs)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
    }
}
