/*
 * Implements FileWriter over a RandomAccessFile that is opened only on first use through a lazy
 * holder, so constructing a writer touches no disk. Every operation forwards to that one file and
 * its single file pointer, so seek, read and write calls act at a shared position. Some methods
 * rethrow IOException unchecked, while others declare it.
 */
package com.zalsavel.payments.android.core;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import kotlin.Lazy;
import kotlin.LazyKt;

final class RandomAccessFileWriter implements FileWriter {

    private final Lazy<RandomAccessFile> lazyFile;

    public RandomAccessFileWriter(File file) {
        // LazyKt.lazy with no mode is synchronized, so concurrent first calls still open the file
        // only once.
        this.lazyFile = LazyKt.lazy(new RandomAccessFileOpener(file));
    }

    @Override public long getLength() {
        try {
            return lazyFile.getValue().length();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override public long getPointer() {
        try {
            return lazyFile.getValue().getFilePointer();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override public WritableFileChannel getChannel() {
        // Each call wraps the same underlying FileChannel anew, and that channel shares its
        // position with the RandomAccessFile, so seeking through either one moves both.
        return WritableFileChannel.Companion.create(lazyFile.getValue().getChannel());
    }

    @Override public void setLength(long newLength) throws IOException {
        // Shrinking the file below the current pointer moves the pointer to the new end.
        lazyFile.getValue().setLength(newLength);
    }

    @Override public long readLong() {
        try {
            return lazyFile.getValue().readLong();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override public byte readByte() throws IOException {
        return lazyFile.getValue().readByte();
    }

    @Override public void seek(long pos) {
        try {
            lazyFile.getValue().seek(pos);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override public void write(byte b) throws IOException {
        lazyFile.getValue().writeByte(b);
    }

    @Override public void write(long v) {
        try {
            lazyFile.getValue().writeLong(v);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override public void write(byte[] b, int off, int len) throws IOException {
        lazyFile.getValue().write(b, off, len);
    }

    @Override public void close() throws IOException {
        // Only close the file if it was ever opened
        if (lazyFile.isInitialized()) lazyFile.getValue().close();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
