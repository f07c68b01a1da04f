/*
 * Opens a file for appending, wraps its channel as a WritableFileChannel and runs the given write
 * action on it. The channel and then the stream are closed afterwards, even on failure. Any
 * IOException escapes unchecked.
 */
package com.zalsavel.payments.android.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

final class FileWriteAction implements Function2<File, Function1<? super WritableFileChannel, Unit>, Unit> {
    public static final FileWriteAction INSTANCE = new FileWriteAction();

    FileWriteAction() {}

    @Override
    public Unit invoke(File file, Function1<? super WritableFileChannel, Unit> writeAction) {
        // true selects append mode, so existing content is kept and writes go to the end.
        try (FileOutputStream stream = new FileOutputStream(file, true)) {
            // The nested try-with-resources closes the channel before the stream that owns it.
            try (WritableFileChannel channel = WritableFileChannel.Companion.create(stream.getChannel())) {
                writeAction.invoke(channel);
            }
        } catch (IOException e) {
            throw rethrow(e);
        }
        return Unit.INSTANCE;
    }

    // Lets a checked exception through without declaring it, as a Kotlin function may.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
