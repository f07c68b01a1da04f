/*
 * Tracks, for each registered reader tag, whether a failed configuration may be retried, and
 * drives those retries. register and forget keep a map of per-tag ReaderStateObserver instances
 * under the instance lock. Each observer watches the reader and network states, turns each change
 * into an Action, and reduces it into a State held in a MutableState. Changes of that State
 * trigger the side effects in mutate: a periodic retry timer is scheduled or cancelled under the
 * observer's tag, and entering Retrying sends SetNotConfigured to the reader.
 */
package com.zalsavel.payments.android.readers.configuration;

import com.zalsavel.android.commons.network.Network;
import com.zalsavel.android.commons.state.MutableState;
import com.zalsavel.android.commons.state.StateObserver;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.readers.core.Reader;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.ReaderState;
import com.zalsavel.payments.android.readers.core.ReaderStateManager;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.collections.ArraysKt;

/**
 * Retries the reader configuration after it failed: whenever the network gets connected and
 * every 30 seconds while a retry is available, until 10 attempts were made and the reader
 * has to be rebooted.
 */
public final class ReaderConfiguratorStarter implements ReaderStateManager {

    private final Network network;

    private final EventsLoop eventsLoop;

    /**
     * Observers keyed by the tag passed to register; every access to the map happens inside a
     * synchronized block on this.
     */
    private final Map<String, ReaderStateObserver> observers = new LinkedHashMap<String, ReaderStateObserver>();

    public ReaderConfiguratorStarter(Network network, EventsLoop eventsLoop) {
        this.network = network;
        this.eventsLoop = eventsLoop;
    }

    @Override
    public void register(String tag, ReaderModel model, Reader reader) {
        ReaderStateObserver observer;
        synchronized (this) {
            // A tag may be registered only once; forget must be called before the same tag can be
            // registered again.
            if (observers.containsKey(tag))
                throw new AssertionError("Reader with tag '" + tag + "' already registered");

            observer = new ReaderStateObserver(tag, reader, network, eventsLoop);
            observers.put(tag, observer);
        }

        // Attaching the observers happens outside the lock, after the map already holds the entry.
        observer.register();
    }

    @Override
    public void forget(String tag) {
        ReaderStateObserver observer;
        synchronized (this) {
            // An unknown tag yields null, and forget then does nothing.
            observer = observers.remove(tag);
        }
        if(observer != null)
            observer.unregister();
    }

    public static final class ReaderStateObserver {

        private static final long ERROR_RETRY_PERIOD_SEC = 30;

        /**
         * Once attempts reaches this count, the next Start moves to WaitingReboot instead of
         * retrying.
         */
        private static final int AVAILABLE_RETRY_COUNT = 10;

        private final Reader reader;

        private final Network network;

        private final EventsLoop eventsLoop;

        private final String tag;

        /**
         * Starts at zero attempts with no retry available; the callback receives the previous and
         * next state and hands them to mutate for side effects.
         */
        private final MutableState<State> state = MutableState.Companion.create(
                new State.NotAvailableForRetry(0),
                (State prevState, State nextState) -> {
                    mutate(prevState, nextState);
                    return Unit.INSTANCE;
                }
        );

        private final StateObserver<Network.State> networkObserver = new StateObserver<Network.State>() {
            @Override
            public void onNext(Network.State networkState) {
                // Only a Connected state triggers a retry, and it applies only if the pending
                // failure is one of the errors in networkErrors.
                if (networkState instanceof Network.State.Connected) {
                    ReaderStateObserver.this.action(
                            new Action.Start(
                                    ConfiguratorStarterKt.networkErrors
                            )
                    );
                }
            }
        };

        private final StateObserver<ReaderState> readerObserver = new StateObserver<ReaderState>() {
            @Override
            public void onNext(ReaderState readerState) {
                // Failed offers a retry carrying its error; Disconnected and Configured clear the
                // attempt count; any other state withdraws the retry but keeps the count.
                if (readerState instanceof ReaderConfigurator.State.Failed) {
                    ReaderStateObserver.this.action(
                            new Action.AvailableForRetry(((ReaderConfigurator.State.Failed) readerState).getError())
                    );
                } else if (readerState instanceof ReaderState.Disconnected || readerState instanceof ReaderState.Configured) {
                    ReaderStateObserver.this.action(Action.ResetState.INSTANCE);
                } else {
                    ReaderStateObserver.this.action(Action.NotAvailableForRetry.INSTANCE);
                }
            }
        };

        public ReaderStateObserver(String tag, Reader reader, Network network, EventsLoop eventsLoop) {
            this.reader = reader;
            this.network = network;
            this.eventsLoop = eventsLoop;
            // The prefixed tag names this observer's scheduled jobs on the events loop, so
            // unregister and mutate can cancel its timer by that name.
            this.tag = "ReaderConfiguratorStarter" + tag;
        }

        public final void register() {
            // Both observers are attached with eventsLoop as the loop for their onNext calls,
            // which is where every action is raised.
            reader.getState().addObserver(this.readerObserver, eventsLoop);
            network.getState().addObserver(this.networkObserver, eventsLoop);
        }

        public final void unregister() {
            reader.getState().removeObserver(this.readerObserver);
            network.getState().removeObserver(this.networkObserver);
            // Cancelling the tag stops a pending or repeating retry timer, so no timed Start
            // action arrives after forget.
            eventsLoop.cancel( tag);
        }

        private boolean action(Action action) {
            // The reduction is applied through MutableState.update, and its return value is passed
            // back unchanged.
            return this.state.update(prevState -> reduce(prevState, action));
        }

        public final State reduce(State state, Action action) {
            State reducedState;
            if (action instanceof Action.ResetState) {
                reducedState = reduce(state, (Action.ResetState) action);
            } else if (action instanceof Action.NotAvailableForRetry) {
                reducedState = reduce(state, (Action.NotAvailableForRetry) action);
            } else if (action instanceof Action.AvailableForRetry) {
                reducedState = reduce(state, (Action.AvailableForRetry) action);
            } else if (action instanceof Action.Start) {
                reducedState = reduce(state, (Action.Start) action);
            } else {
                // Action has only the four subclasses checked above because its constructor is
                // private, so none of them reaches this branch.
                throw new NoWhenBranchMatchedException();
            }

            return reducedState;
        }

        private State reduce(State state, Action.ResetState action) {
            // Any state, WaitingReboot included, goes back to zero attempts; this is the only way
            // out of WaitingReboot.
            return new State.NotAvailableForRetry(0);
        }

        private State reduce(State state, Action.NotAvailableForRetry action) {
            // Carries the attempt count over; NotAvailableForRetry and WaitingReboot are returned
            // as they are.
            if (state instanceof State.AvailableForRetry) {
                state = new State.NotAvailableForRetry(((State.AvailableForRetry) state).getAttempts());
            } else if (state instanceof State.Retrying) {
                state = new State.NotAvailableForRetry(((State.Retrying) state).getAttempts());
            }

            return state;
        }

        private State reduce(State state, Action.AvailableForRetry action) {
            // From an existing AvailableForRetry the state is returned as is, so the first
            // recorded error is kept rather than the new one; WaitingReboot also stays.
            if (state instanceof State.NotAvailableForRetry) {
                state = new State.AvailableForRetry(((State.NotAvailableForRetry) state).getAttempts(), action.getError());
            } else if (state instanceof State.Retrying) {
                state = new State.AvailableForRetry(((State.Retrying) state).getAttempts(), action.getError());
            }
            return state;
        }

        private State reduce(State state, Action.Start action) {
            if (state instanceof State.AvailableForRetry) {
                State.AvailableForRetry availableForRetry = (State.AvailableForRetry) state;
                // Example: attempts 10 after ten retries sends the next Start to WaitingReboot,
                // while attempts 9 with a matching error becomes Retrying(10).
                if (availableForRetry.getAttempts() >= AVAILABLE_RETRY_COUNT) {
                    state = State.WaitingReboot.INSTANCE;
                } else if (availableForRetry.getAttempts() < AVAILABLE_RETRY_COUNT) {
                    // Retry only when the last failure is one of the errors this start covers
                    Iterable<ReaderConfigurator.Error> errors = action.getErrors();
                    boolean errorMatches = false;
                    // An empty errors list matches nothing and leaves the state unchanged.
                    if (!(errors instanceof Collection) || !((Collection<?>) errors).isEmpty()) {
                        Iterator<ReaderConfigurator.Error> iterator = errors.iterator();

                        while (iterator.hasNext()) {
                            ReaderConfigurator.Error error = iterator.next();
                            // Errors are compared by identity; they are enum constants, as the
                            // values() call in mutate shows.
                            if (error == availableForRetry.getError()) {
                                errorMatches = true;
                                break;
                            }
                        }
                    }
                    if (errorMatches) {
                        // Each retry increments the count carried from AvailableForRetry; a
                        // non-matching error leaves the state as it was, and the timer keeps
                        // running.
                        state = new State.Retrying(((State.AvailableForRetry) state).getAttempts() + 1);
                    }
                }
            }
            return state;
        }

        public final void mutate(State prevState, State nextState) {
            // Entering AvailableForRetry starts the timer, with the first run after 30 seconds and
            // then every 30 seconds. Its Start carries every Error value, so a timed retry matches
            // whatever error was recorded.
            if (!(prevState instanceof State.AvailableForRetry) && nextState instanceof State.AvailableForRetry) {
                this.schedule(
                        tag,
                        new Action.Start(
                                ArraysKt.toList(ReaderConfigurator.Error.values())
                        ),
                        ERROR_RETRY_PERIOD_SEC,
                        ERROR_RETRY_PERIOD_SEC,
                        TimeUnit.SECONDS
                );
            }

            // Leaving AvailableForRetry, whether by retry, reset, withdrawal or WaitingReboot,
            // stops the timer.
            if (prevState instanceof State.AvailableForRetry && !(nextState instanceof State.AvailableForRetry)) {
                eventsLoop.cancel(tag);
            }

            // SetNotConfigured is sent once per entry into Retrying; a later Failed reader state
            // moves back to AvailableForRetry and restarts the timer.
            if (!(prevState instanceof State.Retrying) && nextState instanceof State.Retrying) {
                reader.command(ReaderConfigurator.Command.SetNotConfigured.INSTANCE);
            }
        }

        /**
         * Schedules itself again under the same tag while period > 0, then runs the action. The
         * repetition stops only when the tag is cancelled, also by the action's own state change.
         */
        private void processAction(String tag, Action action, long period, TimeUnit unit) {
            if (period > 0L) {
                // The next run is scheduled before the action runs, so when the action moves the
                // state out of AvailableForRetry, the cancel in mutate also removes this freshly
                // scheduled run.
                eventsLoop.schedule(tag, period, unit, () -> {
                    processAction(tag, action, period, unit);
                    return Unit.INSTANCE;
                });
            }
            action(action);
        }

        private void schedule(String tag, Action action, long delay, long period, TimeUnit unit) {
            // Only the first run waits for delay; after that, processAction repeats at period.
            eventsLoop.schedule(
                    tag,
                    delay,
                    unit,
                    () -> {
                        processAction(tag, action, period, unit);
                        return Unit.INSTANCE;
                    }
            );
        }

        public abstract static class State {
            private State() {
            }

            public static final class Retrying extends State {
                /**
                 * Retry count since the last reset, including the retry now running.
                 */
                private final int attempts;

                public final int getAttempts() {
                    return this.attempts;
                }

                public Retrying(int attempts) {
                    super();
                    this.attempts = attempts;
                }
            }

            /**
             * Waits for a Start; error is the failure that made the retry available, and it
             * decides whether a network-triggered Start applies.
             */
            public static final class AvailableForRetry extends State {
                private final int attempts;
                private final ReaderConfigurator.Error error;

                public final int getAttempts() {
                    return this.attempts;
                }

                public final ReaderConfigurator.Error getError() {
                    return this.error;
                }

                public AvailableForRetry(int attempts, ReaderConfigurator.Error error) {
                    super();
                    this.attempts = attempts;
                    this.error = error;
                }
            }

            /**
             * Keeps the attempt count while no retry applies, so a later failure resumes counting
             * from it.
             */
            public static final class NotAvailableForRetry extends State {
                private final int attempts;

                public final int getAttempts() {
                    return this.attempts;
                }

                public NotAvailableForRetry(int attempts) {
                    super();
                    this.attempts = attempts;
                }
            }

            /**
             * Ends retrying: no Start, failure or withdrawal changes it, only ResetState.
             */
            public static final class WaitingReboot extends State {
                public static final ReaderStateObserver.State.WaitingReboot INSTANCE = new ReaderStateObserver.State.WaitingReboot();

                private WaitingReboot() {
                    super();
                }
            }
        }

        public abstract static class Action {
            private Action() {
            }

            public static final class Start extends ReaderStateObserver.Action {
                private final List<ReaderConfigurator.Error> errors;

                public final List<ReaderConfigurator.Error> getErrors() {
                    return this.errors;
                }

                public Start(List<? extends ReaderConfigurator.Error> errors) {
                    super();
                    // The raw cast widens the wildcard list to the field's type; the list is
                    // stored as passed, without a copy.
                    this.errors = (List) errors;
                }
            }

            public static final class AvailableForRetry extends ReaderStateObserver.Action {
                private final ReaderConfigurator.Error error;

                public final ReaderConfigurator.Error getError() {
                    return this.error;
                }

                public AvailableForRetry(ReaderConfigurator.Error error) {
                    super();
                    this.error = error;
                }
            }

            public static final class NotAvailableForRetry extends Action {
                public static final NotAvailableForRetry INSTANCE = new NotAvailableForRetry();

                private NotAvailableForRetry() {
                    super();
                }
            }

            public static final class ResetState extends Action {
                public static final ReaderStateObserver.Action.ResetState INSTANCE = new ReaderStateObserver.Action.ResetState();

                private ResetState() {
                    super();
                }
            }
        }
    }

}
