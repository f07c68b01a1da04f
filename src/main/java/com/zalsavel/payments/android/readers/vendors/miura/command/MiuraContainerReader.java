package com.zalsavel.payments.android.readers.vendors.miura.command;

import com.zalsavel.payments.android.bluetooth.CharacteristicValueReader;

import java.io.Closeable;
import java.io.IOException;

/**
 * Reads one response container per call; as a Closeable it should be closed once reading is
 * finished.
 */
public interface MiuraContainerReader extends Closeable {
    ResponseContainer read() throws IOException;

    final class Companion {
        public static final Companion INSTANCE = new Companion();

        private Companion() {}

        /**
         * Each call wraps the given characteristic reader in a new reader, so nothing is shared
         * between calls.
         */
        public final MiuraContainerReader create(CharacteristicValueReader reader) {
            return new ContainerReaderImpl(reader);
        }
    }

    // Qualified so that it is not read as a self-reference of the field below
    Companion Companion = MiuraContainerReader.Companion.INSTANCE;
}
