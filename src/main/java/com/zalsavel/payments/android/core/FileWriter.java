/*
 * Declares a random-access file writer with a movable pointer, reads and writes of longs and
 * bytes, and length control. Companion.create returns a RandomAccessFileWriter for a file.
 */
package com.zalsavel.payments.android.core;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public interface FileWriter extends Closeable {
    Companion Companion = new Companion();

    long readLong();

    void write(long value);

    void seek(long position);

    void setLength(long length) throws IOException;

    long getLength();

    WritableFileChannel getChannel();

    long getPointer();

    byte readByte() throws IOException;

    void write(byte value) throws IOException;

    void write(byte[] bytes, int offset, int size) throws IOException;

    final class Companion {
        private Companion() {}

        public final FileWriter create(File file) {
            return new RandomAccessFileWriter(file);
        }
    }
}
