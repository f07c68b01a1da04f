/*
 * Closeable source of data chunks; read returns a chunk or fails with IOException.
 */
package com.zalsavel.payments.android.bluetooth;

import com.zalsavel.payments.android.core.DataChunk;

import java.io.Closeable;
import java.io.IOException;

public interface CharacteristicValueReader extends Closeable {
    DataChunk read() throws IOException;
}
