/*
 * Wraps a FileChannel so that it serves as both a WritableFileChannel and a plain
 * WritableByteChannel, passing each call straight to the channel. The size, transfer and seek
 * calls rethrow IOException unchecked through sneakyThrow, while close and write keep their
 * declared checked exceptions.
 */
package com.zalsavel.payments.android.core;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;

final class FileChannelAdapter implements WritableFileChannel, WritableByteChannel {

    private final FileChannel channel;

    public FileChannelAdapter(FileChannel channel) {
        this.channel = channel;
    }

    @Override public long getLength() {
        try {
            return channel.size();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void transferTo(WritableFileChannel otherChannel, long position, long count) {
        try {
            // The cast requires the target to also implement WritableByteChannel, as this adapter
            // does; any other WritableFileChannel fails here with ClassCastException. The count is
            // only a maximum, and the byte count that FileChannel returns is discarded.
            channel.transferTo(position, count, (WritableByteChannel) otherChannel);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override public void seek(long position) {
        try {
            channel.position(position);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override public void close() throws IOException {
        channel.close();
    }

    @Override public boolean isOpen() {
        return channel.isOpen();
    }

    @Override public int write(ByteBuffer src) throws IOException {
        return channel.write(src);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
