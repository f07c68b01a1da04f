package com.zalsavel.payments.android.analytics;

import android.content.Context;

/**
 * Sends stored events at once, each time one is stored (the zero-interval scheduler).
 */
final class InstantDispatcher implements Scheduler {
    private final Context context;

    private InstantDispatcher(Context context) {
        this.context = context;
    }

    @Override
    public void schedule() {
        AnalyticsManager.companion.getInstance(context).startDispatching();
    }

    static final class Companion {
        private Companion() {
        }

        Scheduler create(Context context) {
            return new InstantDispatcher(context.getApplicationContext());
        }
    }

    /** Hides Scheduler's Companion, so that InstantDispatcher.Companion.create makes this kind. */
    static final Companion Companion = new Companion();
}
