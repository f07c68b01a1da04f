/*
 * Supplies the analytics log on demand: invoke() returns the log obtained for the "Analytics" tag,
 * and AnalyticsKt wraps this provider in a lazy value so it runs once.
 */
package com.zalsavel.payments.android.analytics;

import com.zalsavel.android.commons.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class AnalyticsLogProvider extends Lambda implements Function0 {

  public static final AnalyticsLogProvider INSTANCE =  new AnalyticsLogProvider();

  public final Log createLog() {
    return Log.Companion.get("Analytics");
  }

  AnalyticsLogProvider() {
    super(0);
  }

  @Override
  public Object invoke() {
    return this.createLog();
  }
}
