/*
 * Closeable source of scan events; the timed next overload can throw TimeoutException instead of
 * returning.
 */
package com.zalsavel.payments.android.bluetooth;

import java.io.Closeable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public interface BluetoothScanner extends Closeable {
    ScanEvent next();

    ScanEvent next(long timeout, TimeUnit unit) throws TimeoutException;
}
