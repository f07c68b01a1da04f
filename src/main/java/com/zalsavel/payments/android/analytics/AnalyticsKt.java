/*
 * Holds two lazily created, process-wide analytics objects: an events loop named "analytics" and a
 * log tagged "Analytics". Each is built by its provider on first access and the same instance is
 * returned afterwards.
 */
package com.zalsavel.payments.android.analytics;

import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.android.commons.util.Log;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class AnalyticsKt {

  private static final Lazy analyticsLoop$delegate;

  private static final Lazy Analytics$delegate;
   static final  KProperty[]  delegatedProperties;
   static {
      PropertyReference1Impl loopProperty = new PropertyReference1Impl(Reflection.getOrCreateKotlinPackage(AnalyticsKt.class, "analytics_release"), "analyticsLoop", "getAnalyticsLoop(Lcom/zalsavel/android/commons/thread/EventsLoop$Companion;)Lcom/zalsavel/android/commons/thread/EventsLoop;");
      PropertyReference1Impl logProperty = new PropertyReference1Impl(Reflection.getOrCreateKotlinPackage(AnalyticsKt.class, "analytics_release"), "Analytics", "getAnalytics(Lcom/zalsavel/android/commons/util/Log$Companion;)Lcom/zalsavel/android/commons/util/Log;");
      delegatedProperties = new KProperty[]{(KProperty) Reflection.property1(loopProperty), (KProperty) Reflection.property1(logProperty)};
      // LazyKt.lazy without a mode is synchronized, so concurrent first calls still create only
      // one loop and one log.
      analyticsLoop$delegate = LazyKt.lazy((Function0) AnalyticsLoopProvider.INSTANCE);
      Analytics$delegate = LazyKt.lazy((Function0) AnalyticsLogProvider.INSTANCE);
   }

  /**
   * The receiver is not read; it only lets Kotlin callers use this as an extension on
   * EventsLoop.Companion.
   */
  public static final EventsLoop getAnalyticsLoop(EventsLoop.Companion receiver) {
     Lazy delegate = analyticsLoop$delegate;
     KProperty property = delegatedProperties[0];
     return (EventsLoop)delegate.getValue();
  }

  public static final Log getAnalytics(Log.Companion receiver) {
     Lazy delegate = Analytics$delegate;
     KProperty property = delegatedProperties[1];
     return (Log)delegate.getValue();
  }
}
