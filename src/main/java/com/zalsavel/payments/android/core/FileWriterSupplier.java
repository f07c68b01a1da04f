/*
 * Defers opening a writer. Each invoke creates a new FileWriter for the same file.
 */
package com.zalsavel.payments.android.core;

import java.io.File;

import kotlin.jvm.functions.Function0;

final class FileWriterSupplier implements Function0<FileWriter> {
    private final File file;

    FileWriterSupplier(File file) {
        this.file = file;
    }

    @Override
    public FileWriter invoke() {
        return FileWriter.Companion.create(file);
    }
}
