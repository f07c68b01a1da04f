/*
 * Turns reader state changes into SCA analytics events for transactions that need extra card
 * verification. The outer class keeps one observer per tag under its own lock and attaches it to
 * the reader's state. Each observer folds incoming states into a State value held in a
 * MutableState: transaction initialization, approval and decline go through the reduce overloads,
 * other in-transaction states keep the value, and anything else resets it to Initial. The
 * MutableState callback hands the old and new value to mutate, which dispatches an Initiated,
 * Failed or Completed SCA event only for specific transitions, each carrying the transaction id as
 * paymentSessionId.
 */
package com.zalsavel.payments.android.payment;

import com.zalsavel.android.commons.state.MutableState;
import com.zalsavel.android.commons.state.StateObserver;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.analytics.Analytics;
import com.zalsavel.payments.android.analytics.Gdp;
import com.zalsavel.payments.android.readers.core.Reader;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.ReaderState;
import com.zalsavel.payments.android.readers.core.ReaderStateManager;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReaderTransactionSCAAnalyticsReporter implements ReaderStateManager {
    private final Map<String, ReaderStateObserver> observers;
    private final Analytics analytics;
    private final EventsLoop eventsLoop;

    public ReaderTransactionSCAAnalyticsReporter(Analytics analytics, EventsLoop eventsLoop) {
        this.analytics = analytics;
        this.eventsLoop = eventsLoop;
        this.observers = new LinkedHashMap<>();
    }

    /**
     * A tag already present raises AssertionError. The model is not used, and the observer is
     * attached after the lock is released.
     */
    public void register(String tag, ReaderModel readerModel, Reader reader) {
        ReaderStateObserver observer;
        synchronized(this) {
            if (this.observers.containsKey(tag)) {
                throw new AssertionError("Reader with tag '" + tag + "' already registered");
            }

            observer = new ReaderStateObserver(reader, this.analytics);
            this.observers.put(tag, observer);
        }

        observer.register(this.eventsLoop);
    }

    /**
     * Removal happens under the lock and detaching happens outside it; unknown tags do nothing.
     */
    public void forget(String tag) {
        ReaderStateObserver observer;
        synchronized(this) {
            observer = observers.remove(tag);
        }

        if (observer != null) {
            observer.unregister();
        }

    }

    public static final class ReaderStateObserver {
        private final Reader reader;
        private final Analytics analytics;
        /**
         * Current reduction result, visible within the package; its callback calls mutate with the
         * previous and the new value.
         */
        final MutableState<State> state;
        private final StateObserver<ReaderState> readerStateObserver;

        public ReaderStateObserver(Reader reader, Analytics analytics) {
            this.reader = reader;
            this.analytics = analytics;
            // mutate needs both values because every event is decided by the pair, not by the new
            // state alone.
            this.state = MutableState.Companion.create((State) State.Initial.INSTANCE, new Function2<State, State, Unit>() {
                public Unit invoke(State oldState, State newState) {
                    mutate(oldState, newState);
                    return Unit.INSTANCE;
                }
            });

            this.readerStateObserver = new StateObserver<ReaderState>() {
                public void onNext(ReaderState readerState) {
                    // Initialized, Approved and Declined each go to their own reduce overload.
                    // Another InTransaction state keeps the current value, and any state outside a
                    // transaction resets to Initial, ending the tracked transaction.
                    state.update(new Function1<State, State>() {
                        public final State invoke(State state) {
                            State s = state;
                            if (readerState instanceof TransactionsInitializer.State.Initialized) {
                                s = reduce(state, (TransactionsInitializer.State.Initialized) readerState);
                            } else {
                                if (readerState instanceof TransactionReaderStates.Approved) {
                                    s = reduce(state, (TransactionReaderStates.Approved) readerState);
                                } else {
                                    if (readerState instanceof TransactionReaderStates.Declined) {
                                        s = reduce(state, (TransactionReaderStates.Declined) readerState);
                                    } else {
                                        if (!(readerState instanceof ReaderState.InTransaction)) {
                                            s = State.Initial.INSTANCE;
                                        }

                                    }

                                }

                            }

                            return s;
                        }
                    });
                }
            };
        }

        public final void register(EventsLoop eventsLoop) {
            this.reader.getState().addObserver(this.readerStateObserver, eventsLoop);
        }

        public final void unregister() {
            this.reader.getState().removeObserver(this.readerStateObserver);
        }

        /**
         * Approval only matters when the card entry status is ScaChallenge. It then becomes the
         * Approved state whatever the previous value, but mutate reports it only when coming from
         * TransactionWithExtraVerificationInitiated.
         */
        public final State reduce(State state, TransactionReaderStates.Approved it) {
            State result;
            if (it.getTransaction().getCardEntryStatus() == CardEntryStatus.ScaChallenge) {
                result = new State.TransactionWithExtraVerificationApproved(it.getTransaction());
            } else {
                result = state;
            }

            return result;
        }

        /**
         * From Initial a decline is recorded only for an ScaChallenge transaction. From either
         * initiated state it is recorded regardless of card entry status, and from Approved or
         * Declined the value stays. mutate reports a failure only when the previous value was
         * TransactionWithExtraVerificationInitiated, so a decline straight after
         * TransactionInitiated or Initial changes the state without an event.
         */
        public final State reduce(State state, TransactionReaderStates.Declined it) {
            State result;
            if (state instanceof State.Initial) {
                if (it.getTransaction().getCardEntryStatus() == CardEntryStatus.ScaChallenge) {
                    result = new State.TransactionWithExtraVerificationDeclined(it.getTransaction(), it.getReason());
                } else {
                    result = state;
                }
            } else {
                if (state instanceof State.TransactionWithExtraVerificationInitiated) {
                    result = new State.TransactionWithExtraVerificationDeclined(it.getTransaction(), it.getReason());
                } else {
                    if (state instanceof State.TransactionInitiated) {
                        result = new State.TransactionWithExtraVerificationDeclined(it.getTransaction(), it.getReason());
                    } else {
                        result = state;
                    }
                }
            }

            return result;
        }

        /**
         * From Initial, tracking starts in the SCA variant when the card entry status is
         * ScaChallenge. From TransactionInitiated, an ScaChallenge update upgrades to the SCA
         * variant, which is the only transition that can yield the Initiated event. A further
         * Initialized in the SCA variant keeps it, and one after Approved or Declined resets to
         * Initial so the next Initialized starts over.
         */
        public final State reduce(State state, TransactionsInitializer.State.Initialized it) {
            State result;
            if (state instanceof State.Initial) {
                if (it.getTransaction().getCardEntryStatus() == CardEntryStatus.ScaChallenge) {
                    result = new State.TransactionWithExtraVerificationInitiated(it.getTransaction());
                } else {
                    result = new State.TransactionInitiated(it.getTransaction());
                }
            } else {
                if (state instanceof State.TransactionInitiated) {
                    if (it.getTransaction().getCardEntryStatus() == CardEntryStatus.ScaChallenge) {
                        result = new State.TransactionWithExtraVerificationInitiated(it.getTransaction());
                    } else {
                        result = state;
                    }
                } else {
                    if (!(state instanceof State.TransactionWithExtraVerificationInitiated)) {
                        result = State.Initial.INSTANCE;
                    } else {
                        result = state;
                    }
                }
            }

            return result;
        }

        /**
         * Worked trace: Initialized for id A without ScaChallenge gives TransactionInitiated(A).
         * Initialized for A with ScaChallenge gives TransactionWithExtraVerificationInitiated(A)
         * and, since the ids match, InitiatedSCATransaction. An Approved with ScaChallenge then
         * gives CompletedSCATransaction. A transaction that is ScaChallenge from its first
         * Initialized never emits the Initiated event.
         */
        public final void mutate(State oldState, State newState) {
            try {
                if (oldState instanceof State.TransactionInitiated && newState instanceof State.TransactionWithExtraVerificationInitiated) {
                    // Ids are compared with an equality that accepts null, so a different
                    // transaction replacing the tracked one is not counted as an upgrade.
                    if (Intrinsics.areEqual(((State.TransactionInitiated) oldState).getTransaction().getId(), ((State.TransactionWithExtraVerificationInitiated) newState).getTransaction().getId())) {
                        JSONObject properties = new JSONObject();
                        properties.put("paymentSessionId", ((State.TransactionWithExtraVerificationInitiated) newState).getTransaction().getId());
                        this.dispatch("InitiatedSCATransaction", properties);
                    }
                }

                if (oldState instanceof State.TransactionWithExtraVerificationInitiated && newState instanceof State.TransactionWithExtraVerificationDeclined) {
                    JSONObject properties = new JSONObject();
                    properties.put("paymentSessionId", ((State.TransactionWithExtraVerificationDeclined) newState).getTransaction().getId());
                    // The decline reason is stored in the state by reduce and turned into a
                    // description only at this point.
                    properties.put("reason", TransactionAnalyticsReporterKt.toReasonDescription(((State.TransactionWithExtraVerificationDeclined) newState).getReason()));
                    this.dispatch("FailedSCATransaction", properties);
                }

                if (oldState instanceof State.TransactionWithExtraVerificationInitiated && newState instanceof State.TransactionWithExtraVerificationApproved) {
                    JSONObject properties = new JSONObject();
                    properties.put("paymentSessionId", ((State.TransactionWithExtraVerificationApproved) newState).getTransaction().getId());
                    this.dispatch("CompletedSCATransaction", properties);
                }
            } catch (JSONException e) {
                // A JSONException from put is rethrown unchecked instead of being wrapped.
                throw rethrow(e);
            }

        }

        /**
         * Adds a fixed sdkVersion property to the caller's object before sending, so every event
         * carries it.
         */
        private final void dispatch(String name, JSONObject properties) throws JSONException {
            properties.put("sdkVersion", "1.8.9");
            this.analytics.dispatch((Analytics.Event) (new Gdp.Event("Payments", "SCA", "Background", name, properties)));
        }

        // Rethrows a checked exception without declaring it
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // T is inferred as RuntimeException at the call site, so the checked exception needs
            // no declaration; the method never returns normally.
            throw (T) thrown;
        }
    }

    /**
     * The private constructor keeps the nested classes as the only states; each state other than
     * Initial holds the TransactionInfo it was built from.
     */
    public abstract static class State {
        private State() {
        }

        public static final class Initial extends State {
            public static final Initial INSTANCE = new Initial();

            private Initial() {
                super();
            }
        }

        public static final class TransactionInitiated extends State {
            private final TransactionInfo transaction;

            public final TransactionInfo getTransaction() {
                return this.transaction;
            }

            public TransactionInitiated(TransactionInfo transaction) {
                super();
                this.transaction = transaction;
            }
        }

        public static final class TransactionWithExtraVerificationInitiated extends State {
            private final TransactionInfo transaction;

            public final TransactionInfo getTransaction() {
                return this.transaction;
            }

            public TransactionWithExtraVerificationInitiated(TransactionInfo transaction) {
                super();
                this.transaction = transaction;
            }
        }

        public static final class TransactionWithExtraVerificationApproved extends State {
            private final TransactionInfo transaction;

            public final TransactionInfo getTransaction() {
                return this.transaction;
            }

            public TransactionWithExtraVerificationApproved(TransactionInfo transaction) {
                super();
                this.transaction = transaction;
            }
        }

        /**
         * Also keeps the failure reason for the FailedSCATransaction event.
         */
        public static final class TransactionWithExtraVerificationDeclined extends State {
            private final TransactionInfo transaction;
            private final TransactionFailureReason reason;

            public final TransactionInfo getTransaction() {
                return this.transaction;
            }

            public final TransactionFailureReason getReason() {
                return this.reason;
            }

            public TransactionWithExtraVerificationDeclined(TransactionInfo transaction, TransactionFailureReason reason) {
                super();
                this.transaction = transaction;
                this.reason = reason;
            }
        }
    }
}
