/*
 * Closeable sink that writes chunks at given offsets, with separate calls to verify or to report
 * an error.
 */
package com.zalsavel.payments.android.bluetooth;

import com.zalsavel.payments.android.core.DataChunk;

import java.io.Closeable;

public interface DataWriter extends Closeable {
    void write(DataChunk data, int offset);

    void verify();

    void error(Throwable error);
}
