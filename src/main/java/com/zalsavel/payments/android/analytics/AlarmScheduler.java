package com.zalsavel.payments.android.analytics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zalsavel.android.commons.util.PlatformClock;

import java.util.concurrent.TimeUnit;

/**
 * Starts AnalyticsService at the interval through AlarmManager, below Lollipop where there is no
 * JobScheduler.
 */
final class AlarmScheduler implements Scheduler {
    private final Context context;
    private final long intervalMs;
    private final PlatformClock clock;

    AlarmScheduler(Context context, long interval, TimeUnit unit, PlatformClock clock) {
        this.context = context;
        this.intervalMs = unit.toMillis(interval);
        this.clock = clock;
    }

    @Override
    public void schedule() {
        Intent intent = new Intent(context, AnalyticsService.class).putExtra("KEY_EXTRA_INTERVAL_MS", intervalMs);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, clock.getUptimeMillis() + intervalMs, intervalMs,
                PendingIntent.getService(context, 0, intent, 0));
    }
}
