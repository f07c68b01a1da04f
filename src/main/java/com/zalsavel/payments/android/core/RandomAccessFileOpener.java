/*
 * Yields a RandomAccessFile for a fixed file as a Kotlin zero-argument function, so that a lazy
 * holder can open it on demand, creating the file first when absent.
 */
package com.zalsavel.payments.android.core;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class RandomAccessFileOpener extends Lambda<RandomAccessFile> implements Function0<RandomAccessFile> {
    final File file;

    @Override
    public RandomAccessFile invoke() {
        return open();
    }

    public final RandomAccessFile open() {
        try {
            if (!file.exists()) file.createNewFile();
            // Mode "rwd" opens for reading and writing and flushes each content update
            // synchronously to the device.
            return new RandomAccessFile(file, "rwd");
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    RandomAccessFileOpener(File file) {
        // Arity zero matches Function0.
        super(0);
        this.file = file;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
