/*
 * Defines the per-model reader scanner's observable State, the Action messages sent to it, and a
 * factory that picks the Bluetooth scan setup for each supported model. Callers send Start, Stop
 * or Select through action and watch getState. The Internal actions carry results such as
 * requirements granted, denied or timed out and scanner start and stop, while DeviceFound and
 * DeviceLost carry scan results. State values describe the steps of a scan, from checking and
 * verifying requirements through initializing and scanning, to Done with a device, Failed with an
 * Error, or RequirementsDenied with a list of requirements.
 */
package com.zalsavel.payments.android.readers.pairing;

import com.zalsavel.payments.android.bluetooth.Bluetooth;
import com.zalsavel.payments.android.bluetooth.BluetoothScanner;
import com.zalsavel.payments.android.bluetooth.ScanResult;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.Requirement;
import com.zalsavel.payments.android.readers.core.RequirementsChecker;
import com.zalsavel.payments.android.readers.vendors.datecs.ReaderV2TransportKt;

import java.util.List;

/**
 * Per-model Bluetooth scan driven by actions. Build one with Companion.create and
 * observe getState.
 */
public interface ReaderScanner {
    /**
     * Interface fields are implicitly public, static and final; this one exposes the single
     * Companion so Java callers can reach create.
     */
    public static final Companion COMPANION = Companion.INSTANCE;

    /**
     * Reason carried by State.Failed.
     */
    enum Error {
        Cancelled,
        Failed
    }

    /**
     * The private constructor below limits subclasses to the classes nested here; each overrides
     * toString with a fixed name, or for Done with the device address.
     */
    static abstract class State {

        public static final class CheckingRequirements extends State {
            /**
             * Steps without data are singletons, so they can be compared by identity.
             */
            public static final CheckingRequirements INSTANCE = new CheckingRequirements();

            private CheckingRequirements() {
                super();
            }

            @Override
            public String toString() {
                return "CheckingRequirements";
            }
        }

        public static final class Done extends State {
            private final Device device;

            public Done(Device device) {
                super();
                this.device = device;
            }

            public final Device getDevice() {
                return this.device;
            }

            @Override
            public String toString() {
                // Requires a non-null device, since getAddress is called on it.
                return "Done[" + this.device.getAddress() + "]";
            }
        }

        public static final class Failed extends State {
            /**
             * toString leaves the error out, so log this value itself to tell Cancelled from
             * Failed.
             */
            private final Error error;

            public Failed(Error error) {
                super();
                this.error = error;
            }

            public final Error getError() {
                return this.error;
            }

            @Override
            public String toString() {
                return "Failed";
            }
        }

        public static final class Initial extends State {
            public static final Initial INSTANCE = new Initial();

            private Initial() {
                super();
            }

            @Override
            public String toString() {
                return "Initial";
            }
        }

        public static final class InitializingScanner extends State {
            public static final InitializingScanner INSTANCE = new InitializingScanner();

            private InitializingScanner() {
                super();
            }

            @Override
            public String toString() {
                return "InitializingScanner";
            }
        }

        public static final class RequirementsDenied extends State {
            private final List<Requirement> requirements;

            public RequirementsDenied(List<? extends Requirement> requirements) {
                super();
                // The cast only changes the declared element type; the caller's list object is
                // stored as is, so later changes to it show through.
                this.requirements = (List<Requirement>) requirements;
            }

            public final List<Requirement> getRequirements() {
                return this.requirements;
            }

            @Override
            public String toString() {
                return "RequirementsDenied";
            }
        }

        public static final class Scanning extends State {
            private final List<Device> devices;
            private final BluetoothScanner scanner;

            /**
             * The list is stored by reference, and the picker's Scanning state stores the same
             * object through UpdateScanningState, so a change made in place shows up in both
             * states.
             */
            public Scanning(List<Device> devices, BluetoothScanner bluetoothScanner) {
                super();
                this.devices = devices;
                this.scanner = bluetoothScanner;
            }

            public final List<Device> getDevices() {
                return this.devices;
            }

            /**
             * The  suffix is Kotlin's mangled name for a member internal to the
             * readers module. Java code can still call it.
             */
            public final BluetoothScanner getScanner() {
                return this.scanner;
            }

            @Override
            public String toString() {
                return "Scanning";
            }
        }

        /**
         * Wraps another State, which getNextState returns.
         */
        public static final class StoppingScanner extends State {
            private final State nextState;

            public StoppingScanner(State state) {
                super();
                this.nextState = state;
            }

            public final State getNextState() {
                return this.nextState;
            }

            @Override
            public String toString() {
                return "StoppingScanner";
            }
        }

        public static final class VerifyingRequirements extends State {
            public static final VerifyingRequirements INSTANCE = new VerifyingRequirements();

            private VerifyingRequirements() {
                super();
            }

            @Override
            public String toString() {
                return "VerifyingRequirements";
            }
        }

        private State() {
        }
    }

    /**
     * Private constructor restricts Action subclasses to the classes nested here.
     */
    static abstract class Action {

        public static final class Select extends Action {
            /**
             * Tag passed by the caller; toString shows it in brackets, for example Select[x].
             */
            private final String tag;

            public Select(String tag) {
                super();
                this.tag = tag;
            }

            public final String getTag() {
                return this.tag;
            }

            @Override
            public String toString() {
                return "Select[" + this.tag + "]";
            }
        }

        /**
         * Internal has a private constructor, so only classes nested in this file can extend it;
         * RequirementsDenied, RequirementsGranted, RequirementsVerificationTimeout, ScannerStarted
         * and ScannerThreadStopped do.
         */
        public static abstract class Internal extends Action {

            public static final class DeviceFound extends Action {
                private final boolean isPowerOn;
                private final ScanResult scanResult;

                public DeviceFound(ScanResult scanResult, boolean isPowerOn) {
                    super();
                    this.scanResult = scanResult;
                    this.isPowerOn = isPowerOn;
                }

                public final ScanResult getScanResult() {
                    return this.scanResult;
                }

                public final boolean isPowerOn() {
                    return this.isPowerOn;
                }

                @Override
                public String toString() {
                    // Name and address come from the ScanResult, which must be non-null here.
                    return "DeviceFound[" + this.scanResult.getName() + "," + this.scanResult.getAddress() + "]";
                }
            }

            public static final class DeviceLost extends Action {
                private final ScanResult scanResult;

                public DeviceLost(ScanResult scanResult) {
                    super();
                    this.scanResult = scanResult;
                }

                public final ScanResult getScanResult() {
                    return this.scanResult;
                }

                @Override
                public String toString() {
                    return "DeviceLost[" + this.scanResult.getName() + "," + this.scanResult.getAddress() + "]";
                }
            }

            public static final class RequirementsDenied extends Internal {
                /**
                 * As with the RequirementsDenied state, the list is stored without copying.
                 */
                private final List<Requirement> requirements;

                public RequirementsDenied(List<? extends Requirement> requirements) {
                    super();
                    this.requirements = (List<Requirement>) requirements;
                }

                public final List<Requirement> getRequirements() {
                    return this.requirements;
                }

                @Override
                public String toString() {
                    return "RequirementsDenied";
                }
            }

            public static final class RequirementsGranted extends Internal {
                public static final RequirementsGranted INSTANCE = new RequirementsGranted();

                private RequirementsGranted() {
                    super();
                }

                @Override
                public String toString() {
                    return "RequirementsGranted";
                }
            }

            public static final class RequirementsVerificationTimeout extends Internal {
                public static final RequirementsVerificationTimeout INSTANCE = new RequirementsVerificationTimeout();

                private RequirementsVerificationTimeout() {
                    super();
                }

                @Override
                public String toString() {
                    return "RequirementsVerificationTimeout";
                }
            }

            public static final class ScannerStarted extends Internal {
                private final BluetoothScanner scanner;

                public ScannerStarted(BluetoothScanner bluetoothScanner) {
                    super();
                    this.scanner = bluetoothScanner;
                }

                public final BluetoothScanner getScanner() {
                    return this.scanner;
                }

                @Override
                public String toString() {
                    return "ScannerThreadStarted";
                }
            }

            public static final class ScannerThreadStopped extends Internal {
                public static final ScannerThreadStopped INSTANCE = new ScannerThreadStopped();

                private ScannerThreadStopped() {
                    super();
                }

                @Override
                public String toString() {
                    return "ScannerThreadStopped";
                }
            }

            private Internal() {
                super();
            }
        }

        public static final class Start extends Action {
            /**
             * Start and Stop are singletons; ReaderModelPickerScannerImpl sends these INSTANCE
             * values from mutate when the picker enters or leaves Scanning.
             */
            public static final Start INSTANCE = new Start();

            private Start() {
                super();
            }

            @Override
            public String toString() {
                return "Start";
            }
        }

        public static final class Stop extends Action {
            public static final Stop INSTANCE = new Stop();

            private Stop() {
                super();
            }

            @Override
            public String toString() {
                return "Stop";
            }
        }

        private Action() {
        }
    }

    /**
     * Holds the factory; the single INSTANCE is exposed through COMPANION.
     */
    public static final class Companion {
        static final Companion INSTANCE = new Companion();

        private Companion() {
        }

        /**
         * Maps the model to a scan configuration and wraps it in ReaderScannerImpl, which takes
         * the requirements checker first and Bluetooth second, unlike this method's parameters. A
         * null model throws NullPointerException from the enum switch.
         */
        public final ReaderScanner create(ReaderModel readerModel, Bluetooth bluetooth, RequirementsChecker requirementsChecker) {
            ReaderScannerConfiguration classicScannerConfiguration;
            switch (readerModel) {
                case DatecsV1:
                    // First model: classic scan configured with the Bluetooth class constant from
                    // ReaderScannerKt.
                    classicScannerConfiguration = new ClassicScannerConfiguration(readerModel, ReaderScannerKt.BLUETOOTH_CLASS_DATECS_V1);
                    break;
                case DatecsV2:
                    // Second model: low-energy scan keyed on the main service UUID from the V2
                    // transport.
                    classicScannerConfiguration = new LowEnergyScannerConfiguration(readerModel, ReaderV2TransportKt.getDATECS_V2_MAIN_SERVICE_UUID());
                    break;
                case Miura:
                case MiuraContactless:
                    // Both Miura models share one configuration.
                    classicScannerConfiguration = new ClassicScannerConfiguration(readerModel, ReaderScannerKt.BLUETOOTH_CLASS_MIURA);
                    break;
                default:
                    // Any other model ends here, so making another model scannable needs a new
                    // case.
                    throw new IllegalArgumentException("Can't scan for reader " + readerModel);
            }
            return new ReaderScannerImpl(requirementsChecker, bluetooth, classicScannerConfiguration);
        }
    }

    /**
     * Observable current State; changes come from actions sent through action.
     */
    com.zalsavel.android.commons.state.State<State> getState();

    /**
     * Single entry point for both caller requests and Internal results.
     */
    void action(Action action);
}
