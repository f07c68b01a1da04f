/*
 * Runs one retry state machine for each registered Miura reader so that a failed key injection is
 * retried. Reader-state and network-state events become Actions, reduce folds each Action into the
 * observer's State, and mutate, given the previous and new state, starts or cancels a periodic
 * retry timer or sends FetchKeyState to the reader. A network reconnect retries only failures
 * listed in networkErrors, while the timer retries any failure. Attempts carry across states until
 * a Disconnected or NotConfigured reader resets them to zero, and after MAX_ATTEMPTS retries the
 * machine stays in WaitingReboot until that reset.
 */
package com.zalsavel.payments.android.readers.vendors.miura.keyinject;

import static com.zalsavel.payments.android.readers.vendors.miura.keyinject.MiuraKeyInjectorStarterKt.MAX_ATTEMPTS;
import static com.zalsavel.payments.android.readers.vendors.miura.keyinject.MiuraKeyInjectorStarterKt.RETRY_TIMEOUT_SEC;
import static com.zalsavel.payments.android.readers.vendors.miura.keyinject.MiuraKeyInjectorStarterKt.allErrors;
import static com.zalsavel.payments.android.readers.vendors.miura.keyinject.MiuraKeyInjectorStarterKt.networkErrors;

import com.zalsavel.android.commons.network.Network;
import com.zalsavel.android.commons.state.MutableState;
import com.zalsavel.android.commons.state.StateObserver;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.readers.core.Reader;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.ReaderState;
import com.zalsavel.payments.android.readers.core.ReaderStateManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;

/**
 * Encapsulates logic for {@link MiuraKeyInjector} start and retry.
 */
public final class MiuraKeyInjectorStarter implements ReaderStateManager {
    /**
     * Keyed by the caller's tag and guarded by this object's monitor; a tag can be registered
     * again only after forget removes it.
     */
    private final Map<String, ReaderStateObserver> observers;
    private final Network network;
    private final EventsLoop eventsLoop;

    public MiuraKeyInjectorStarter(Network network, EventsLoop eventsLoop) {
        this.observers = new LinkedHashMap<>();
        this.network = network;
        this.eventsLoop = eventsLoop;
    }

    @Override
    public void register(String tag, ReaderModel model, Reader reader) {
        // Non-Miura readers get no observer, so a later forget on their tag finds nothing and does
        // nothing.
        if (model != ReaderModel.Miura && model != ReaderModel.MiuraContactless) {
            return;
        }
        final ReaderStateObserver observer;
        synchronized (this) {
            if (observers.containsKey(tag)) {
                throw new AssertionError("Reader with tag '" + tag + "' already registered");
            }
            observer = new ReaderStateObserver(tag, reader, network, eventsLoop);
            observers.put(tag, observer);
        }
        // Only the map check and insert run under the lock; hooking the reader and network
        // observers happens after it is released.
        observer.register();
    }

    @Override
    public void forget(String tag) {
        final ReaderStateObserver observer;
        synchronized (this) {
            observer = observers.remove(tag);
        }
        // Unknown or already forgotten tags give null here and are ignored.
        if (observer != null) {
            observer.unregister();
        }
    }

    public static final class ReaderStateObserver {
        private final String tag;
        private final Reader reader;
        private final Network network;
        private final EventsLoop eventsLoop;
        /**
         * Starts not retryable with zero attempts; the second argument hands the previous and new
         * state to mutate.
         */
        private final MutableState<State> state = MutableState.Companion.create(new State.NotAvailableForRetry(0), (previous, current) -> {
            mutate(previous, current);
            return Unit.INSTANCE;
        });
        private final StateObserver<Network.State> networkObserver = new StateObserver<Network.State>() {
            @Override
            public void onNext(Network.State state) {
                // Only a Connected state triggers a Start, and that Start retries only failures
                // listed in networkErrors.
                if (state instanceof Network.State.Connected) {
                    action(new Action.Start(networkErrors));
                }
            }
        };
        private final StateObserver<ReaderState> readerObserver = new StateObserver<ReaderState>() {
            @Override
            public void onNext(ReaderState state) {
                // Every reader state other than these three maps to NotAvailableForRetry, which
                // keeps the attempt count, so a reader that moves on after a retry does not get
                // its attempts reset.
                if (state instanceof MiuraKeyInjector.State.InjectionFailed) {
                    action(new Action.AvailableForRetry(((MiuraKeyInjector.State.InjectionFailed) state).getError()));
                } else if (state instanceof ReaderState.Disconnected || state instanceof ReaderState.NotConfigured) {
                    action(Action.ResetState.INSTANCE);
                } else {
                    action(Action.NotAvailableForRetry.INSTANCE);
                }
            }
        };

        public ReaderStateObserver(String tag, Reader reader, Network network, EventsLoop eventsLoop) {
            this.reader = reader;
            this.network = network;
            this.eventsLoop = eventsLoop;
            // The prefixed tag keys every schedule and cancel call on the events loop, so
            // unregister can drop this reader's pending retries.
            this.tag = "MiuraKeyInjectorStarter" + tag;
        }

        public final void register() {
            reader.getState().addObserver(readerObserver, eventsLoop);
            network.getState().addObserver(networkObserver, eventsLoop);
        }

        public final void unregister() {
            reader.getState().removeObserver(readerObserver);
            network.getState().removeObserver(networkObserver);
            // Cancels work scheduled under this tag, so no periodic Start runs after the reader is
            // forgotten.
            eventsLoop.cancel(tag);
        }

        private boolean action(Action action) {
            // reduce computes the next state from the current one; the action itself changes
            // nothing directly.
            return state.update(state -> reduce(state, action));
        }

        /**
         * Action has a private constructor, so the four nested subclasses are the only kinds, and
         * the final throw is reached only for a null action.
         */
        public final State reduce(State state, Action action) {
            if (action instanceof Action.ResetState) {
                return reduce(state, (Action.ResetState) action);
            } else if (action instanceof Action.NotAvailableForRetry) {
                return reduce(state, (Action.NotAvailableForRetry) action);
            } else if (action instanceof Action.AvailableForRetry) {
                return reduce(state, (Action.AvailableForRetry) action);
            } else if (action instanceof Action.Start) {
                return reduce(state, (Action.Start) action);
            }
            throw new NoWhenBranchMatchedException();
        }

        private State reduce(State state, Action.ResetState action) {
            // Drops the attempt count and any stored error whatever the current state,
            // WaitingReboot included.
            return new State.NotAvailableForRetry(0);
        }

        private State reduce(State state, Action.NotAvailableForRetry action) {
            // Keeps the attempt count when leaving a retryable or retrying state;
            // NotAvailableForRetry and WaitingReboot stay as they are.
            if (state instanceof State.AvailableForRetry) {
                return new State.NotAvailableForRetry(((State.AvailableForRetry) state).getAttempts());
            } else if (state instanceof State.Retrying) {
                return new State.NotAvailableForRetry(((State.Retrying) state).getAttempts());
            } else {
                return state;
            }
        }

        private State reduce(State state, Action.AvailableForRetry action) {
            if (state instanceof State.NotAvailableForRetry) {
                // Records the latest failure with the current attempt count; from
                // AvailableForRetry or WaitingReboot the state is kept, so a second failure report
                // does not replace the stored error.
                return new State.AvailableForRetry(((State.NotAvailableForRetry) state).getAttempts(), action.getError());
            } else if (state instanceof State.Retrying) {
                return new State.AvailableForRetry(((State.Retrying) state).getAttempts(), action.getError());
            } else {
                return state;
            }
        }

        private State reduce(State state, Action.Start action) {
            if (state instanceof State.AvailableForRetry) {
                State.AvailableForRetry err = (State.AvailableForRetry) state;
                // at most 10 attempts, then wait for the reader to reboot
                if (err.getAttempts() >= MAX_ATTEMPTS) {
                    return State.WaitingReboot.INSTANCE;
                } else if (err.getAttempts() < MAX_ATTEMPTS) {
                    // Errors are enum constants compared by identity; a Start whose list lacks the
                    // stored error leaves the state unchanged, so a reconnect does not retry a
                    // failure outside networkErrors.
                    boolean matches = false;
                    for (MiuraKeyInjector.Error error : action.getErrors()) {
                        if (error == err.getError()) {
                            matches = true;
                            break;
                        }
                    }
                    if (matches) {
                        // Example: AvailableForRetry(9, NetworkError) plus Start(networkErrors)
                        // gives Retrying(10); a further failure gives AvailableForRetry(10, ...),
                        // and the next Start gives WaitingReboot.
                        return new State.Retrying(err.getAttempts() + 1);
                    }
                }
            }
            return state;
        }

        public final void mutate(State oldState, State newState) {
            final boolean wasAvailable = oldState instanceof State.AvailableForRetry;
            final boolean isAvailable = newState instanceof State.AvailableForRetry;
            if (!wasAvailable && isAvailable) {
                // retry every 30 seconds while a retry is possible
                schedule(tag, new Action.Start(allErrors), RETRY_TIMEOUT_SEC, RETRY_TIMEOUT_SEC, TimeUnit.SECONDS);
            }
            // Leaving AvailableForRetry, whether to Retrying, WaitingReboot or
            // NotAvailableForRetry, stops the timer armed above.
            if (wasAvailable && !isAvailable) {
                eventsLoop.cancel(tag);
            }
            // Only the entry into Retrying sends the command, so each successful Start sends
            // exactly one FetchKeyState.
            if (!(oldState instanceof State.Retrying) && newState instanceof State.Retrying) {
                reader.command(MiuraKeyInjector.Command.FetchKeyState.INSTANCE);
            }
        }

        /**
         * Reschedules itself under the same tag every delay, then applies the action, until
         * cancelled (also by the action's own state change). A delay of 0 or less runs it once.
         */
        private void processAction(String tag, Action action, long delay, TimeUnit unit) {
            // The next run is scheduled before the action runs, so if the action's state change
            // cancels the tag, that cancel also removes the new run; in the other order the timer
            // would survive the cancel.
            if (delay > 0) {
                eventsLoop.schedule(tag, delay, unit, () -> {
                    processAction(tag, action, delay, unit);
                    return Unit.INSTANCE;
                });
            }
            action(action);
        }

        private void schedule(String tag, Action action, long delay, long repeat, TimeUnit unit) {
            // The first run comes after delay, and processAction then repeats every repeat; mutate
            // passes 30 and 30 seconds.
            eventsLoop.schedule(tag, delay, unit, () -> {
                processAction(tag, action, repeat, unit);
                return Unit.INSTANCE;
            });
        }

        /**
         * Inputs to reduce; the private constructor limits subclasses to the ones nested here.
         */
        public abstract static class Action {
            private Action() {
            }

            public static final class Start extends Action {
                private final List<MiuraKeyInjector.Error> errors;

                @SuppressWarnings("unchecked")
                public Start(List<? extends MiuraKeyInjector.Error> errors) {
                    super();
                    // The cast only changes the declared element type; the caller's list itself is
                    // stored, not copied.
                    this.errors = (List<MiuraKeyInjector.Error>) errors;
                }

                public final List<MiuraKeyInjector.Error> getErrors() {
                    return errors;
                }
            }

            public static final class AvailableForRetry extends Action {
                private final MiuraKeyInjector.Error error;

                public AvailableForRetry(MiuraKeyInjector.Error error) {
                    super();
                    this.error = error;
                }

                public final MiuraKeyInjector.Error getError() {
                    return error;
                }
            }

            public static final class NotAvailableForRetry extends Action {
                public static final NotAvailableForRetry INSTANCE = new NotAvailableForRetry();

                private NotAvailableForRetry() {
                }
            }

            public static final class ResetState extends Action {
                public static final ResetState INSTANCE = new ResetState();

                private ResetState() {
                }
            }
        }

        /**
         * Closed set of retry states; attempts counts retries started since the last ResetState.
         */
        public abstract static class State {
            private State() {
            }

            public static final class NotAvailableForRetry extends State {
                private final int attempts;

                public NotAvailableForRetry(int attempts) {
                    super();
                    this.attempts = attempts;
                }

                public final int getAttempts() {
                    return attempts;
                }
            }

            public static final class Retrying extends State {
                private final int attempts;

                public Retrying(int attempts) {
                    super();
                    this.attempts = attempts;
                }

                public final int getAttempts() {
                    return attempts;
                }
            }

            public static final class AvailableForRetry extends State {
                private final int attempts;
                private final MiuraKeyInjector.Error error;

                public AvailableForRetry(int attempts, MiuraKeyInjector.Error error) {
                    super();
                    this.attempts = attempts;
                    this.error = error;
                }

                public final int getAttempts() {
                    return attempts;
                }

                public final MiuraKeyInjector.Error getError() {
                    return error;
                }
            }

            /**
             * Reached once the attempt count hits MAX_ATTEMPTS; only ResetState moves the machine
             * out of it.
             */
            public static final class WaitingReboot extends State {
                public static final WaitingReboot INSTANCE = new WaitingReboot();

                private WaitingReboot() {
                }
            }
        }
    }
}
