/*
 * Defines the second-generation transport contract: callers pass Connect, WakeUp, Encrypt, Send or
 * Disconnect to command() and read progress from getState(). Each State snapshot holds everything
 * gathered up to that point. It builds from name and peripheral, to a PwConnection (pw and cn
 * readers, cn writer), to an RxConnection (rx reader, tx writer), to a ChannelEncryption, and
 * finally to a command with its response. Three nested interfaces mirror those layers, each adding
 * one getter, so code can test a state against an interface instead of listing concrete classes.
 * Teardown states keep only connection handles, and two data-free states are shared singletons.
 */
package com.zalsavel.payments.android.readers.vendors.datecs;

import com.zalsavel.payments.android.bluetooth.CharacteristicValueReader;
import com.zalsavel.payments.android.bluetooth.CharacteristicValueWriter;
import com.zalsavel.payments.android.bluetooth.Peripheral;
import com.zalsavel.payments.android.readers.storage.ChannelEncryption;
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CroneCommand;
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CroneCommandReaderV2;

import kotlin.jvm.internal.DefaultConstructorMarker;

public interface ReaderV2Transport {
    /**
     * Same shape as the first-generation contract, but typed to this interface's own State
     * hierarchy.
     */
    com.zalsavel.android.commons.state.State<State> getState();

    /**
     * Returns nothing; in this contract, what a command led to can be seen only through getState.
     */
    void command(Command command);

    /**
     * The private constructor limits subclasses to the fifteen classes nested below, so a check
     * over them covers every state.
     */
    public abstract class State {

        private State() {
        }

        /**
         * The earliest state with data: only name and peripheral, so it implements none of the
         * layered interfaces, although it has getters of the same names.
         */
        public static final class ConnectingToPw extends State {
            private final String name;
            private final Peripheral peripheral;

            public ConnectingToPw(String name, Peripheral peripheral) {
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
                return "ConnectingToPw";
            }
        }

        /**
         * First state with a PwConnection; it implements the base interface, so getName,
         * getPeripheral and getPwConnection can be reached through that type.
         */
        public static final class ConnectedToPw extends State implements TransportStateWithPwConnection {
            private final String name;
            private final Peripheral peripheral;
            private final PwConnection pwConnection;

            @Override
            public String getName() {
                return name;
            }

            @Override
            public Peripheral getPeripheral() {
                return peripheral;
            }

            @Override
            public PwConnection getPwConnection() {
                return pwConnection;
            }

            public ConnectedToPw(String name, Peripheral peripheral, PwConnection pwConnection) {
                this.name = name;
                this.peripheral = peripheral;
                this.pwConnection = pwConnection;
            }

            @Override
            public String toString() {
                return "ConnectedToPw";
            }
        }

        /**
         * Adds two byte arrays to the pw-level fields. Both are stored and returned as the same
         * array objects, so whoever built this state and every reader of it share them, and a
         * later change to either array shows up here.
         */
        public static final class WakingUp extends State implements TransportStateWithPwConnection {
            private final String name;
            private final Peripheral peripheral;
            private final PwConnection pwConnection;
            private final byte[] cnValue;
            private final byte[] command;

            @Override
            public String getName() {
                return name;
            }

            @Override
            public Peripheral getPeripheral() {
                return peripheral;
            }

            @Override
            public PwConnection getPwConnection() {
                return pwConnection;
            }

            public final byte[] getCnValue() {
                return cnValue;
            }

            public final byte[] getCommand() {
                return command;
            }

            public WakingUp(String name, Peripheral peripheral, PwConnection pwConnection, byte[] cnValue, byte[] command) {
                this.name = name;
                this.peripheral = peripheral;
                this.pwConnection = pwConnection;
                this.cnValue = cnValue;
                this.command = command;
            }

            @Override
            public String toString() {
                return "WakingUp";
            }
        }

        /**
         * Keeps cnValue but drops the command bytes that WakingUp carries, so only cnValue can be
         * read from this state.
         */
        public static final class AwaitingForPower extends State implements TransportStateWithPwConnection {
            private final String name;
            private final Peripheral peripheral;
            private final PwConnection pwConnection;
            private final byte[] cnValue;

            @Override
            public String getName() {
                return name;
            }

            @Override
            public Peripheral getPeripheral() {
                return peripheral;
            }

            @Override
            public PwConnection getPwConnection() {
                return pwConnection;
            }

            public final byte[] getCnValue() {
                return cnValue;
            }

            public AwaitingForPower(String name, Peripheral peripheral, PwConnection pwConnection, byte[] cnValue) {
                this.name = name;
                this.peripheral = peripheral;
                this.pwConnection = pwConnection;
                this.cnValue = cnValue;
            }

            @Override
            public String toString() {
                return "AwaitingForPower";
            }
        }

        /**
         * Still holds only pw-level data; an RxConnection first appears in ConnectedToRx, so this
         * state implements the pw interface and not the rx one.
         */
        public static final class ConnectingToRx extends State implements TransportStateWithPwConnection {
            private final String name;
            private final Peripheral peripheral;
            private final PwConnection pwConnection;

            @Override
            public String getName() {
                return name;
            }

            @Override
            public Peripheral getPeripheral() {
                return peripheral;
            }

            @Override
            public PwConnection getPwConnection() {
                return pwConnection;
            }

            public ConnectingToRx(String name, Peripheral peripheral, PwConnection pwConnection) {
                this.name = name;
                this.peripheral = peripheral;
                this.pwConnection = pwConnection;
            }

            @Override
            public String toString() {
                return "ConnectingToRx";
            }
        }

        /**
         * The only class that implements TransportStateWithRxConnection directly; the pw getters
         * come with it through that interface's parent.
         */
        public static final class ConnectedToRx extends State implements TransportStateWithRxConnection {
            private final String name;
            private final Peripheral peripheral;
            private final PwConnection pwConnection;
            private final RxConnection rxConnection;

            @Override
            public String getName() {
                return name;
            }

            @Override
            public Peripheral getPeripheral() {
                return peripheral;
            }

            @Override
            public PwConnection getPwConnection() {
                return pwConnection;
            }

            @Override
            public RxConnection getRxConnection() {
                return rxConnection;
            }

            public ConnectedToRx(String name, Peripheral peripheral, PwConnection pwConnection, RxConnection rxConnection) {
                this.name = name;
                this.peripheral = peripheral;
                this.pwConnection = pwConnection;
                this.rxConnection = rxConnection;
            }

            @Override
            public String toString() {
                return "ConnectedToRx";
            }
        }

        /**
         * First of five states implementing TransportStateWithEncryption (Encrypted, Sent,
         * Received, Timeout, NotSent). Each holds name, peripheral, both connections and the
         * ChannelEncryption, and this one alone has no command.
         */
        public static final class Encrypted extends State implements TransportStateWithEncryption {
            private final String name;
            private final Peripheral peripheral;
            private final PwConnection pwConnection;
            private final RxConnection rxConnection;
            private final ChannelEncryption encryption;

            @Override
            public String getName() {
                return name;
            }

            @Override
            public Peripheral getPeripheral() {
                return peripheral;
            }

            @Override
            public PwConnection getPwConnection() {
                return pwConnection;
            }

            @Override
            public RxConnection getRxConnection() {
                return rxConnection;
            }

            @Override
            public ChannelEncryption getEncryption() {
                return encryption;
            }

            public Encrypted(String name, Peripheral peripheral, PwConnection pwConnection, RxConnection rxConnection, ChannelEncryption encryption) {
                this.name = name;
                this.peripheral = peripheral;
                this.pwConnection = pwConnection;
                this.rxConnection = rxConnection;
                this.encryption = encryption;
            }

            @Override
            public String toString() {
                return "Encrypted";
            }
        }

        /**
         * Adds the command and waitForResponse; no other encrypted state carries that flag.
         */
        public static final class Sent extends State implements TransportStateWithEncryption {
            private final String name;
            private final Peripheral peripheral;
            private final PwConnection pwConnection;
            private final RxConnection rxConnection;
            private final ChannelEncryption encryption;
            private final CroneCommand command;
            private final boolean waitForResponse;

            @Override
            public String getName() {
                return name;
            }

            @Override
            public Peripheral getPeripheral() {
                return peripheral;
            }

            @Override
            public PwConnection getPwConnection() {
                return pwConnection;
            }

            @Override
            public RxConnection getRxConnection() {
                return rxConnection;
            }

            @Override
            public ChannelEncryption getEncryption() {
                return encryption;
            }

            public final CroneCommand getCommand() {
                return command;
            }

            public final boolean getWaitForResponse() {
                return waitForResponse;
            }

            public Sent(String name, Peripheral peripheral, PwConnection pwConnection, RxConnection rxConnection, ChannelEncryption encryption, CroneCommand command, boolean waitForResponse) {
                this.name = name;
                this.peripheral = peripheral;
                this.pwConnection = pwConnection;
                this.rxConnection = rxConnection;
                this.encryption = encryption;
                this.command = command;
                this.waitForResponse = waitForResponse;
            }

            @Override
            public String toString() {
                return "Sent";
            }
        }

        /**
         * Keeps the response next to the command it belongs to, so both come from one snapshot.
         */
        public static final class Received extends State implements TransportStateWithEncryption {
            private final String name;
            private final Peripheral peripheral;
            private final PwConnection pwConnection;
            private final RxConnection rxConnection;
            private final ChannelEncryption encryption;
            private final CroneCommand command;
            private final CroneCommand response;

            @Override
            public String getName() {
                return name;
            }

            @Override
            public Peripheral getPeripheral() {
                return peripheral;
            }

            @Override
            public PwConnection getPwConnection() {
                return pwConnection;
            }

            @Override
            public RxConnection getRxConnection() {
                return rxConnection;
            }

            @Override
            public ChannelEncryption getEncryption() {
                return encryption;
            }

            public final CroneCommand getCommand() {
                return command;
            }

            public final CroneCommand getResponse() {
                return response;
            }

            public Received(String name, Peripheral peripheral, PwConnection pwConnection, RxConnection rxConnection, ChannelEncryption encryption, CroneCommand command, CroneCommand response) {
                this.name = name;
                this.peripheral = peripheral;
                this.pwConnection = pwConnection;
                this.rxConnection = rxConnection;
                this.encryption = encryption;
                this.command = command;
                this.response = response;
            }

            @Override
            public String toString() {
                return "Received";
            }
        }

        /**
         * Has the same six fields as NotSent, so the class alone tells a timed-out command from
         * one that was not sent.
         */
        public static final class Timeout extends State implements TransportStateWithEncryption {
            private final String name;
            private final Peripheral peripheral;
            private final PwConnection pwConnection;
            private final RxConnection rxConnection;
            private final ChannelEncryption encryption;
            private final CroneCommand command;

            @Override
            public String getName() {
                return name;
            }

            @Override
            public Peripheral getPeripheral() {
                return peripheral;
            }

            @Override
            public PwConnection getPwConnection() {
                return pwConnection;
            }

            @Override
            public RxConnection getRxConnection() {
                return rxConnection;
            }

            @Override
            public ChannelEncryption getEncryption() {
                return encryption;
            }

            public final CroneCommand getCommand() {
                return command;
            }

            public Timeout(String name, Peripheral peripheral, PwConnection pwConnection, RxConnection rxConnection, ChannelEncryption encryption, CroneCommand command) {
                this.name = name;
                this.peripheral = peripheral;
                this.pwConnection = pwConnection;
                this.rxConnection = rxConnection;
                this.encryption = encryption;
                this.command = command;
            }

            @Override
            public String toString() {
                return "Timeout";
            }
        }

        /**
         * Like Timeout, holds the command but no response and no waitForResponse flag.
         */
        public static final class NotSent extends State implements TransportStateWithEncryption {
            private final String name;
            private final Peripheral peripheral;
            private final PwConnection pwConnection;
            private final RxConnection rxConnection;
            private final ChannelEncryption encryption;
            private final CroneCommand command;

            @Override
            public String getName() {
                return name;
            }

            @Override
            public Peripheral getPeripheral() {
                return peripheral;
            }

            @Override
            public PwConnection getPwConnection() {
                return pwConnection;
            }

            @Override
            public RxConnection getRxConnection() {
                return rxConnection;
            }

            @Override
            public ChannelEncryption getEncryption() {
                return encryption;
            }

            public final CroneCommand getCommand() {
                return command;
            }

            public NotSent(String name, Peripheral peripheral, PwConnection pwConnection, RxConnection rxConnection, ChannelEncryption encryption, CroneCommand command) {
                this.name = name;
                this.peripheral = peripheral;
                this.pwConnection = pwConnection;
                this.rxConnection = rxConnection;
                this.encryption = encryption;
                this.command = command;
            }

            @Override
            public String toString() {
                return "NotSent";
            }
        }

        /**
         * Holds both connection handles but no name or peripheral, so it cannot satisfy the
         * layered interfaces and implements none of them.
         */
        public static final class DisconnectingFromRx extends State {
            private final PwConnection pwConnection;
            private final RxConnection rxConnection;

            public final PwConnection getPwConnection() {
                return pwConnection;
            }

            public final RxConnection getRxConnection() {
                return rxConnection;
            }

            public DisconnectingFromRx(PwConnection pwConnection, RxConnection rxConnection) {
                this.pwConnection = pwConnection;
                this.rxConnection = rxConnection;
            }

            @Override
            public String toString() {
                return "DisconnectingFromRx";
            }
        }

        /**
         * One handle fewer than DisconnectingFromRx: only the PwConnection remains.
         */
        public static final class DisconnectingFromPw extends State {
            private final PwConnection pwConnection;

            public final PwConnection getPwConnection() {
                return pwConnection;
            }

            public DisconnectingFromPw(PwConnection pwConnection) {
                this.pwConnection = pwConnection;
            }

            @Override
            public String toString() {
                return "DisconnectingFromPw";
            }
        }

        public static final class Disconnected extends State {
            /**
             * Single shared instance; the private constructor keeps code outside this interface
             * from making another, so it can be compared by identity.
             */
            public static final Disconnected INSTANCE = new Disconnected();

            private Disconnected() {
            }

            @Override
            public String toString() {
                return "Disconnected";
            }
        }

        /**
         * A data-free singleton like Disconnected, so the state keeps nothing about the attempt
         * being cancelled.
         */
        public static final class CancellingConnectionAttempt extends State {
            public static final CancellingConnectionAttempt INSTANCE = new CancellingConnectionAttempt();

            private CancellingConnectionAttempt() {
            }

            @Override
            public String toString() {
                return "CancellingConnectionAttempt";
            }
        }
    }

    /**
     * Implicitly public and static as an interface member; the private constructor limits requests
     * to the five nested kinds.
     */
    public abstract class Command {
        private Command() {
        }

        /**
         * Carries a ChannelEncryption, the same type the five encrypted states expose through
         * getEncryption.
         */
        public static final class Encrypt extends Command {
            private final ChannelEncryption encryption;

            public Encrypt(ChannelEncryption encryption) {
                this.encryption = encryption;
            }

            public final ChannelEncryption getEncryption() {
                return encryption;
            }

            @Override
            public String toString() {
                return "Encrypt";
            }
        }

        /**
         * The array is kept and returned as passed, without a copy, so the caller and this command
         * share it.
         */
        public static final class WakeUp extends Command {
            private final byte[] data;

            public WakeUp(byte[] data) {
                this.data = data;
            }

            public final byte[] getData() {
                return data;
            }

            @Override
            public String toString() {
                return "WakeUp";
            }
        }

        /**
         * Same two fields as State.ConnectingToPw.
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
         * Pairs one CroneCommand with the hasResponse flag, both fixed once built.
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
                // whatever was passed; with mask 0 or 1 the passed value stays. The marker is not
                // read.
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
                // Concatenation calls the command's toString; a null command prints as "Send
                // [null]".
                return "Send [" + command + "]";
            }
        }

        public static final class Disconnect extends Command {
            /**
             * Shared singleton; the private constructor leaves INSTANCE as the only Disconnect
             * outside this interface.
             */
            public static final Disconnect INSTANCE = new Disconnect();

            private Disconnect() {
            }

            @Override
            public String toString() {
                return "Disconnect";
            }
        }
    }

    /**
     * Groups the three pw-level handles: two characteristic readers (pwReader, cnReader) and one
     * writer (cnWriter). It is final with final fields and only getters, so a state built from it
     * keeps the same three references.
     */
    final class PwConnection {
        private final CharacteristicValueReader pwReader;
        private final CharacteristicValueReader cnReader;
        private final CharacteristicValueWriter cnWriter;

        public PwConnection(CharacteristicValueReader pwReader, CharacteristicValueReader cnReader, CharacteristicValueWriter cnWriter) {
            this.pwReader = pwReader;
            this.cnReader = cnReader;
            this.cnWriter = cnWriter;
        }

        public final CharacteristicValueReader getPwReader() {
            return pwReader;
        }

        public final CharacteristicValueReader getCnReader() {
            return cnReader;
        }

        public final CharacteristicValueWriter getCnWriter() {
            return cnWriter;
        }
    }

    /**
     * Pairs a CroneCommandReaderV2 with a plain characteristic writer; unlike PwConnection, its
     * read side is a command reader rather than a raw characteristic reader.
     */
    final class RxConnection {
        private final CroneCommandReaderV2 rxReader;
        private final CharacteristicValueWriter txWriter;

        public RxConnection(CroneCommandReaderV2 rxReader, CharacteristicValueWriter txWriter) {
            this.rxReader = rxReader;
            this.txWriter = txWriter;
        }

        public final CroneCommandReaderV2 getRxReader() {
            return rxReader;
        }

        public final CharacteristicValueWriter getTxWriter() {
            return txWriter;
        }
    }

    /**
     * Base layer, met by any state that holds a name, a peripheral and a PwConnection.
     */
    public interface TransportStateWithPwConnection {
        String getName();

        Peripheral getPeripheral();

        PwConnection getPwConnection();
    }

    /**
     * Adds the RxConnection; because it extends the base layer, one instanceof test against it
     * also reaches the pw-level getters.
     */
    public interface TransportStateWithRxConnection extends TransportStateWithPwConnection {
        RxConnection getRxConnection();
    }

    /**
     * Top layer; a state of this type offers every getter from name down to the encryption.
     */
    public interface TransportStateWithEncryption extends TransportStateWithRxConnection {
        ChannelEncryption getEncryption();
    }
}
