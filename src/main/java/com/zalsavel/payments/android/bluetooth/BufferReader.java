package com.zalsavel.payments.android.bluetooth;

/**
 * A reader's handle on a DataBuffer: each reader keeps its own place in it.
 */
public interface BufferReader {
}
