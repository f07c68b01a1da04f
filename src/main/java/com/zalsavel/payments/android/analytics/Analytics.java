/*
 * Defines the analytics entry point: callers dispatch events, and a builder collects adapters and
 * a send interval, then wires them to the shared manager and a new scheduler. Adapters turn events
 * into JSON under a tag.
 */
package com.zalsavel.payments.android.analytics;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public interface Analytics {
  void dispatch(Event event);

  interface Event {}


  public final class Builder {
    private long interval;
    private TimeUnit internalUnit;
    private final Context context;
    private Set<Adapter> adapters;

    public final Builder adapter(Adapter adapter) {
      Builder builder = this;
      builder.adapters.add(adapter);
      return builder;
    }

    public final Builder interval(long interval, TimeUnit timeUnit) {
      Builder builder = this;
      builder.interval = interval;
      builder.internalUnit = timeUnit;
      return builder;
    }

    public final Analytics build() {
      // The manager comes from a process-wide singleton, so every Analytics built this way shares
      // the same manager.
      AnalyticsManager manager = AnalyticsManager.companion.getInstance(this.context);
      Scheduler scheduler = Scheduler.Companion.create(this.context, this.interval, this.internalUnit);
      return (Analytics)(new AnalyticsImpl(manager, scheduler, this.adapters));
    }

    /**
     * Defaults are a 30-minute interval and no adapters; the linked set keeps adapters in
     * insertion order and drops one that equals an adapter already added.
     */
    public Builder(Context context) {
      this.context = context;
      Set<Adapter> set = new LinkedHashSet<>();
      this.adapters = set;
      this.interval = 30L;
      this.internalUnit = TimeUnit.MINUTES;
    }
  }

  public interface Adapter {
    String getTag();

    JSONObject onCreateJson(Event event) throws JSONException;
  }
}
