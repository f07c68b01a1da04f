/*
 * Implements the model picker scanner as a state holder whose transitions drive a per-model
 * ReaderScanner. start and stop only submit update functions, StartScanning and ToInitialState, to
 * the MutableState. The mutate callback given to the state compares old and new values: on
 * entering Scanning it subscribes to the new ReaderScanner and sends Start, and on leaving
 * Scanning it unsubscribes and sends Stop. While subscribed, each Scanning state the ReaderScanner
 * publishes is folded back in through UpdateScanningState, which copies its device list into the
 * picker's Scanning state.
 */
package com.zalsavel.payments.android.readers.pairing;

import com.zalsavel.android.commons.state.MutableState;
import com.zalsavel.android.commons.state.StateObserver;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.readers.core.ReaderModel;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

public final class ReaderModelPickerScannerImpl implements ReaderModelPickerScanner {
    private final EventsLoop eventsLoop;
    /**
     * Builds a fresh ReaderScanner for the model each time start succeeds.
     */
    private final Function1<ReaderModel, ReaderScanner> readerScannerFactory;
    /**
     * One observer instance is reused for every scanner, so removeObserver in mutate finds the
     * same object that addObserver registered.
     */
    private final StateObserver<com.zalsavel.payments.android.readers.pairing.ReaderScanner.State> readerScannerObserver;
    private final MutableState<State> state;

    public ReaderModelPickerScannerImpl(EventsLoop eventsLoop, Function1<? super ReaderModel, ? extends ReaderScanner> readerScannerFactory, State state) {
        this.eventsLoop = eventsLoop;
        this.readerScannerFactory = (Function1<ReaderModel, ReaderScanner>) readerScannerFactory;
        this.state = MutableState.Companion.create(state, new MutateReference(this));
        this.readerScannerObserver = new StateObserver<com.zalsavel.payments.android.readers.pairing.ReaderScanner.State>() {
            @Override
            public void onNext(com.zalsavel.payments.android.readers.pairing.ReaderScanner.State scannerState) {
                if (scannerState instanceof com.zalsavel.payments.android.readers.pairing.ReaderScanner.State.Scanning) {
                    // Only Scanning states are forwarded; other ReaderScanner states such as
                    // Failed or Done leave the picker unchanged. The update keeps the same
                    // ReaderScanner, so mutate sees Scanning to Scanning and does nothing.
                    ReaderModelPickerScannerImpl.this.getState().update(new UpdateScanningState(scannerState));
                }
            }
        };
    }

    public ReaderModelPickerScannerImpl(EventsLoop eventsLoop, Function1 readerScannerFactory, State state, int mask, DefaultConstructorMarker marker) {
        // Default-argument entry point: bit value 4 of mask marks the third parameter as omitted.
        // For example, mask 4 starts in Initial whatever state holds, while mask 0 uses the given
        // state.
        this(eventsLoop, readerScannerFactory, (mask & 4) != 0 ? com.zalsavel.payments.android.readers.pairing.ReaderModelPickerScanner.State.Initial.INSTANCE : state);
    }

    @Override
    public MutableState<State> getState() {
        return this.state;
    }

    /**
     * Only crossings of the Scanning boundary matter; Initial to Initial and Scanning to Scanning
     * do nothing, so updates that keep the same ReaderScanner don't resubscribe.
     */
    private final void mutate(State state, State newState) {
        boolean wasScanning = state instanceof State.Scanning;
        if (!wasScanning && (newState instanceof State.Scanning)) {
            State.Scanning scanning = (State.Scanning) newState;
            // Registering before sending Start means the observer is already attached when the
            // scanner begins publishing.
            scanning.getReaderScanner().getState().addObserver(this.readerScannerObserver, this.eventsLoop);
            scanning.getReaderScanner().action(com.zalsavel.payments.android.readers.pairing.ReaderScanner.Action.Start.INSTANCE);
        }
        if (wasScanning && !(newState instanceof State.Scanning)) {
            State.Scanning scanning2 = (State.Scanning) state;
            // Unsubscribing first means no further scanner states are forwarded once the picker
            // has left Scanning.
            scanning2.getReaderScanner().getState().removeObserver(this.readerScannerObserver);
            scanning2.getReaderScanner().action(com.zalsavel.payments.android.readers.pairing.ReaderScanner.Action.Stop.INSTANCE);
        }
    }

    @Override
    public void start(ReaderModel readerModel) {
        // Fails with AssertionError unless the picker is Initial, so stop must come before
        // starting another model.
        getState().update(new StartScanning(readerModel));
    }

    @Override
    public void stop() {
        // Always lands in Initial; from Scanning this tears down the running scanner, and from
        // Initial it changes nothing.
        getState().update(ToInitialState.INSTANCE);
    }

    // Reference to mutate(), called by the state on every transition
    private static final class MutateReference extends FunctionReference implements Function2 {
        MutateReference(ReaderModelPickerScannerImpl impl) {
            super(2, impl);
        }

        /**
         * The receiver is the impl passed to the constructor; arguments arrive untyped and are
         * cast back to picker states, and Unit is returned because mutate has no result.
         */
        @Override
        public Object invoke(Object oldState, Object newState) {
            ((ReaderModelPickerScannerImpl) this.receiver).mutate((State) oldState, (State) newState);
            return Unit.INSTANCE;
        }

        /**
         * getName, getOwner and getSignature describe mutate for Kotlin reflection; the signature
         * string must match mutate's parameter and return types.
         */
        @Override
        public final String getName() {
            return "mutate";
        }

        @Override
        public final KDeclarationContainer getOwner() {
            return Reflection.getOrCreateKotlinClass(ReaderModelPickerScannerImpl.class);
        }

        @Override
        public final String getSignature() {
            return "mutate(Lcom/zalsavel/payments/android/readers/pairing/ReaderModelPickerScanner$State;Lcom/zalsavel/payments/android/readers/pairing/ReaderModelPickerScanner$State;)V";
        }
    }

    private final class StartScanning extends Lambda implements Function1 {
        private final ReaderModel model;

        StartScanning(ReaderModel model) {
            super(1);
            this.model = model;
        }

        @Override
        public Object invoke(Object state) {
            return toScanning((State) state);
        }

        public final State.Scanning toScanning(State state) {
            if (!(state instanceof State.Initial)) {
                throw new AssertionError("Should stop before starting again");
            }
            // Each start creates a new ReaderScanner from the outer factory and begins with no
            // detected devices; the model is kept so later updates can carry it forward.
            return new State.Scanning(this.model, CollectionsKt.emptyList(), readerScannerFactory.invoke(this.model));
        }
    }
}
