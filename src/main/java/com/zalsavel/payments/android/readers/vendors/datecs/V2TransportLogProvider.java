/*
 * Lazy initializer for the transport log: invoke returns a child log named "Transport" under the
 * DatecsReaderV2 log. The shared INSTANCE is what ReaderV2TransportKt passes to its lazy delegate.
 */
package com.zalsavel.payments.android.readers.vendors.datecs;

import com.zalsavel.android.commons.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class V2TransportLogProvider extends Lambda implements Function0 {
   public static final V2TransportLogProvider INSTANCE = new V2TransportLogProvider();

   public final Log createLog() {
      return DatecsReaderV2Kt.getDatecsReaderV2(Log.Companion).get("Transport");
   }

   V2TransportLogProvider() {
      super(0);
   }

   @Override
   public Object invoke() {
      return this.createLog();
   }
}
