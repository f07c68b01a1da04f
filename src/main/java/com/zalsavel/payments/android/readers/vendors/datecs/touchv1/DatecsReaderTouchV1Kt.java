/*
 * Holds one shared Log for this reader, created lazily by LogLazyInitializer on first access.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.touchv1;

import com.zalsavel.android.commons.util.Log;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class DatecsReaderTouchV1Kt {
   private static final Lazy<Log> datecsReaderTouchV1Delegate = LazyKt.lazy(LogLazyInitializer.INSTANCE);

   /**
    * The companion argument is never read.
    */
   public static final Log getDatecsReaderTouchV1(Log.Companion companion) {
      return datecsReaderTouchV1Delegate.getValue();
   }
}
