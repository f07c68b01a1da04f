/*
 * Turns a card reader's configuration progress into analytics events. For each id, register
 * creates a ReaderConfigurationStateObserver and attaches it to the reader's state on the given
 * events loop. Each observed reader state is reduced to a State (Initial, Started, Failed or
 * Finished) holding the serial, reader type and SDK version. mutate then compares the previous and
 * next State to dispatch a "Started", "Failed" or "Finished" event. The id map is guarded by the
 * reporter's monitor, while attaching and detaching observers run outside it.
 */
package com.zalsavel.payments.android.readers.configuration;

import com.zalsavel.android.commons.state.MutableState;
import com.zalsavel.android.commons.state.StateObserver;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.analytics.Analytics;
import com.zalsavel.payments.android.analytics.Gdp;
import com.zalsavel.payments.android.core.AppInfo;
import com.zalsavel.payments.android.readers.core.Reader;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.ReaderState;
import com.zalsavel.payments.android.readers.core.ReaderStateManager;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics reporter for {@link ReaderConfigurator}
 */
public final class ReaderConfigurationAnalyticsReporter implements ReaderStateManager {

    /**
     * Passed to every observer this reporter creates; all events go out through this one instance.
     */
    private final Analytics analytics;

    /**
     * Loop on which each reader-state observer is notified; handed to the observer's register, not
     * stored by the observer.
     */
    private final EventsLoop eventsLoop;

    /**
     * Source of the SDK version that every non-initial State and every event carries.
     */
    private final AppInfo appInfo;

    /**
     * Observers keyed by the id given to register; every read and write happens inside
     * synchronized(this).
     */
    private final Map<String, ReaderConfigurationStateObserver> observers;

    public ReaderConfigurationAnalyticsReporter(Analytics analytics, EventsLoop eventsLoop, AppInfo appInfo) {
        this.analytics = analytics;
        this.eventsLoop = eventsLoop;
        this.appInfo = appInfo;
        this.observers = new LinkedHashMap<>();
    }

    @Override
    public void register(@NotNull String id, @NotNull ReaderModel readerModel, @NotNull Reader reader) {
        ReaderConfigurationAnalyticsReporter.ReaderConfigurationStateObserver ob;
        // The duplicate check and the put share one lock, so two concurrent register calls for the
        // same id cannot both pass the check.
        synchronized (this) {
            if (observers.containsKey(id)) {
                // A second register for an id still present throws before anything is created or
                // attached; forget must run first to reuse the id.
                throw new AssertionError("Reader with tag '" + id + "' already registered");
            }

            ob = new ReaderConfigurationAnalyticsReporter.ReaderConfigurationStateObserver(reader, analytics, appInfo);

            observers.put(id, ob);
        }
        // Attaching runs after the put and outside the lock, so the observer is already in the map
        // when states arrive, and the reader's state is never called with the reporter's monitor
        // held.
        ob.register(eventsLoop);
    }

    @Override
    public void forget(@NotNull String id) {
        ReaderConfigurationAnalyticsReporter.ReaderConfigurationStateObserver observer;
        synchronized (this) {
            // remove yields null for an unknown or already forgotten id, and forget then does
            // nothing.
            observer = observers.remove(id);
        }
        // Detaching runs outside the lock, mirroring register.
        if (observer != null) observer.unregister();
    }

    /**
     * Per-reader pipeline: the adapter gets each ReaderState, passes a ReaderStateReduction to
     * state.update, and MutationFunction hands each previous/next pair to mutate.
     */
    public final static class ReaderConfigurationStateObserver {
        private final Reader reader;
        private final Analytics analytics;
        private final AppInfo appInfo;
        /**
         * Package-visible so ReaderStateObserverAdapter can call update on it.
         */
        @NotNull
        final MutableState<State> state;

        @NotNull
        private final StateObserver<ReaderState> readerStateObserver;

        public ReaderConfigurationStateObserver(Reader reader, Analytics analytics, AppInfo appInfo) {
            this.reader = reader;
            this.analytics = analytics;
            this.appInfo = appInfo;
            // The state starts at Initial. Every transition runs mutate with the
            // previous and the next state.
            this.state = MutableState.Companion.create(State.Initial.INSTANCE, new MutationFunction(this));
            // Kept in a field so unregister removes the same instance that register added.
            this.readerStateObserver = new ReaderStateObserverAdapter(this);
        }

        /**
         * No reader state reaches the reducers until this has been called.
         */
        public final void register(@NotNull EventsLoop eventsLoop) {
            reader.getState().addObserver(this.readerStateObserver, eventsLoop);
        }

        public final void unregister() {
            reader.getState().removeObserver(this.readerStateObserver);
        }

        /**
         * Configured always becomes Finished, whatever the previous state was. Whether an event
         * goes out is decided only in mutate.
         */
        public final State reduce(final State state, final ReaderState.Configured readerState) {
            // The reader type is the model's identifier computed from the reader's capabilities,
            // derived the same way for Started and Failed.
            return new State.ReaderConfigurationFinished(
                    readerState.getInfo().getSerial(),
                    readerState.getInfo().getModel().identifier(readerState.getInfo().getCapabilities()),
                    appInfo.getSdkVersion());
        }

        /**
         * Only the configurator's Started and Failed states change the analytics state; any other
         * Configuring state keeps the current one.
         */
        public final State reduce(final State state, final ReaderState.Configuring readerState) {
            // Started is tested first, so a state implementing both Started and Failed is treated
            // as Started.
            if (readerState instanceof ReaderConfigurator.State.Started) {
                return new State.ReaderConfigurationStarted(
                        readerState.getInfo().getSerial(),
                        readerState.getInfo().getModel().identifier(readerState.getInfo().getCapabilities()),
                        this.appInfo.getSdkVersion());
            } else if (readerState instanceof ReaderConfigurator.State.Failed) {
                return new State.ReaderConfigurationFailed(
                        readerState.getInfo().getSerial(),
                        readerState.getInfo().getModel().identifier(readerState.getInfo().getCapabilities()),
                        ((ReaderConfigurator.State.Failed) readerState).getError(),
                        this.appInfo.getSdkVersion());
            } else {
                // Returning the same State means no pair in mutate matches, so no event can follow
                // from it.
                return state;
            }

        }

        /**
         * Only three pairs emit an event: Initial to Started, Started to Failed, and Started to
         * Finished. Every other pair emits nothing. For example, after Failed, a new Started
         * becomes the state without an event, because previous is no longer Initial. Finished to
         * Finished is also silent.
         */
        public final void mutate(@NotNull State previous, @NotNull State next) {
            try {
                if (previous instanceof State.Initial && next instanceof State.ReaderConfigurationStarted) {

                    JSONObject startedEventMetadata = new JSONObject();
                    startedEventMetadata.put("serialNumber", ((State.ReaderConfigurationStarted) next).getSerial());
                    startedEventMetadata.put("readerType", ((State.ReaderConfigurationStarted) next).getReaderType());
                    startedEventMetadata.put("sdkVersion", ((State.ReaderConfigurationStarted)next).getSdkVersion());

                    this.dispatch("Started", startedEventMetadata);
                }

                if (previous instanceof State.ReaderConfigurationStarted && next instanceof State.ReaderConfigurationFailed) {

                    JSONObject failedEventMetadata = new JSONObject();
                    failedEventMetadata.put("serialNumber", ((State.ReaderConfigurationFailed) next).getSerial());
                    failedEventMetadata.put("readerType", ((State.ReaderConfigurationFailed) next).getReaderType());
                    // The error is sent through its toString, which for these enum constants is
                    // the constant name, for example "NetworkError".
                    failedEventMetadata.put("error", ((State.ReaderConfigurationFailed) next).getError().toString());
                    failedEventMetadata.put("sdkVersion", ((State.ReaderConfigurationFailed) next).getSdkVersion());

                    this.dispatch("Failed", failedEventMetadata);
                }

                if (previous instanceof State.ReaderConfigurationStarted && next instanceof State.ReaderConfigurationFinished) {

                    JSONObject finishedEventMetadata = new JSONObject();
                    finishedEventMetadata.put("serialNumber", ((State.ReaderConfigurationFinished) next).getSerial());
                    finishedEventMetadata.put("readerType", ((State.ReaderConfigurationFinished) next).getReaderType());
                    finishedEventMetadata.put("sdkVersion", ((State.ReaderConfigurationFinished) next).getSdkVersion());

                    this.dispatch("Finished", finishedEventMetadata);
                }
            } catch (JSONException e) {
                // The JSONException is rethrown unchanged and unwrapped, so mutate's caller
                // receives it even though mutate declares no checked exception.
                throw sneakyThrow(e);
            }
        }

        /**
         * All three events share the same three leading strings and differ only in event name and
         * metadata.
         */
        private void dispatch(String eventName, JSONObject metadata) {
            analytics.dispatch(new Gdp.Event(
                    "CardReader",
                    "Configuration",
                    "Background",
                    eventName,
                    metadata));
        }

        // Rethrows a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // Never returns normally; the RuntimeException return type only lets callers write
            // throw sneakyThrow(e).
            throw (T) thrown;
        }

        // Function reference to mutate, called on every state transition
        private static final class MutationFunction extends FunctionReference implements Function2 {

            /**
             * Casts both arguments to State and returns Unit because mutate returns nothing.
             */
            @Override
            public Object invoke(Object previous, Object next) {
                this.applyMutation((State) previous, (State) next);
                return Unit.INSTANCE;
            }

            public final void applyMutation(State previous, State next) {
                ((ReaderConfigurationStateObserver) this.receiver).mutate(previous, next);
            }

            MutationFunction(ReaderConfigurationStateObserver receiver) {
                // Arity 2, bound to the observer that mutate runs on.
                super(2, receiver);
            }

            /**
             * getName, getOwner and getSignature describe the referenced method mutate on
             * ReaderConfigurationStateObserver for Kotlin reflection.
             */
            @NotNull public final String getName() {
                return "mutate";
            }

            @NotNull public final KDeclarationContainer getOwner() {
                return Reflection.getOrCreateKotlinClass(ReaderConfigurationStateObserver.class);
            }

            /**
             * Must match the name and parameter types of mutate. Renaming that
             * method or its State type leaves this reflective description stale.
             */
            @NotNull public final String getSignature() {
                return "mutate(Lcom/zalsavel/payments/android/readers/configuration/ReaderConfigurationAnalyticsReporter$State;Lcom/zalsavel/payments/android/readers/configuration/ReaderConfigurationAnalyticsReporter$State;)V";
            }
        }
    }






    /**
     * The private constructor limits State subclasses to the four nested here.
     */
    public static abstract class State {

        private State() {}

        /**
         * Stateless singleton; the observer starts with INSTANCE, and mutate recognises it by
         * instanceof.
         */
        public final static class Initial extends State {
            public static final State.Initial INSTANCE;

            private Initial() {}

            static {
                ReaderConfigurationAnalyticsReporter.State.Initial instance = new ReaderConfigurationAnalyticsReporter.State.Initial();
                INSTANCE = instance;
            }
        }

        /**
         * Immutable value; all three fields are set once in the constructor and are never null by
         * contract.
         */
        public final static class ReaderConfigurationStarted extends State {
            @NotNull
            private final String serial;
            @NotNull
            private final String readerType;

            @NotNull
            private final String sdkVersion;

            @NotNull
            public final String getSerial() {
                return this.serial;
            }

            @NotNull
            public final String getReaderType() {
                return this.readerType;
            }

            @NotNull

            public final String getSdkVersion() {
                return this.sdkVersion;
            }


            public ReaderConfigurationStarted(@NotNull String serial, @NotNull String readerType, @NotNull String sdkVersion) {
                this.serial = serial;
                this.readerType = readerType;
                this.sdkVersion = sdkVersion;
            }

            @NotNull
            public String toString() {
                return "ReaderConfigurationStarted(serial: " + this.serial + ", readerType: " + this.readerType + ", sdkVersion: " + this.sdkVersion + ")";
            }
        }

        /**
         * Like Started, but also carries the configurator's error that caused the failure.
         */
        public final static class ReaderConfigurationFailed extends State {
            @NotNull
            private final String serial;
            @NotNull
            private final String readerType;
            @NotNull
            private final ReaderConfigurator.Error error;

            @NotNull
            private final String sdkVersion;

            @NotNull
            public final String getSerial() {
                return this.serial;
            }

            @NotNull
            public final String getReaderType() {
                return this.readerType;
            }

            @NotNull
            public final ReaderConfigurator.Error getError() {
                return this.error;
            }

            @NotNull

            public final String getSdkVersion() {
                return this.sdkVersion;
            }

            public ReaderConfigurationFailed(@NotNull String serial, @NotNull String readerType, @NotNull ReaderConfigurator.Error error, @NotNull String sdkVersion) {
                this.serial = serial;
                this.readerType = readerType;
                this.error = error;
                this.sdkVersion = sdkVersion;
            }

            @NotNull
            public String toString() {
                // The error appears by its enum name, matching the value mutate sends.
                return "ReaderConfigurationFailed(serial: " + this.serial + ", readerType: " + this.readerType + ", error: " + this.error + ", sdkVersion: " + this.sdkVersion + ")";
            }
        }

        /**
         * Immutable value built from a Configured reader state; it has the same fields as Started.
         */
        public final static class ReaderConfigurationFinished extends State {
            @NotNull
            private final String serial;
            @NotNull
            private final String readerType;

            @NotNull
            private final String sdkVersion;

            @NotNull
            public final String getSerial() {
                return this.serial;
            }

            @NotNull
            public final String getReaderType() {
                return this.readerType;
            }

            @NotNull

            public final String getSdkVersion() {
                return this.sdkVersion;
            }


            public ReaderConfigurationFinished(@NotNull String serial, @NotNull String readerType, @NotNull String sdkVersion) {
                this.serial = serial;
                this.readerType = readerType;
                this.sdkVersion = sdkVersion;
            }

            @NotNull
            public String toString() {
                return "ReaderConfigurationFinished(serial: " + this.serial + ", readerType: " + this.readerType + ", sdkVersion: " + this.sdkVersion + ")";
            }
        }
    }


}
