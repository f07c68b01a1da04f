/*
 * Supplies the lazy initializer for RefundKt: invoke returns Log.Companion.get("Refund"), and
 * RefundKt shares the single INSTANCE.
 */
package com.zalsavel.payments.android.payment.refunds;

import com.zalsavel.android.commons.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class RefundLogFactory extends Lambda implements Function0 {
   public static final RefundLogFactory INSTANCE = new RefundLogFactory();

   public final Log createLog() {
      return Log.Companion.get("Refund");
   }

   RefundLogFactory() {
      super(0);
   }

   public Object invoke() {
      return this.createLog();
   }
}
