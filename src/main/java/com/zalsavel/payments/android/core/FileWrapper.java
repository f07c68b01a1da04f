/*
 * Abstracts a file as an interface of queries and operations. Factory is a one-argument function
 * that wraps a File in the default implementation. concat yields a wrapper for a named child path.
 */
package com.zalsavel.payments.android.core;

import java.io.File;
import java.io.IOException;
import java.util.List;

import kotlin.jvm.functions.Function1;

public interface FileWrapper {
    Factory Factory = new Factory();

    long getLastModified();

    String getPath();

    boolean getExists();

    List<FileWrapper> listFiles() throws IOException;

    void delete() throws IOException;

    void makeDirs() throws IOException;

    FileWrapper concat(String name);

    File toFile();

    final class Factory implements Function1<File, FileWrapper> {
        private Factory() {}

        @Override
        public FileWrapper invoke(File file) {
            return new FileWrapperImpl(file);
        }
    }
}
