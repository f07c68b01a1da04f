/*
 * Declares the contract of a pinpad transport: callers push commands through command() and follow
 * the outcome through the observable state from getState(). The command kinds are connect,
 * disconnect and send; the state kinds name the stages of a connection and of one command's
 * exchange with the pinpad. Every state kind that holds a socket exposes it through SocketHolder,
 * so code can reach the socket without testing for the exact kind.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.touchv1;

import com.zalsavel.payments.android.readers.vendors.datecs.crone.CroneCommand;

import kotlin.jvm.internal.DefaultConstructorMarker;

public interface ReaderTouchV1Transport {

    /**
     * Returns nothing, so the effect of a command can only be seen through the state.
     */
    void command(Command command);

    /**
     * The commons State is written with its full name because, inside this interface, State means
     * the nested class below.
     */
    com.zalsavel.android.commons.state.State<State> getState();

    /**
     * Base of the command kinds; its no-argument constructor is private, and subclasses reach it
     * through the public marker constructor, passing null.
     */
    abstract class Command {

        private Command() {}

        /**
         * The marker is never read; it only gives this constructor a signature distinct from the
         * private one.
         */
        public Command(DefaultConstructorMarker marker) {
            this();
        }

        public static final class Connect extends Command {
            /**
             * The constructor is private, so this shared instance is the only Connect and can be
             * compared by identity.
             */
            public static final Command.Connect INSTANCE = new Command.Connect();

            private Connect() {
                super(null);
            }

            @Override
            public String toString() {
                return "Connect";
            }
        }

        public static final class Disconnect extends Command {
            /**
             * The constructor is private, so this shared instance is the only Disconnect and can
             * be compared by identity.
             */
            public static final Command.Disconnect INSTANCE = new Command.Disconnect();

            private Disconnect() {
                super(null);
            }

            @Override
            public String toString() {
                return "Disconnect";
            }
        }

        /**
         * Carries one protocol command to write to the pinpad together with whether the sender
         * expects an answer back.
         */
        public static final class Send extends Command {
            private final CroneCommand command;
            private final boolean hasResponse;

            public Send(CroneCommand command, boolean hasResponse) {
                super(null);
                this.command = command;
                this.hasResponse = hasResponse;
            }
            // The Kotlin default: an answer is awaited.
            public Send(CroneCommand command) {
                this(command, true);
            }
            // Bit 2 of the mask makes hasResponse take its default value, true
            public Send(CroneCommand command, boolean hasResponse, int defaultsMask, DefaultConstructorMarker marker) {
                // For example, a mask of 2 with false passed still yields true, while a mask of 0
                // keeps the false that was passed.
                this(command, (defaultsMask & 2) != 0 ? true : hasResponse);
            }

            public final CroneCommand getCommand() {
                return command;
            }

            public final boolean getHasResponse() {
                return hasResponse;
            }

            @Override
            public String toString() {
                // Unlike the other kinds, the text shows the command's own text and the flag, such
                // as "Send (<command text>, false)".
                return "Send (" + command + ", " + hasResponse + ")";
            }
        }
    }

    /**
     * Base of the state kinds, built like the command base: a private constructor reached through
     * the public marker constructor.
     */
    abstract class State {

        private State() {}

        public State(DefaultConstructorMarker marker) {
            this();
        }

        public static final class Disconnected extends State {
            /**
             * The constructor is private, so this shared instance is the only Disconnected and can
             * be compared by identity.
             */
            public static final State.Disconnected INSTANCE = new State.Disconnected();

            private Disconnected() {
                super(null);
            }

            @Override
            public String toString() {
                return "Disconnected";
            }
        }

        public static final class Connecting extends State {
            public static final State.Connecting INSTANCE = new State.Connecting();

            private Connecting() {
                super(null);
            }

            @Override
            public String toString() {
                return "Connecting";
            }
        }

        /**
         * The connection is open and holds its socket with no command attached.
         */
        public static final class Ready extends State implements SocketHolder {
            private final PinpadSocket socket;

            public Ready(PinpadSocket socket) {
                super(null);
                this.socket = socket;
            }

            @Override
            public PinpadSocket getSocket() {
                return socket;
            }

            @Override
            public String toString() {
                // Each state kind's text is just its kind name, so logged states show no socket,
                // command or response contents.
                return "Ready";
            }
        }

        /**
         * Holds the written command on its socket and whether an answer is to be awaited for it.
         */
        public static final class Sent extends State implements SocketHolder {
            private final PinpadSocket socket;
            private final CroneCommand command;
            private final boolean waitForResponse;

            public Sent(PinpadSocket socket, CroneCommand command, boolean waitForResponse) {
                super(null);
                this.socket = socket;
                this.command = command;
                this.waitForResponse = waitForResponse;
            }

            @Override
            public PinpadSocket getSocket() {
                return socket;
            }

            public final CroneCommand getCommand() {
                return command;
            }

            public final boolean getWaitForResponse() {
                return waitForResponse;
            }

            @Override
            public String toString() {
                return "Sent";
            }
        }

        /**
         * The command was not written; the socket is still held, so the connection stays reachable
         * through SocketHolder.
         */
        public static final class NotSent extends State implements SocketHolder {
            private final PinpadSocket socket;
            private final CroneCommand command;

            public NotSent(PinpadSocket socket, CroneCommand command) {
                super(null);
                this.socket = socket;
                this.command = command;
            }

            @Override
            public PinpadSocket getSocket() {
                return socket;
            }

            public final CroneCommand getCommand() {
                return command;
            }

            @Override
            public String toString() {
                return "NotSent";
            }
        }

        /**
         * Pairs the command with the answer to it, both as protocol commands, on the same socket.
         */
        public static final class Received extends State implements SocketHolder {
            private final PinpadSocket socket;
            private final CroneCommand command;
            private final CroneCommand response;

            public Received(PinpadSocket socket, CroneCommand command, CroneCommand response) {
                super(null);
                this.socket = socket;
                this.command = command;
                this.response = response;
            }

            @Override
            public PinpadSocket getSocket() {
                return socket;
            }

            public final CroneCommand getCommand() {
                return command;
            }

            public final CroneCommand getResponse() {
                return response;
            }

            @Override
            public String toString() {
                return "Received";
            }
        }

        /**
         * Holds the command this timeout concerns together with its socket, so callers can tell
         * which exchange it ended.
         */
        public static final class Timeout extends State implements SocketHolder {
            private final PinpadSocket socket;
            private final CroneCommand command;

            public Timeout(PinpadSocket socket, CroneCommand command) {
                super(null);
                this.socket = socket;
                this.command = command;
            }

            @Override
            public PinpadSocket getSocket() {
                return socket;
            }

            public final CroneCommand getCommand() {
                return command;
            }

            @Override
            public String toString() {
                return "Timeout";
            }
        }

        /**
         * Invalid and Disconnecting carry no socket and do not implement SocketHolder, so a check
         * for that interface fails for them.
         */
        public static final class Invalid extends State {
            public static final State.Invalid INSTANCE = new State.Invalid();

            private Invalid() {
                super(null);
            }

            @Override
            public String toString() {
                return "Invalid";
            }
        }

        public static final class Disconnecting extends State {
            public static final State.Disconnecting INSTANCE = new State.Disconnecting();

            private Disconnecting() {
                super(null);
            }

            @Override
            public String toString() {
                return "Disconnecting";
            }
        }
    }
}
