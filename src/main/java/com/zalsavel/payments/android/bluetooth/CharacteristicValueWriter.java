/*
 * Closeable sink for data chunks; write sends a chunk or fails with IOException.
 */
package com.zalsavel.payments.android.bluetooth;

import com.zalsavel.payments.android.core.DataChunk;

import java.io.Closeable;
import java.io.IOException;

public interface CharacteristicValueWriter extends Closeable {
    void write(DataChunk data) throws IOException;
}
