/*
 * Supplies the analytics events loop on demand: invoke() returns a loop created under the name
 * "analytics", and AnalyticsKt wraps this provider in a lazy value so it runs once.
 */
package com.zalsavel.payments.android.analytics;

import com.zalsavel.android.commons.thread.EventsLoop;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class AnalyticsLoopProvider extends Lambda implements Function0 {

  public static final AnalyticsLoopProvider INSTANCE =  new AnalyticsLoopProvider();

  public final EventsLoop createLoop() {
    return EventsLoop.Companion.create("analytics");
  }

  AnalyticsLoopProvider() {
    super(0);
  }

  @Override
  public Object invoke() {
    return this.createLoop();
  }
}
