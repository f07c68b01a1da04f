/*
 * Holds the SDK components built by init and runs a lifecycle state machine over them. start and
 * stop post Start or Stop actions to the background events loop, and update-notification states
 * arrive as KeepActive or Release. reduce computes the next state for each action, and the
 * MutableState callback hands every change to mutate. mutate starts or stops bluetooth, the
 * readers manager, the update observer and location tracking when the state crosses between
 * working and not working.
 */
package com.zalsavel.payments.android.sdk;

import com.zalsavel.android.commons.state.MutableState;
import com.zalsavel.android.commons.state.StateObserver;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.bluetooth.Bluetooth;
import com.zalsavel.payments.android.core.LocationInfoController;
import com.zalsavel.payments.android.payment.TransactionsManager;
import com.zalsavel.payments.android.payment.refunds.RefundsManager;
import com.zalsavel.payments.android.peripherals.barcode.BarcodeScannerManager;
import com.zalsavel.payments.android.readers.core.Translations;
import com.zalsavel.payments.android.readers.manager.ReadersManager;
import com.zalsavel.payments.android.readers.pairing.PairingManager;
import com.zalsavel.payments.android.readers.update.UpdateNotificationManager;
import com.zalsavel.payments.android.sdk.analytics.InternalAnalyticsReporter;

import kotlin.Unit;

/**
 * Implementation of the SDK facade.
 */
public final class ZalsaVelSDKImpl implements StateObserver<UpdateNotificationManager.State>, ZalsaVelSDK, InternalDependencyHolder {

    /**
     * start and stop post their actions to this loop, and the update-notification observer is
     * registered with it.
     */
    private final EventsLoop eventsLoop;

    private final ReadersManager readersManager;

    private final PairingManager pairingManager;

    private final RefundsManager refundsManager;

    private final User user;

    private final UpdateNotificationManager notificationManager;

    private final InternalAnalyticsReporter analyticsReporter;

    private final TransactionsManager transactionsManager;

    @Override
    public Translations getTranslations() {
        return translations;
    }

    private final Translations translations;

    @Override
    public Bluetooth getBluetooth() {
        return bluetooth;
    }

    private final Bluetooth bluetooth;

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public TransactionsManager getTransactionsManager() {
        return transactionsManager;
    }

    @Override
    public BarcodeScannerManager getBarcodeScannerManager() {
        return barcodeScannerManager;
    }

    @Override
    public PairingManager getPairingManager() {
        return pairingManager;
    }

    @Override
    public RefundsManager getRefundsManager() {
        return refundsManager;
    }

    @Override
    public InternalAnalyticsReporter getAnalyticsReporter() {
        return analyticsReporter;
    }

    private final BarcodeScannerManager barcodeScannerManager;

    private final LocationInfoController locationInfoController;

    public ZalsaVelSDKImpl(Translations translations,
                          Bluetooth bluetooth,
                          User user,
                          TransactionsManager transactionsManager,
                          BarcodeScannerManager barcodeScannerManager,
                          PairingManager pairingManager,
                          RefundsManager refundsManager,
                          InternalAnalyticsReporter analyticsReporter,
                          ReadersManager readersManager,
                          UpdateNotificationManager notificationManager,
                          LocationInfoController locationInfoController,
                          EventsLoop eventsLoop) {
        this.translations = translations;
        this.bluetooth = bluetooth;
        this.user = user;
        this.transactionsManager = transactionsManager;
        this.barcodeScannerManager = barcodeScannerManager;
        this.pairingManager = pairingManager;
        this.refundsManager = refundsManager;
        this.analyticsReporter = analyticsReporter;
        this.readersManager = readersManager;
        this.notificationManager = notificationManager;
        this.locationInfoController = locationInfoController;
        this.eventsLoop = eventsLoop;
        // The machine begins Inactive, so nothing runs until start. The callback passes each state
        // change, old and new, to mutate.
        this.state = MutableState.Companion.create(State.Inactive.INSTANCE, (oldState, nextState) -> {
            mutate(oldState, nextState);
            return Unit.INSTANCE;
        });
    }

    /**
     * An active update holds the SDK working and an inactive one releases it. Any other update
     * state is ignored.
     */
    @Override
    public void onNext(UpdateNotificationManager.State state) {
        if (state instanceof UpdateNotificationManager.State.Active) {
            action(Action.KeepActive.INSTANCE);
        } else if (state instanceof UpdateNotificationManager.State.Inactive) {
            action(Action.Release.INSTANCE);
        }
    }

    public abstract static class Action {

        private Action() {}

        public static final class Start extends Action {
            public static final Action.Start INSTANCE = new Action.Start();

            private Start() {}
        }

        public static final class Stop extends Action {
            public static final Action.Stop INSTANCE = new Action.Stop();

            private Stop() {}
        }

        public static final class KeepActive extends Action {
            public static final Action.KeepActive INSTANCE = new Action.KeepActive();

            private KeepActive() {}
        }

        public static final class Release extends Action {
            public static final Action.Release INSTANCE = new Action.Release();

            private Release() {}
        }
    }

    /**
     * Marks the states in which the hardware and readers run. mutate tests this marker rather than
     * the concrete state, so Active and KeepActive count the same.
     */
    public interface WorkingState {}

    public abstract static class State {

        private State() {}

        public static final class Active extends State implements WorkingState {
            public static final State.Active INSTANCE = new State.Active();

            private Active() {}
        }

        /**
         * Keeps the SDK working while a reader update is active; {@code stopNext} remembers
         * whether a stop was requested in the meantime.
         */
        public static final class KeepActive extends State implements WorkingState {
            private final boolean stopNext;

            public KeepActive(boolean stopNext) {
                this.stopNext = stopNext;
            }

            public final boolean getStopNext() {
                return stopNext;
            }
        }

        public static final class Inactive extends State {
            public static final State.Inactive INSTANCE = new State.Inactive();

            private Inactive() {}
        }
    }

    /**
     * Starts Inactive and is changed only through action.
     */
    private final MutableState<State> state;

    @Override
    public void start() {
        // Posting moves the transition onto the events loop. A second start is harmless because
        // Active returns itself on Start.
        eventsLoop.post(() -> {
            action(Action.Start.INSTANCE);
            return Unit.INSTANCE;
        });
    }

    @Override
    public void stop() {
        eventsLoop.post(() -> {
            action(Action.Stop.INSTANCE);
            return Unit.INSTANCE;
        });
    }

    @Override
    public String getVersionName() {
        // Same values as ZalsaVelSDK.Instance; change both together.
        return "1.8.9";
    }

    @Override
    public int getVersionCode() {
        return 10809;
    }

    private void action(Action action) {
        // update feeds the current state through reduce and stores the result.
        state.update(rawState -> reduce(rawState, action));
    }

    /**
     * Dispatches on the concrete state. Any state that is neither Active nor Inactive is cast to
     * KeepActive.
     */
    public final State reduce(State rawState, Action action) {
        if (rawState instanceof State.Active) {
            return reduce((State.Active) rawState, action);
        } else if (rawState instanceof State.Inactive) {
            return reduce((State.Inactive) rawState, action);
        } else {
            return reduce((State.KeepActive) rawState, action);
        }
    }

    /**
     * From Active, Stop shuts down and KeepActive enters KeepActive(false). Start and Release
     * leave the state unchanged.
     */
    private State reduce(State.Active active, Action action) {
        if (action instanceof Action.Stop) {
            return State.Inactive.INSTANCE;
        } else if (action instanceof Action.Start) {
            return active;
        } else if (action instanceof Action.KeepActive) {
            return new State.KeepActive(false);
        } else {
            return active;
        }
    }

    /**
     * Inactive reacts only to Start. A KeepActive that arrives while stopped is dropped, so an
     * update cannot start the SDK.
     */
    private State reduce(State.Inactive inactive, Action action) {
        if (action instanceof Action.Stop) {
            return inactive;
        } else if (action instanceof Action.Start) {
            return State.Active.INSTANCE;
        } else if (action instanceof Action.KeepActive) {
            return inactive;
        } else {
            return inactive;
        }
    }

    /**
     * While kept active, Stop and Start only toggle stopNext, and Release resolves it. Example:
     * Active plus KeepActive gives KeepActive(false). Stop gives KeepActive(true). Release then
     * gives Inactive, and mutate shuts down. If Start arrived before Release, stopNext would be
     * false again and Release would return Active.
     */
    private State reduce(State.KeepActive keepActive, Action action) {
        if (action instanceof Action.Stop) {
            // A repeated Stop returns the same object.
            return !keepActive.getStopNext() ? new State.KeepActive(true) : keepActive;
        } else if (action instanceof Action.Start) {
            return keepActive.getStopNext() ? new State.KeepActive(false) : keepActive;
        } else if (action instanceof Action.KeepActive) {
            return keepActive;
        } else {
            return keepActive.getStopNext() ? State.Inactive.INSTANCE : State.Active.INSTANCE;
        }
    }

    /**
     * Acts only on crossings between working and non-working states, so moves between Active and
     * KeepActive do nothing. Example: Inactive to Active starts everything, and KeepActive(true)
     * to Inactive, after Release, stops everything.
     */
    private void mutate(State oldState, State nextState) {
        boolean oldStateActive = oldState instanceof WorkingState;
        boolean nextStateActive = nextState instanceof WorkingState;

        if (!oldStateActive && nextStateActive) {
            bluetooth.start();
            readersManager.action(ReadersManager.Action.Start.INSTANCE);
            // Observing update notifications only while working means KeepActive and Release
            // actions are produced only then. The callbacks are delivered through the events loop.
            notificationManager.getState().addObserver(
                this,
                eventsLoop
            );
            locationInfoController.start();
        }

        if (oldStateActive && !nextStateActive) {
            bluetooth.stop();
            readersManager.action(ReadersManager.Action.Stop.INSTANCE);
            // Removing the observer on shutdown keeps update states from reaching this instance
            // while it is inactive.
            notificationManager.getState().removeObserver(this);
            locationInfoController.stop();
        }
    }
}
