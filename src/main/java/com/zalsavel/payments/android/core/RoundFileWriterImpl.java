package com.zalsavel.payments.android.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * A log file of bounded size that wraps around: its first 8 bytes hold the position of the next
 * write, the messages follow, and once maxSize is reached writing starts again after the header.
 * copy writes the messages oldest first.
 */
final class RoundFileWriterImpl implements RoundFileWriter {
    private static final long HEADER_SIZE = 8L;

    private final long maxSize;
    private final Function0<FileWriter> writerSupplier;
    private final Function2<File, Function1<? super WritableFileChannel, Unit>, Unit> writeAction;
    private FileWriter writer;

    RoundFileWriterImpl(long maxSize, Function0<FileWriter> writerSupplier,
                        Function2<File, Function1<? super WritableFileChannel, Unit>, Unit> writeAction) {
        this.maxSize = maxSize;
        this.writerSupplier = writerSupplier;
        this.writeAction = writeAction;
    }

    private FileWriter writer() {
        if (writer == null) {
            writer = writerSupplier.invoke();
            if (writer.getLength() < HEADER_SIZE) {
                writer.seek(0L);
                writer.write(HEADER_SIZE);
            }
        }
        return writer;
    }

    private long position(FileWriter writer) {
        writer.seek(0L);
        return writer.readLong();
    }

    @Override
    public synchronized void push(String message) throws IOException {
        byte[] bytes = (message + "\n").getBytes(Charset.forName("UTF-8"));
        int length = (int) Math.min(bytes.length, maxSize - HEADER_SIZE);
        FileWriter writer = writer();
        long position = position(writer);
        if (position + length > maxSize) {
            // The rest of the file past the old end is dropped, so copy never reads stale bytes.
            writer.setLength(position);
            position = HEADER_SIZE;
        }
        writer.seek(position);
        writer.write(bytes, 0, length);
        writer.seek(0L);
        writer.write(position + length);
    }

    @Override
    public synchronized void copy(File file) throws IOException {
        FileWriter writer = writer();
        long position = position(writer);
        long length = writer.getLength();
        WritableFileChannel source = writer.getChannel();
        writeAction.invoke(file, target -> {
            source.transferTo(target, position, length - position);
            source.transferTo(target, HEADER_SIZE, position - HEADER_SIZE);
            return Unit.INSTANCE;
        });
    }

    @Override
    public synchronized void close() throws IOException {
        if (writer != null) {
            writer.close();
            writer = null;
        }
    }
}
