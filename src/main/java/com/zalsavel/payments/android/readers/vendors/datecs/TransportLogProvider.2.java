package com.zalsavel.payments.android.readers.vendors.datecs;

import com.zalsavel.android.commons.util.Log;

import kotlin.e.b.m_2;

/**
 * Creates the transport log by asking the DatecsReaderV2 log for "Transport"; invoke only forwards
 * to createLog.
 */
final class TransportLogProvider extends m_2 implements kotlin.e.a.a_2 {
   public static final TransportLogProvider INSTANCE = new TransportLogProvider();

   public final Log createLog() {
      return DatecsReaderV2Kt.getDatecsReaderV2(Log.Companion).get("Transport");
   }

   TransportLogProvider() {
      super(0);
   }

   @Override
   public Object invoke() {
      return this.createLog();
   }
}
