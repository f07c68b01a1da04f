/*
 * Holds one reader configuration in final fields and writes its command map back to bytes.
 * serializeCommands produces the layout that ReaderConfiguration.Companion.create reads: one count
 * byte, then a UTF name and a serialized command per entry, in the map's own iteration order.
 */
package com.zalsavel.payments.android.readers.core.configuration;

import com.zalsavel.payments.android.readers.core.NamedCommand;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Iterator;
import java.util.Map;

final class ReaderConfigurationImpl implements ReaderConfiguration {
    private final long timestamp;
    private final String softwareVersion;
    private final String firmwareVersion;
    private final PinByPassSupported pinByPassSupport;
    private final ReaderSoftwareUpdate softwareUpdate;
    /**
     * This stores the map reference passed to the constructor, so changes the caller makes later
     * show through.
     */
    private final Map<String, ? extends NamedCommand> namedCommands;

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getSoftwareVersion() {
        return this.softwareVersion;
    }

    public String getFirmwareVersion() {
        return this.firmwareVersion;
    }

    public PinByPassSupported getPinByPassSupport() {
        return this.pinByPassSupport;
    }

    public ReaderSoftwareUpdate getSoftwareUpdate() {
        return this.softwareUpdate;
    }

    public Map<String, NamedCommand> getNamedCommands() {
        // Returns the stored map itself with its wildcard type widened. Nothing is copied.
        return (Map)this.namedCommands;
    }

    // a count byte followed by a name and command per entry
    public byte[] serializeCommands() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            // writeByte keeps only the low eight bits and create reads them back as unsigned, so
            // the count round-trips only for 0..255 entries. For example, 256 would be written as
            // 0.
            out.writeByte(this.getNamedCommands().size());
            Iterator iterator = this.getNamedCommands().entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry entry = (Map.Entry)iterator.next();
                String name = (String)entry.getKey();
                NamedCommand command = (NamedCommand)entry.getValue();
                out.writeUTF(name);
                // Each command writes itself straight after its name. create relies on that order
                // when it calls NamedCommand's deserialize.
                command.serialize(out);
            }

            return buffer.toByteArray();
        } catch (Throwable e) {
            // IOExceptions from the data stream or from a command's serialize leave through here
            // undeclared, unchanged.
            throw rethrowUnchecked(e);
        }
    }

    public ReaderConfigurationImpl(long timestamp, String softwareVersion, String firmwareVersion, PinByPassSupported pinByPassSupport, ReaderSoftwareUpdate softwareUpdate, Map<String, ? extends NamedCommand> namedCommands) {
        this.timestamp = timestamp;
        this.softwareVersion = softwareVersion;
        this.firmwareVersion = firmwareVersion;
        this.pinByPassSupport = pinByPassSupport;
        this.softwareUpdate = softwareUpdate;
        // Unchecked cast, so a command map of any subtype can be stored.
        this.namedCommands = (Map)namedCommands;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
