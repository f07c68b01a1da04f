/*
 * Describes the bonding step of pairing as a state machine: callers send Action values through
 * action() and observe State values through getState(). Companion.create picks a concrete bonder
 * from the ReaderModel and looks up the Bluetooth peripheral with the transport that bonder needs.
 * Actions and states without data are singletons with no equals, so they match only by identity
 * through their INSTANCE fields. ConfirmCode, ConfirmCodeOnReader, Done and Failed carry data, and
 * Error lists the reasons an attempt can end in Failed.
 */
package com.zalsavel.payments.android.readers.pairing;

import android.bluetooth.BluetoothDevice;

import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.bluetooth.Bluetooth;
import com.zalsavel.payments.android.readers.core.CardReaderInfo;
import com.zalsavel.payments.android.readers.core.ReaderColor;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.manager.ReadersManager;
import com.zalsavel.payments.android.readers.manager.ReadersManagerKt;
import com.zalsavel.payments.android.readers.storage.EncryptionKeysStorage;
import com.zalsavel.payments.android.readers.vendors.datecs.ReaderBonderV1;
import com.zalsavel.payments.android.readers.vendors.datecs.ReaderBonderV2;
import com.zalsavel.payments.android.readers.vendors.miura.MiuraReaderBonder;

import kotlin.NoWhenBranchMatchedException;

public interface ReaderBonder {

    Companion Companion = new Companion();

    com.zalsavel.android.commons.state.State<State> getState();

    void action(Action action);

    // region Action

    public abstract class Action {
        /**
         * The private constructor limits subclasses to the nested classes, so the set of actions
         * is closed; State uses the same pattern.
         */
        private Action() {

        }

        public final static class Start extends Action {
            public final static Start INSTANCE = new Start();

            private Start() {

            }

            public String toString() {
                return "Start";
            }
        }

        public final static class Stop extends Action {
            public final static Stop INSTANCE = new Stop();

            private Stop() {

            }

            public String toString() {
                return "Stop";
            }
        }

        public final static class ContinueBonding extends Action {
            public final static ContinueBonding INSTANCE = new ContinueBonding();

            private ContinueBonding() {

            }

            public String toString() {
                return "ContinueBonding";
            }
        }

        /**
         * Action.ConfirmCode shares its simple name with State.ConfirmCode, so qualify the name
         * wherever both are in scope.
         */
        public final static class ConfirmCode extends Action {
            public static final ConfirmCode INSTANCE = new ConfirmCode();

            private ConfirmCode() {

            }

            public String toString() {
                return "ConfirmCode";
            }
        }
    }

    // endregion

    public abstract class State {
        private State() {

        }

        /**
         * Initial and Connecting keep Object's toString, unlike the other states, so logs show the
         * class name with a hash code.
         */
        public static final class Initial extends State {
            public final static Initial INSTANCE = new Initial();

            private Initial() {

            }
        }

        public final static class Connecting extends State {
            public final static Connecting INSTANCE = new Connecting();

            private Connecting() {

            }
        }

        /**
         * toString leaves out the code, so logging this state never prints it; read the code
         * through getCode. ConfirmCodeOnReader behaves the same way.
         */
        public final static class ConfirmCode extends State {
            private final int code;

            public ConfirmCode(int code) {
                this.code = code;
            }

            public final int getCode() {
                return code;
            }

            public String toString() {
                return "ConfirmCode";
            }
        }

        public final static class ConfirmCodeOnReader extends State {
            private final int code;

            public ConfirmCodeOnReader(int code) {
                this.code = code;
            }

            public final int getCode() {
                return code;
            }

            public String toString() {
                return "ConfirmCodeOnReader";
            }
        }

        public final static class AdvertisingStopNeeded extends State {
            public final static AdvertisingStopNeeded INSTANCE = new AdvertisingStopNeeded();

            private AdvertisingStopNeeded() {

            }

            public String toString() {
                return "AdvertisingStopNeeded";
            }
        }

        public final static class Finalizing extends State {
            public final static Finalizing INSTANCE = new Finalizing();

            private Finalizing() {

            }

            public String toString() {
                return "Finalizing";
            }
        }

        /**
         * toString prints only "Done", so neither the tag nor the CardReaderInfo appears in logs
         * through it.
         */
        public final static class Done extends State {
            private final String tag;
            private final CardReaderInfo info;

            public Done(String tag, CardReaderInfo info) {
                this.tag = tag;
                this.info = info;
            }

            public final CardReaderInfo getInfo() {
                return info;
            }

            public final String getTag() {
                return tag;
            }

            public String toString() {
                return "Done";
            }
        }

        /**
         * toString includes the error constant, for example Failed[CodeRejected].
         */
        public final static class Failed extends State {
            private final Error error;

            public Failed(Error error) {
                this.error = error;
            }

            public final Error getError() {
                return error;
            }

            public String toString() {
                return "Failed[" + error + "]";
            }
        }
    }

    // region Error

    public static enum Error {
        Cancelled,
        Failed,
        TransportError,
        InvalidHardware,
        CodeRejected,
        ConfirmCodeTimeout,
        InvalidPublicKey,
        InvalidNonce,
        NoEncryption
    }

    // endregion

    public static final class Companion {

        private Companion() {

        }

        /**
         * Picks a bonder for the model. The first branch and the V1 branch look up a classic
         * (BR/EDR) peripheral at once. The V2 branch passes only the address and leaves the
         * low-energy lookup to the reader factory it hands over. The touch V1 model throws
         * AssertionError, so it can't be bonded here, and default throws for any unlisted
         * constant. A null reader makes the switch throw NullPointerException.
         */
        public final ReaderBonder create(
                Bluetooth bluetooth,
                ReadersManager readersManager,
                EncryptionKeysStorage keysStorage,
                ReaderModel reader,
                String deviceName,
                String address,
                ReaderColor color) {
            switch (reader) {
                case Miura:
                case MiuraContactless:
                    return new MiuraReaderBonder(
                            bluetooth,
                            bluetooth.peripheral(address, BluetoothDevice.DEVICE_TYPE_CLASSIC),
                            deviceName,
                            readersManager);
                case DatecsTouchV1:
                    throw new AssertionError("Not supported reader");
                case DatecsV1:
                    return new ReaderBonderV1(
                            bluetooth,
                            bluetooth.peripheral(address, BluetoothDevice.DEVICE_TYPE_CLASSIC),
                            deviceName,
                            readersManager);
                // Only this branch uses keysStorage and color. It also gets an extra value from
                // ReadersManagerKt.getReaders(EventsLoop.Companion) besides readersManager.
                case DatecsV2:
                    return new ReaderBonderV2(
                            readersManager,
                            keysStorage,
                            ReadersManagerKt.getReaders(EventsLoop.Companion),
                            address,
                            new DatecsV2ReaderFactory(bluetooth, address, deviceName, color));
                default:
                    throw new NoWhenBranchMatchedException();
            }
        }
    }
}
