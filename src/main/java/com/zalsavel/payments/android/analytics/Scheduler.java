package com.zalsavel.payments.android.analytics;

import android.content.Context;

import com.zalsavel.android.commons.util.AndroidVersion;
import com.zalsavel.android.commons.util.Platform;
import com.zalsavel.android.commons.util.PlatformVersion;
import com.zalsavel.android.commons.util.Version;

import java.util.concurrent.TimeUnit;

/**
 * Is used to schedule future events dispatching.
 */
public interface Scheduler {

    /**
     * Starts delivery of events.
     *
     * @see AlarmScheduler
     * @see JobServiceScheduler
     */
    void schedule();

    // Qualified so that the nested class's instance is read, not the field being declared.
    Companion Companion = Scheduler.Companion.INSTANCE;

    /**
     * Single shared factory, exposed through the interface's Companion field.
     */
    final class Companion {
        public static final Companion INSTANCE = new Companion();

        private Companion() {
        }

        /**
         * Creates {@link Scheduler} based on provided interval.
         *
         * @param context  application context
         * @param interval interval
         * @param unit     time unit
         *
         * @return new scheduler
         */
        public final Scheduler create(Context context, long interval, TimeUnit unit) {
            // A zero interval skips periodic scheduling and returns the instant dispatcher; any
            // other value, including a negative one, takes the scheduled path.
            if (interval == 0) {
                return InstantDispatcher.Companion.create(context);
            } else {
                PlatformVersion version = Platform.Companion.getVersion();

                // Lollipop and newer get JobServiceScheduler; older releases fall back to
                // AlarmScheduler, which takes the platform clock instead of the version.
                return version.isAtLeast(AndroidVersion.Lollipop)
                        ? new JobServiceScheduler(context, interval, unit, Platform.Companion.getVersion())
                        : new AlarmScheduler(context, interval, unit,
                                                     Platform.Companion.getClock());
            }
        }
    }
}
