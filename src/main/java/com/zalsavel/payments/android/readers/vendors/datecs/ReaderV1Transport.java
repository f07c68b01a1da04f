/*
 * Defines a command-in, state-out contract for a reader link: callers pass Connect, Send or
 * Disconnect objects to command() and read the current State from getState(). Both nested
 * hierarchies have private base constructors, so only the classes nested here can extend them, and
 * a check over the shown subclasses covers every case. Five states (NotSent, Timeout, Received,
 * Sent, Ready) expose a reader/writer pair through ReaderWriterSource, and all but Ready also keep
 * the command they concern. Connecting mirrors the name and peripheral of Connect. Disconnecting,
 * Disconnected and Invalid hold no data and are shared singletons.
 */
package com.zalsavel.payments.android.readers.vendors.datecs;

import com.zalsavel.payments.android.bluetooth.CharacteristicValueWriter;
import com.zalsavel.payments.android.bluetooth.Peripheral;
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CroneCommand;
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CroneCommandReaderV1;

import kotlin.jvm.internal.DefaultConstructorMarker;

public interface ReaderV1Transport {
    /**
     * Fixes the value type of the commons State holder to the nested State hierarchy; how the
     * holder is read or observed is decided by that commons type, not here.
     */
    com.zalsavel.android.commons.state.State<State> getState();

    /**
     * Returns nothing, so in this contract getState is the only way to see what a command led to.
     */
    void command(Command command);

    /**
     * The private constructor below limits subclasses to the classes nested in this interface:
     * Connect, Send and Disconnect.
     */
    public abstract class Command {
        private Command() {
        }

        /**
         * Carries the device name and the Peripheral as given; State.Connecting holds fields of
         * the same two types.
         */
        public static final class Connect extends Command {
            private final String name;
            private final Peripheral peripheral;

            public Connect(String name, Peripheral peripheral) {
                this.name = name;
                this.peripheral = peripheral;
            }

            public final String getName() {
                return name;
            }

            public final Peripheral getPeripheral() {
                return peripheral;
            }

            @Override
            public String toString() {
                return "Connect";
            }
        }

        /**
         * Pairs one CroneCommand with the hasResponse flag; both are fixed once built and have no
         * setters.
         */
        public static final class Send extends Command {
            private final CroneCommand command;
            private final boolean hasResponse;

            public Send(CroneCommand command, boolean hasResponse) {
                this.command = command;
                this.hasResponse = hasResponse;
            }
            // The Kotlin default: an answer is awaited.
            public Send(CroneCommand command) {
                this(command, true);
            }
            // Kotlin default-argument constructor: hasResponse is true when bit 2 of mask is set
            public Send(CroneCommand command, boolean hasResponse, int mask, DefaultConstructorMarker marker) {
                // Worked example: with mask 2 or 3, mask & 2 gives 2, so hasResponse becomes true
                // whatever was passed; with mask 0 or 1 the passed value is kept. The marker
                // argument is not read.
                this(command, (mask & 2) != 0 ? true : hasResponse);
            }

            public final CroneCommand getCommand() {
                return command;
            }

            public final boolean getHasResponse() {
                return hasResponse;
            }

            @Override
            public String toString() {
                // The label leaves out the command, unlike State.Sent and State.Received, which
                // print theirs.
                return "Send";
            }
        }

        /**
         * Holds no data, so the shared INSTANCE stands for every request; the private constructor
         * keeps callers outside this interface from making others.
         */
        public static final class Disconnect extends Command {
            public static final Command.Disconnect INSTANCE = new Command.Disconnect();

            private Disconnect() {
            }

            @Override
            public String toString() {
                return "Disconnect";
            }
        }
    }

    /**
     * Nested in an interface, so it is implicitly public and static; its private constructor
     * limits subclasses to the nine nested here.
     */
    abstract class State {

        private State() {
        }

        /**
         * Has the same three fields as Timeout, so only the class tells the two apart when
         * inspecting a state.
         */
        public static final class NotSent extends State implements ReaderWriterSource {
            private final CroneCommandReaderV1 reader;
            private final CharacteristicValueWriter writer;
            private final CroneCommand command;

            @Override
            public CroneCommandReaderV1 getReader() {
                return reader;
            }

            @Override
            public CharacteristicValueWriter getWriter() {
                return writer;
            }

            public final CroneCommand getCommand() {
                return command;
            }

            public NotSent(CroneCommandReaderV1 reader, CharacteristicValueWriter writer, CroneCommand command) {
                this.reader = reader;
                this.writer = writer;
                this.command = command;
            }

            @Override
            public String toString() {
                return "NotSent";
            }
        }

        public static final class Timeout extends State implements ReaderWriterSource {
            private final CroneCommandReaderV1 reader;
            private final CharacteristicValueWriter writer;
            private final CroneCommand command;

            @Override
            public CroneCommandReaderV1 getReader() {
                return reader;
            }

            @Override
            public CharacteristicValueWriter getWriter() {
                return writer;
            }

            public final CroneCommand getCommand() {
                return command;
            }

            public Timeout(CroneCommandReaderV1 reader, CharacteristicValueWriter writer, CroneCommand command) {
                this.reader = reader;
                this.writer = writer;
                this.command = command;
            }

            @Override
            public String toString() {
                return "Timeout";
            }
        }

        /**
         * Keeps the response next to the command it belongs to, so a consumer reading this state
         * gets the pair together.
         */
        public static final class Received extends State implements ReaderWriterSource {
            private final CroneCommandReaderV1 reader;
            private final CharacteristicValueWriter writer;
            private final CroneCommand command;
            private final CroneCommand response;

            @Override
            public CroneCommandReaderV1 getReader() {
                return reader;
            }

            @Override
            public CharacteristicValueWriter getWriter() {
                return writer;
            }

            public final CroneCommand getCommand() {
                return command;
            }

            public final CroneCommand getResponse() {
                return response;
            }

            public Received(CroneCommandReaderV1 reader, CharacteristicValueWriter writer, CroneCommand command, CroneCommand response) {
                this.reader = reader;
                this.writer = writer;
                this.command = command;
                this.response = response;
            }

            @Override
            public String toString() {
                // String concatenation calls each command's toString, and a null command or
                // response prints as "null" instead of throwing.
                return "Received (" + command + ", " + response + ")";
            }
        }

        /**
         * Of the five states that carry a reader and writer, only this one records
         * waitForResponse.
         */
        public static final class Sent extends State implements ReaderWriterSource {
            private final CroneCommandReaderV1 reader;
            private final CharacteristicValueWriter writer;
            private final CroneCommand command;
            private final boolean waitForResponse;

            @Override
            public CroneCommandReaderV1 getReader() {
                return reader;
            }

            @Override
            public CharacteristicValueWriter getWriter() {
                return writer;
            }

            public final CroneCommand getCommand() {
                return command;
            }

            public final boolean getWaitForResponse() {
                return waitForResponse;
            }

            public Sent(CroneCommandReaderV1 reader, CharacteristicValueWriter writer, CroneCommand command, boolean waitForResponse) {
                this.reader = reader;
                this.writer = writer;
                this.command = command;
                this.waitForResponse = waitForResponse;
            }

            @Override
            public String toString() {
                return "Sent (" + command + ")";
            }
        }

        /**
         * The only ReaderWriterSource state here without a command field.
         */
        public static final class Ready extends State implements ReaderWriterSource {
            private final CroneCommandReaderV1 reader;
            private final CharacteristicValueWriter writer;

            @Override
            public CroneCommandReaderV1 getReader() {
                return reader;
            }

            @Override
            public CharacteristicValueWriter getWriter() {
                return writer;
            }

            public Ready(CroneCommandReaderV1 reader, CharacteristicValueWriter writer) {
                this.reader = reader;
                this.writer = writer;
            }

            @Override
            public String toString() {
                return "Ready";
            }
        }

        /**
         * Holds name and peripheral but no reader or writer, so it does not implement
         * ReaderWriterSource.
         */
        public static final class Connecting extends State {
            private final String name;
            private final Peripheral peripheral;

            public final String getName() {
                return name;
            }

            public final Peripheral getPeripheral() {
                return peripheral;
            }

            public Connecting(String name, Peripheral peripheral) {
                this.name = name;
                this.peripheral = peripheral;
            }

            @Override
            public String toString() {
                return "Connecting";
            }
        }

        public static final class Disconnected extends State {
            /**
             * Single shared instance; with the private constructor, code outside this interface
             * gets this object only and can compare it by identity.
             */
            public static final State.Disconnected INSTANCE = new State.Disconnected();

            private Disconnected() {
            }

            @Override
            public String toString() {
                return "Disconnected";
            }
        }

        /**
         * The fully qualified superclass is the same nested State that the shorter form names
         * above.
         */
        public static final class Disconnecting extends com.zalsavel.payments.android.readers.vendors.datecs.ReaderV1Transport.State {
            public static final State.Disconnecting INSTANCE = new State.Disconnecting();

            private Disconnecting() {
            }

            @Override
            public String toString() {
                return "Disconnecting";
            }
        }

        /**
         * Like Disconnected and Disconnecting, a data-free singleton reached only through
         * INSTANCE.
         */
        public static final class Invalid extends com.zalsavel.payments.android.readers.vendors.datecs.ReaderV1Transport.State {
            public static final State.Invalid INSTANCE = new State.Invalid();

            private Invalid() {
            }

            @Override
            public String toString() {
                return "Invalid";
            }
        }
    }
}
