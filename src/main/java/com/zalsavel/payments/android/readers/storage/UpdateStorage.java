/*
 * Defines file-backed storage for Update objects keyed by a context string, and a factory that
 * builds the implementation. The factory roots the files in a folder under getFilesDir. It also
 * supplies a writer factory and serialize and deserialize functions, which must agree on one
 * binary layout: hash, context, command count, then each command as ParametrisedCommand writes it.
 */
package com.zalsavel.payments.android.readers.storage;

import android.content.Context;

import com.zalsavel.payments.android.core.FileWrapper;
import com.zalsavel.payments.android.core.FileWriter;
import com.zalsavel.payments.android.readers.core.ParametrisedCommand;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public interface UpdateStorage {
    Factory FACTORY = Factory.INSTANCE;

    Update get(String context);

    void store(String context, Update update);


    final class Factory {
        static final Factory INSTANCE = new Factory();

        private Factory() {
        }

        public final UpdateStorage create(Context context) {
            return new UpdateStorageImpl(FileWrapper.Factory.invoke(new File(context.getFilesDir(), "/acme-update-storage")),
                    WriterFactory.INSTANCE,
                    Factory.this::serialize,
                    Factory.this::deserialize);
        }

        /**
         * Arity-1 Kotlin function that turns a File into a FileWriter; invoke casts its untyped
         * argument, so a non-File argument throws ClassCastException.
         */
        private static final class WriterFactory extends Lambda implements Function1 {
            public static final WriterFactory INSTANCE = new WriterFactory();

            @Override
            public FileWriter invoke(Object file) {
                return createWriter((File) file);
            }

            public final FileWriter createWriter(File file) {
                return FileWriter.Companion.create(file);
            }

            WriterFactory() {
                super(1);
            }
        }

        private byte[] serialize(Update update) {
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

                // writeUTF writes a two-byte length followed by modified UTF-8, so a string whose
                // encoding exceeds 65535 bytes throws UTFDataFormatException.
                dataOutputStream.writeUTF(update.getHash());
                dataOutputStream.writeUTF(update.getContext());

                int count = update.getCommands().size();
                // The count precedes the commands so deserialize knows how many records follow,
                // for example 3 and then three command records.
                dataOutputStream.writeInt(count);
                for (ParametrisedCommand command : update.getCommands()) {
                    command.serialize(dataOutputStream);
                }
                return byteArrayOutputStream.toByteArray();
            } catch (Throwable undeclared) {
                throw sneakyThrow(undeclared);
            }
        }

        private Update deserialize(File file) {
            // try-with-resources closes the stream on every path, including the early null
            // returns.
            try (DataInputStream inputStream = new DataInputStream(new FileInputStream(file))) {
                String hash = inputStream.readUTF();
                // An empty hash or context means the file holds no usable update, so null is
                // returned without reading further.
                if (hash == null || hash.length() == 0) {
                    return null;
                }
                String context = inputStream.readUTF();
                if (context == null || context.length() == 0) {
                    return null;
                }

                ArrayList<ParametrisedCommand> commands = new ArrayList<>();
                int count = inputStream.readInt();
                // Pre-decrement runs the body exactly count times: a count of 2 reads at 1 and 0,
                // then stops at -1. A count of zero or below reads nothing.
                while (--count >= 0) {
                    commands.add(ParametrisedCommand.Companion.deserialize(inputStream));
                }
                // An update with no commands is treated as absent.
                return commands.isEmpty() ? null : new Update(context, commands, hash);
            } catch (Throwable undeclared) {
                throw sneakyThrow(undeclared);
            }
        }

        // Lets checked I/O exceptions pass through the Kotlin function interfaces undeclared.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast is erased at runtime, so the original throwable is thrown unchanged.
            // Because T is inferred as RuntimeException, no throws clause is needed, and the
            // return type lets callers write throw sneakyThrow(...).
            throw (T) thrown;
        }
    }
}
