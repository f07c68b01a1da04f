/*
 * Abstracts opening the pinpad connection within a timeout.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.touchv1;

import java.util.concurrent.TimeUnit;

public interface LanvarioManagerWrapper {

    PinpadSocket openPinpad(long timeout, TimeUnit timeUnit);
}
