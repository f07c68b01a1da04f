/*
 * Defines the contract of a reader pairing flow: callers push Action objects into action() and
 * watch one combined State through getState(). Companion.create builds a ReaderSettingsImpl from
 * the readers manager, an analytics reporter made from the owner id and the analytics object, and
 * factories for the loader, model picker, scanner and bonder. Each State subclass carries the
 * component objects that step holds: the loader in Loading and Readers, the picker in
 * LoadingModels and SelectModel, the scanner in Scanning and the bonder in the bonding states. The
 * *StateChanged actions wrap a component's own state, so those changes can enter through the same
 * action() method as user input.
 */
package com.zalsavel.payments.android.readers.pairing;

import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.analytics.Analytics;
import com.zalsavel.payments.android.readers.CardReaderState;
import com.zalsavel.payments.android.readers.core.CardReaderInfo;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.Requirement;
import com.zalsavel.payments.android.readers.manager.ReadersManager;

import java.util.List;
import java.util.UUID;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Orchestrates states and actions on readers/models to let a user choose and connect (bond) a reader.
 */
public interface ReaderSettings {

    /**
     * Feed actions that orchestrate the ReaderSettings flow
     *
     * @param action action that is typically done by a user in the ui.
     *               Actions can also be fed from internal components (like their state changes)
     */
    void action(Action action);

    /**
     * unified state that composes each component state under the one state.
     * Simplifies interaction with the UI.
     */
    com.zalsavel.android.commons.state.State<State> getState();

    /**
     * Fields of an interface are implicitly public static final, so this gives Java callers the
     * single Companion instance, e.g. ReaderSettings.COMPANION.create(...).
     */
    Companion COMPANION = Companion.INSTANCE;

    /**
     * Holds the factory method; with the private constructor, INSTANCE is the only instance that
     * can exist.
     */
    final class Companion {
        static final Companion INSTANCE = new Companion();

        private Companion() {
        }

        /**
         * Loader, picker, scanner and bonder arrive as factories, not instances. The scanner
         * factory needs the chosen model and the bonder factory needs model and device, so those
         * two can only be built once the user has picked them. The  suffix is
         * Kotlin's name for a module-internal member.
         */
        public final ReaderSettings create(UUID owner,
                                     ReadersManager readersManager,
                                     Analytics analytics,
                                     Function0<? extends ReadersInfoLoader> readersInfoLoaderFactory,
                                     Function0<? extends ReaderModelPicker> readerModelPickerFactory,
                                     Function1<? super ReaderModel, ? extends ReaderScanner> readerScannerFactory,
                                     Function2<? super ReaderModel, ? super Device, ? extends ReaderBonder> readerBonderFactory,
                                     EventsLoop eventsLoop) {
            // The reporter is built here from owner and analytics, so callers hand over the plain
            // Analytics object; the four factories are passed on as they are, and create itself
            // invokes none of them.
            return new ReaderSettingsImpl(owner,
                    readersManager,
                    ReaderConnectorAnalyticsReporter.Companion.invoke(owner, analytics),
                    readersInfoLoaderFactory,
                    readerModelPickerFactory,
                    readerScannerFactory,
                    readerBonderFactory,
                    eventsLoop);
        }
    }

    /**
     * The permits list closes the hierarchy to these eighteen nested classes, so code branching on
     * State knows every subclass. No subclass overrides equals or hashCode, so two states with
     * equal fields are still different objects; the stateless ones are singletons and can be
     * compared with ==.
     */
    abstract sealed class State permits State.Initial, State.Invalid, State.RequirementsDenied, State.Loading, State.Readers, State.LoadingModels, State.SelectModel, State.PowerOnReader, State.StartPairingMode, State.Scanning, State.CheckingBondStatus, State.Bonding, State.AdvertisingStopNeeded, State.ConfirmCode, State.ConfirmCodeOnReader, State.FinalizingBonding, State.BondSuccess, State.BondFailed {
        private State() {
        }

        public static final class Initial extends State {
            public static final Initial INSTANCE = new Initial();

            private Initial() {

            }

            @Override
            public String toString() {
                return "Initial";
            }
        }

        /**
         * Like Initial, a data-free singleton: it carries nothing about which step or input led to
         * it.
         */
        public static final class Invalid extends State {
            public static final Invalid INSTANCE = new Invalid();

            private Invalid() {

            }

            @Override
            public String toString() {
                return "Invalid";
            }
        }

        /**
         * Pairs the list of denied requirements with the state to go on to, so the flow can resume
         * where it stopped once the requirements are met.
         */
        public static final class RequirementsDenied extends State {
            private final List<Requirement> requirementsDenied;
            // state that required permission, for correct transition
            private final State nextState;

            public final List<Requirement> getRequirementsDenied() {
                return requirementsDenied;
            }

            public final State getNextState() {
                return nextState;
            }

            public RequirementsDenied(List<? extends Requirement> requirementsDenied, State nextState) {
                // An unchecked cast of the wildcard list to List<Requirement>; the caller's list
                // object itself is stored, not a copy, so later changes to it show through
                // getRequirementsDenied().
                this.requirementsDenied = (List<Requirement>) requirementsDenied;
                this.nextState = nextState;
            }

            @Override
            public String toString() {
                // Prints only the name; neither the denied requirements nor nextState appear in
                // logs.
                return "RequirementsDenied";
            }
        }

        /**
         * represents state when readers are loading
         */
        public static final class Loading extends State {
            /**
             * Stored exactly as passed; this class attaches no behaviour to the flag.
             */
            private final boolean invalidateIfEmpty;

            public final boolean getInvalidateIfEmpty() {
                return invalidateIfEmpty;
            }

            /**
             * Loading and Readers both hold a ReadersInfoLoader field, so one loader instance can
             * be kept from the loading step into the list of readers.
             */
            private final ReadersInfoLoader readersInfoLoader;

            public final ReadersInfoLoader getReadersInfoLoader() {
                return readersInfoLoader;
            }

            public Loading(boolean invalidateIfEmpty, ReadersInfoLoader readersInfoLoader) {
                this.invalidateIfEmpty = invalidateIfEmpty;
                this.readersInfoLoader = readersInfoLoader;
            }

            @Override
            public String toString() {
                return "Loading";
            }
        }

        public static final class Readers extends State {
            private final List<CardReaderState> readers;

            public final List<CardReaderState> getReaders() {
                return readers;
            }

            private final ReadersInfoLoader readersInfoLoader;

            public final ReadersInfoLoader getReadersInfoLoader() {
                return readersInfoLoader;
            }

            public Readers(List<? extends CardReaderState> readers, ReadersInfoLoader readersInfoLoader) {
                // Same unchecked cast as in RequirementsDenied: the given list is kept by
                // reference.
                this.readers = (List<CardReaderState>) readers;
                this.readersInfoLoader = readersInfoLoader;
            }

            @Override
            public String toString() {
                return "Readers";
            }
        }

        /**
         * represents state when models are loading
         */
        public static final class LoadingModels extends State {
            /**
             * LoadingModels and SelectModel both hold a ReaderModelPicker, so the same picker can
             * serve while models load and while the user chooses.
             */
            private final ReaderModelPicker readerModelPicker;

            public final ReaderModelPicker getReaderModelPicker() {
                return readerModelPicker;
            }

            public LoadingModels(ReaderModelPicker readerModelPicker) {
                this.readerModelPicker = readerModelPicker;
            }

            @Override
            public String toString() {
                return "LoadingModels";
            }
        }

        /**
         * represents state when user has to select certain model
         */
        public static final class SelectModel extends State {
            private final List<AvailableModel> availableModels;

            public final List<AvailableModel> getAvailableModels() {
                return availableModels;
            }

            private final ReaderModelPicker readerModelPicker;

            public final ReaderModelPicker getReaderModelPicker() {
                return readerModelPicker;
            }

            /**
             * Takes List<AvailableModel> without a wildcard, so unlike Readers no cast is needed.
             */
            public SelectModel(List<AvailableModel> availableModels, ReaderModelPicker readerModelPicker) {
                this.availableModels = availableModels;
                this.readerModelPicker = readerModelPicker;
            }

            @Override
            public String toString() {
                return "SelectModel";
            }
        }

        /**
         * Holds only the model: no scanner exists at this point, because the scanner factory takes
         * the chosen model as its input.
         */
        public static final class PowerOnReader extends State {
            private final ReaderModel model;

            public final ReaderModel getModel() {
                return model;
            }

            public PowerOnReader(ReaderModel model) {
                this.model = model;
            }

            @Override
            public String toString() {
                // Returns "ShowPowerOnInstructions" rather than the class name, so log lines for
                // this state do not match getSimpleName().
                return "ShowPowerOnInstructions";
            }
        }

        public static final class StartPairingMode extends State {
            private final ReaderModel model;

            public final ReaderModel getModel() {
                return model;
            }

            public StartPairingMode(ReaderModel model) {
                this.model = model;
            }

            @Override
            public String toString() {
                return "StartPairingMode";
            }
        }

        /**
         * represents state when devices of the selected model are being scanned
         */
        public static final class Scanning extends State {
            /**
             * Pairs the chosen model with the devices listed so far and the scanner built for that
             * model.
             */
            private final ReaderModel model;

            public final ReaderModel getModel() {
                return model;
            }

            private final List<Device> devices;

            public final List<Device> getDevices() {
                return devices;
            }

            private final ReaderScanner readerScanner;

            public final ReaderScanner getReaderScanner() {
                return readerScanner;
            }

            public Scanning(ReaderModel model, List<Device> devices, ReaderScanner readerScanner) {
                this.model = model;
                this.devices = devices;
                this.readerScanner = readerScanner;
            }

            @Override
            public String toString() {
                return "Scanning";
            }
        }

        /**
         * represents state when {@link Device} has been selected and its bond status is checked
         */
        public static final class CheckingBondStatus extends State {
            /**
             * Holds model and device but no bonder; these two are exactly the inputs the bonder
             * factory takes.
             */
            private final ReaderModel model;

            public final ReaderModel getModel() {
                return model;
            }

            private final Device device;

            public final Device getDevice() {
                return device;
            }

            public CheckingBondStatus(ReaderModel model, Device device) {
                this.model = model;
                this.device = device;
            }

            @Override
            public String toString() {
                return "CheckingBondStatus";
            }
        }

        /**
         * represents bonding state when {@link Device} has been selected
         */
        public static final class Bonding extends State {
            /**
             * From Bonding through FinalizingBonding each state keeps the same model, device and
             * bonder; the two confirm states add an int code.
             */
            private final ReaderModel model;

            public final ReaderModel getModel() {
                return model;
            }

            private final Device device;

            public final Device getDevice() {
                return device;
            }

            private final ReaderBonder readerBonder;

            public final ReaderBonder getReaderBonder() {
                return readerBonder;
            }

            public Bonding(ReaderModel model, Device device, ReaderBonder readerBonder) {
                this.model = model;
                this.device = device;
                this.readerBonder = readerBonder;
            }

            @Override
            public String toString() {
                return "Bonding";
            }
        }

        /**
         * represents bonding state when advertising stop is needed
         */
        public static final class AdvertisingStopNeeded extends State {
            private final ReaderModel model;

            public final ReaderModel getModel() {
                return model;
            }

            private final Device device;

            public final Device getDevice() {
                return device;
            }

            private final ReaderBonder readerBonder;

            public final ReaderBonder getReaderBonder() {
                return readerBonder;
            }

            public AdvertisingStopNeeded(ReaderModel model, Device device, ReaderBonder readerBonder) {
                this.model = model;
                this.device = device;
                this.readerBonder = readerBonder;
            }

            @Override
            public String toString() {
                return "AdvertisingStopNeeded";
            }
        }

        /**
         * represents bonding state when SDK connected to reader. The purpose is to show user the code and ask to confirm
         */
        public static final class ConfirmCode extends State {
            private final int code;

            public final int getCode() {
                return code;
            }

            private final ReaderModel model;

            public final ReaderModel getModel() {
                return model;
            }

            private final Device device;

            public final Device getDevice() {
                return device;
            }

            private final ReaderBonder readerBonder;

            public final ReaderBonder getReaderBonder() {
                return readerBonder;
            }

            public ConfirmCode(int code, ReaderModel model, Device device, ReaderBonder readerBonder) {
                this.code = code;
                this.model = model;
                this.device = device;
                this.readerBonder = readerBonder;
            }

            @Override
            public String toString() {
                return "ConfirmCode";
            }
        }

        /**
         * represents bonding state when the code has to be confirmed on the reader
         */
        public static final class ConfirmCodeOnReader extends State {
            /**
             * Has the same four fields as ConfirmCode; only the type tells whether the code is
             * confirmed on the phone or on the reader.
             */
            private final int code;

            public final int getCode() {
                return code;
            }

            private final ReaderModel model;

            public final ReaderModel getModel() {
                return model;
            }

            private final Device device;

            public final Device getDevice() {
                return device;
            }

            private final ReaderBonder readerBonder;

            public final ReaderBonder getReaderBonder() {
                return readerBonder;
            }

            public ConfirmCodeOnReader(int code, ReaderModel model, Device device, ReaderBonder readerBonder) {
                this.code = code;
                this.model = model;
                this.device = device;
                this.readerBonder = readerBonder;
            }

            @Override
            public String toString() {
                return "ConfirmCodeOnReader";
            }
        }

        /**
         * represents bonding state when bonding is being finalized
         */
        public static final class FinalizingBonding extends State {
            private final ReaderModel model;

            public final ReaderModel getModel() {
                return model;
            }

            private final Device device;

            public final Device getDevice() {
                return device;
            }

            private final ReaderBonder readerBonder;

            public final ReaderBonder getReaderBonder() {
                return readerBonder;
            }

            public FinalizingBonding(ReaderModel model, Device device, ReaderBonder readerBonder) {
                this.model = model;
                this.device = device;
                this.readerBonder = readerBonder;
            }

            @Override
            public String toString() {
                return "FinalizingBonding";
            }
        }

        /**
         * represents bonding state when SDK finished successfully and reader becomes available and initiated
         */
        public static final class BondSuccess extends State {
            /**
             * Keeps only the reader's tag and info; model, device and bonder are not carried into
             * this final state.
             */
            private final String tag;

            public final String getTag() {
                return tag;
            }

            private final CardReaderInfo info;

            public final CardReaderInfo getInfo() {
                return info;
            }

            public BondSuccess(String tag, CardReaderInfo info) {
                this.tag = tag;
                this.info = info;
            }

            @Override
            public String toString() {
                return "BondSuccess";
            }
        }

        /**
         * represents bonding state when SDK was finished unsuccessfully during the bonding
         */
        public static final class BondFailed extends State {
            /**
             * Holds model and device, the two inputs of the bonder factory, but not the bonder
             * that failed.
             */
            private final ReaderBonder.Error error;

            public final ReaderBonder.Error getError() {
                return error;
            }

            private final ReaderModel model;

            public final ReaderModel getModel() {
                return model;
            }

            private final Device device;

            public final Device getDevice() {
                return device;
            }

            public BondFailed(ReaderBonder.Error error, ReaderModel model, Device device) {
                this.error = error;
                this.model = model;
                this.device = device;
            }

            @Override
            public String toString() {
                // Appending a char to a String gives e.g. "BondFailed[" + error + "]"; a null
                // error prints as "BondFailed[null]".
                return "BondFailed" + '[' + this.error + ']';
            }
        }
    }

    /**
     * The private constructor means only classes nested inside ReaderSettings can extend Action;
     * unlike State it is not sealed and has no permits list. Actions without data are singletons
     * reached through INSTANCE.
     */
    abstract class Action {
        private Action() {
        }

        public static final class Start extends Action {
            public static final Start INSTANCE = new Start();

            private Start() {

            }

            @Override
            public String toString() {
                return "Start";
            }
        }

        public static final class Stop extends Action {
            public static final Stop INSTANCE = new Stop();

            private Stop() {

            }

            @Override
            public String toString() {
                return "Stop";
            }
        }

        public static final class Return extends Action {
            public static final Return INSTANCE = new Return();

            private Return() {

            }

            @Override
            public String toString() {
                return "Return";
            }
        }

        public static final class Continue extends Action {
            public static final Continue INSTANCE = new Continue();

            private Continue() {

            }

            @Override
            public String toString() {
                return "Continue";
            }
        }

        /**
         * select model
         */
        public static final class SelectModel extends Action {
            /**
             * Shares its simple name with State.SelectModel, so code that uses both has to qualify
             * them as Action.SelectModel and State.SelectModel.
             */
            private final ReaderModel model;

            public SelectModel(ReaderModel model) {
                this.model = model;
            }

            public final ReaderModel getModel() {
                return model;
            }

            @Override
            public String toString() {
                // Prints the model in brackets, e.g. "SelectModel[" + model + "]"; a null model
                // prints "SelectModel[null]".
                return "SelectModel" + '[' + this.model + ']';
            }
        }

        /**
         * bond device described by address (mac address)
         */
        public static final class BondDevice extends Action {
            /**
             * Kept as a plain String; no format check is done on the address here.
             */
            private final String address;

            public BondDevice(String address) {
                this.address = address;
            }

            public final String getAddress() {
                return address;
            }

            @Override
            public String toString() {
                return "BondDevice" + '[' + this.address + ']';
            }
        }

        /**
         * confirm the code shown to the user
         */
        public static final class ConfirmCode extends Action {
            /**
             * Carries no code of its own: the code being confirmed lives in State.ConfirmCode, so
             * this singleton only signals the confirmation.
             */
            public static final ConfirmCode INSTANCE = new ConfirmCode();

            private ConfirmCode() {

            }

            @Override
            public String toString() {
                return "ConfirmCode";
            }
        }

        /**
         * forget the reader by its tag
         */
        public static final class Forget extends Action {
            /**
             * Takes the same kind of String tag that State.BondSuccess exposes through getTag().
             */
            private final String tag;

            public Forget(String tag) {
                this.tag = tag;
            }

            public final String getTag() {
                return tag;
            }

            @Override
            public String toString() {
                return "Forget" + '[' + this.tag + ']';
            }
        }

        /**
         * connect to already bonded reader
         */
        public static final class ConnectReader extends Action {
            public static final ConnectReader INSTANCE = new ConnectReader();

            private ConnectReader() {

            }

            @Override
            public String toString() {
                return "ConnectReader";
            }
        }

        /**
         * when {@link ReadersInfoLoader} changed its state
         */
        public static final class ReadersInfoLoaderStateChanged extends Action {
            /**
             * Each *StateChanged action wraps one component's state object so it can be passed to
             * action() like a user action.
             */
            private final ReadersInfoLoader.State state;

            public ReadersInfoLoaderStateChanged(ReadersInfoLoader.State state) {
                this.state = state;
            }

            public final ReadersInfoLoader.State getState() {
                return state;
            }

            @Override
            public String toString() {
                // Prints only the simple class name of the wrapped state, not its content; with a
                // null state, getClass() throws NullPointerException here.
                return "ReadersInfoLoaderStateChanged" + '[' + this.state.getClass().getSimpleName() + ']';
            }
        }

        /**
         * when {@link ReaderModelPicker} changed its state
         */
        public static final class ReaderModelPickerStateChanged extends Action {
            private final ReaderModelPicker.State state;

            public ReaderModelPickerStateChanged(ReaderModelPicker.State state) {
                this.state = state;
            }

            public final ReaderModelPicker.State getState() {
                return state;
            }

            @Override
            public String toString() {
                return "ReaderModelPickerStateChanged" + '[' + this.state.getClass().getSimpleName() + ']';
            }
        }

        /**
         * when {@link ReaderScanner} changed its state
         */
        public static final class ReaderScannerStateChanged extends Action {
            private final ReaderScanner.State state;

            public ReaderScannerStateChanged(ReaderScanner.State state) {
                this.state = state;
            }

            public final ReaderScanner.State getState() {
                return state;
            }

            @Override
            public String toString() {
                return "ReaderScannerStateChanged" + '[' + this.state.getClass().getSimpleName() + ']';
            }
        }

        /**
         * when {@link ReaderBonder} changed its state
         */
        public static final class ReaderBonderStateChanged extends Action {
            private final ReaderBonder.State state;

            public ReaderBonderStateChanged(ReaderBonder.State state) {
                this.state = state;
            }

            public final ReaderBonder.State getState() {
                return state;
            }

            @Override
            public String toString() {
                return "ReaderBonderStateChanged" + '[' + this.state.getClass().getSimpleName() + ']';
            }
        }

        /**
         * when {@link ReadersManager} changed its state
         */
        public static final class ReadersManagerStateChanged extends Action {
            /**
             * Wraps ReadersManager state, the manager passed to create, rather than one of the
             * four objects built by the factories.
             */
            private final ReadersManager.State state;

            public ReadersManagerStateChanged(ReadersManager.State state) {
                this.state = state;
            }

            public final ReadersManager.State getState() {
                return state;
            }

            @Override
            public String toString() {
                return "ReadersManagerStateChanged" + '[' + this.state.getClass().getSimpleName() + ']';
            }
        }
    }
}
