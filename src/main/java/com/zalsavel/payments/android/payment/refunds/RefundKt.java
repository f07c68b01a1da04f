/*
 * Gives Log.Companion a getter for a log named "Refund". The Log is created lazily by
 * RefundLogFactory the first time it is asked for; every later call returns that same instance.
 */
package com.zalsavel.payments.android.payment.refunds;

import com.zalsavel.android.commons.util.Log;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class RefundKt {
   private static final String URL_PLANET_REFUND = "refund";
   private static final Lazy Refund$delegate;

   /**
    * The first call triggers RefundLogFactory.invoke through the Lazy delegate; later calls return
    * the cached Log.
    */
   public static final Log getRefund(Log.Companion companion) {
      Lazy delegate = Refund$delegate;
      KProperty property = $$delegatedProperties[0];
      return (Log)delegate.getValue();
   }

   // Reflection metadata for the lazily created "Refund" log property
   static final KProperty[] $$delegatedProperties = new KProperty[]{(KProperty)Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinPackage(RefundKt.class, "payment_release"), "Refund", "getRefund(Lcom/zalsavel/android/commons/util/Log$Companion;)Lcom/zalsavel/android/commons/util/Log;"))};

   static {
      // Kotlin's lazy with no mode given is synchronized, so concurrent first calls still create a
      // single Log.
      Refund$delegate = LazyKt.lazy((Function0)(RefundLogFactory.INSTANCE));
   }
}
