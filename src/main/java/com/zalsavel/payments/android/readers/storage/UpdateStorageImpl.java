/*
 * Stores each Update as one file named after its context under a root directory, using injected
 * functions to open writers and to convert updates to and from bytes. store rewrites the file
 * whole, and get reads it back; null means there is no file or no usable content.
 */
package com.zalsavel.payments.android.readers.storage;

import com.zalsavel.payments.android.core.FileWrapper;
import com.zalsavel.payments.android.core.FileWriter;

import java.io.File;

import kotlin.jvm.functions.Function1;

public final class UpdateStorageImpl implements UpdateStorage {

    private final FileWrapper rootDir;
    private final Function1<File, FileWriter> writerFactory;
    private final Function1<Update, byte[]> serializer;
    private final Function1<File, Update> deserializer;

    @SuppressWarnings("unchecked")
    public UpdateStorageImpl(FileWrapper rootDir,
                             Function1<? super File, ? extends FileWriter> writerFactory,
                             Function1<? super Update, byte[]> serializer,
                             Function1<? super File, Update> deserializer) {
        // The casts narrow the wildcard types to the field types; here the functions are only ever
        // invoked with File and Update arguments.
        this.rootDir = rootDir;
        this.writerFactory = (Function1<File, FileWriter>) writerFactory;
        this.serializer = (Function1<Update, byte[]>) serializer;
        this.deserializer = (Function1<File, Update>) deserializer;
    }

    @Override
    public void store(String context, Update imageBytes) {
        try {
            this.rootDir.makeDirs();

            // A context of "eu" maps to eu.bin under the root, which is the same name get looks
            // up.
            FileWrapper updateFile = this.rootDir.concat(context + ".bin");
            // The old file is removed before the writer opens, so if serialization or writing then
            // fails, no earlier update remains for that context.
            updateFile.delete();

            try (FileWriter writer = this.writerFactory.invoke(updateFile.toFile())) {
                byte[] bytes = this.serializer.invoke(imageBytes);
                writer.write(bytes, 0, bytes.length);
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    @Override
    public Update get(String context) {
        FileWrapper updateFile = this.rootDir.concat(context + ".bin");

        // Returns null when no file exists; otherwise it returns whatever the deserializer gives,
        // which can also be null.
        return !updateFile.getExists() ? null : this.deserializer.invoke(updateFile.toFile());
    }

    // Lets checked I/O exceptions pass through undeclared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
