/*
 * Extends a writable byte channel with length, seek and transfer to another channel.
 * Companion.create adapts a java.nio FileChannel through FileChannelAdapter.
 */
package com.zalsavel.payments.android.core;

import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;

public interface WritableFileChannel extends WritableByteChannel {
    Companion Companion = new Companion();

    long getLength();

    void seek(long position);

    void transferTo(WritableFileChannel target, long position, long count);

    final class Companion {
        private Companion() {}

        public final WritableFileChannel create(FileChannel channel) {
            return new FileChannelAdapter(channel);
        }
    }
}
