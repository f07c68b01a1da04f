/*
 * Describes a card reader's state: timestamp, software and firmware versions, PIN bypass support,
 * update status, and commands by name. The first Companion.create rebuilds the command map from
 * the bytes that serializeCommands produces. The second builds a configuration from a
 * ReaderSoftwareInfo and an existing map. Both return a ReaderConfigurationImpl.
 */
package com.zalsavel.payments.android.readers.core.configuration;

import com.zalsavel.payments.android.readers.core.NamedCommand;
import com.zalsavel.payments.android.readers.core.ReaderSoftwareInfo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.io.CloseableKt;

public interface ReaderConfiguration {
    Companion Companion = ReaderConfiguration.Companion.INSTANCE;

    long getTimestamp();

    String getSoftwareVersion();

    String getFirmwareVersion();

    PinByPassSupported getPinByPassSupport();

    ReaderSoftwareUpdate getSoftwareUpdate();

    Map<String, NamedCommand> getNamedCommands();

    byte[] serializeCommands();

    public static final class Companion {

        public static final Companion INSTANCE = new Companion();

        private Companion() {
        }

        public final ReaderConfiguration create(long timestamp, String softwareVersion, String firmwareVersion, PinByPassSupported pinByPassSupport, ReaderSoftwareUpdate softwareUpdate, byte[] serializedCommands) throws IOException {
            // A LinkedHashMap keeps the commands in the order they were read, so serializing them
            // again writes the same order.
            Map namedCommand = new LinkedHashMap();
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(serializedCommands));
            Throwable cause = null;

            try {
                // a count byte followed by that many name and command pairs
                int count = stream.readByte() & 255;
                // Pre-decrementing runs the body exactly count times, and a count of 0 skips it.
                while (--count >= 0) {
                    // Empty or truncated input ends in an EOFException from readByte, readUTF, or
                    // the command's deserialize, which propagates as an IOException.
                    String name = stream.readUTF();
                    NamedCommand command = NamedCommand.Companion.deserialize(stream);
                    // A repeated name replaces the earlier command, leaving fewer entries than the
                    // count.
                    namedCommand.put(name, command);
                }
            } catch (Throwable e) {
                cause = e;
                throw e;
            } finally {
                // Closes the stream. If closing fails after an earlier error, that failure is
                // added to the first error as suppressed.
                CloseableKt.closeFinally(stream, cause);
            }

            return new ReaderConfigurationImpl(timestamp, softwareVersion, firmwareVersion, pinByPassSupport, softwareUpdate, namedCommand);
        }

        public final ReaderConfiguration create(long timestamp, ReaderSoftwareInfo softwareInfo, PinByPassSupported pinByPassSupport, ReaderSoftwareUpdate softwareUpdate, Map<String, ? extends NamedCommand> namedCommand) {
            // Only the version name and firmware version are taken from softwareInfo.
            return new ReaderConfigurationImpl(timestamp, softwareInfo.getSoftwareVersionName(), softwareInfo.getFirmwareVersion(), pinByPassSupport, softwareUpdate, namedCommand);
        }
    }
}
