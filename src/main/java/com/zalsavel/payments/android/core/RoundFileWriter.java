/*
 * A closeable, copyable writer that accepts string messages through push.
 */
package com.zalsavel.payments.android.core;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public interface RoundFileWriter extends CopyableFile, Closeable {
    Companion Companion = new Companion();

    void push(String message) throws IOException;

    final class Companion {
        private Companion() {}

        public static RoundFileWriter create(File file) {
            // Hands the implementation a supplier that opens the file's writer on demand, along
            // with the shared append action.
            return new RoundFileWriterImpl(524288L, new FileWriterSupplier(file), FileWriteAction.INSTANCE);
        }
    }
}
