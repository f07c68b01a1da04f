/*
 * Wraps a java.io.File and caches its absolute path at construction. Every other query reads the
 * file system on each call, and each child or concat result is a new wrapper.
 */
package com.zalsavel.payments.android.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

final class FileWrapperImpl implements FileWrapper {
    private final File file;
    private final String path;

    public FileWrapperImpl(File file) {
        this.file = file;
        path = file.getAbsolutePath();
    }

    @Override
    public long getLastModified() {
        return file.lastModified();
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public boolean getExists() {
        return file.exists();
    }

    @Override
    public void delete() {
        // The boolean result of File.delete is discarded, so callers get no indication of whether
        // removal happened.
        if (file.exists()) file.delete();
    }

    @Override
    public List<FileWrapper> listFiles() {
        if (!file.exists()) return CollectionsKt.emptyList();
        File[] files = file.listFiles();
        // File.listFiles returns null for a non-directory or an I/O error, and that case yields an
        // empty list.
        if (files == null) files = new File[0];
        List<FileWrapper> wrappers = new ArrayList<>(files.length);
        for (File child : files) wrappers.add(new FileWrapperImpl(child));
        return wrappers;
    }

    @Override
    public void makeDirs() {
        // mkdirs also creates any missing parent directories.
        if (!file.exists()) file.mkdirs();
    }

    @Override
    public FileWrapper concat(String name) {
        return new FileWrapperImpl(new File(file, name));
    }

    @Override
    public File toFile() {
        return file;
    }
}
