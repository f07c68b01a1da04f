package com.zalsavel.payments.android.analytics;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands each event to every adapter; what an adapter makes of it is stored under the adapter's tag
 * and sent by the scheduler's next run.
 */
final class AnalyticsImpl implements Analytics {
    private final AnalyticsManager manager;
    private final Scheduler scheduler;
    private final Set<Adapter> adapters;

    AnalyticsImpl(AnalyticsManager manager, Scheduler scheduler, Set<Adapter> adapters) {
        this.manager = manager;
        this.scheduler = scheduler;
        this.adapters = adapters;
    }

    @Override
    public void dispatch(Event event) {
        for (Adapter adapter : adapters) {
            try {
                JSONObject json = adapter.onCreateJson(event);
                // An adapter returns null for events that are not its kind.
                if (json != null) {
                    manager.dispatch(adapter.getTag(), json, scheduler);
                }
            } catch (JSONException e) {
                AnalyticsKt.getAnalytics(com.zalsavel.android.commons.util.Log.Companion).e("Event not recorded", e);
            }
        }
    }
}
