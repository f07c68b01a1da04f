/*
 * Presents size bytes starting at offset in a shared array as a DataChunk, without copying the
 * array. Every index a caller passes is relative to offset.
 */
package com.zalsavel.payments.android.core;

import java.util.Iterator;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

final class ByteArrayDataChunk implements DataChunk {
    private final byte[] bytes;
    private final int offset;
    private final int size;

    public ByteArrayDataChunk(byte[] bytes, int offset, int size) {
        this.bytes = bytes;
        this.offset = offset;
        this.size = size;
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public byte[] copyOfRange(int fromIndex, int toIndex) {
        // Indices are shifted by offset; with offset 4, copyOfRange(0, 2) copies array bytes 4 and
        // 5.
        return ArraysKt.copyOfRange(bytes, fromIndex + offset, toIndex + offset);
    }

    @Override
    public Iterator<Byte> iterator() {
        // Builds a boxed list of the window's bytes and returns an iterator over that list.
        return CollectionsKt.take(ArraysKt.drop(bytes, offset), getSize()).iterator();
    }

    @Override
    public byte get(int index) {
        return bytes[index + offset];
    }

    @Override
    public String toString() {
        return "0x" + BuffersKt.toHexString(bytes, offset, getSize());
    }
}
