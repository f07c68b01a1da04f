/*
 * Watches the state of Datecs readers and logs an error when a reader leaves service while a
 * transaction is in an active step. The outer class keeps one observer per tag, guarded by its own
 * lock, and attaches or detaches it from the reader's state. Each observer is a two-state machine:
 * Authorizing, PinEntrance and Validating move it to Running with that step's name. Sleep,
 * disconnect and invalid states log a HealthMonitorException if it was Running and then return it
 * to Initial. Any other state outside a transaction also returns it to Initial.
 */
package com.zalsavel.payments.android.payment;

import com.zalsavel.android.commons.state.StateObserver;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.android.commons.util.Log;
import com.zalsavel.payments.android.core.HealthMonitorException;
import com.zalsavel.payments.android.readers.core.Reader;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.ReaderState;
import com.zalsavel.payments.android.readers.core.ReaderStateManager;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ReaderTransactionMonitor implements ReaderStateManager {
    private final Map<String, ReaderStateObserver> observers;
    private final EventsLoop eventsLoop;

    public ReaderTransactionMonitor(EventsLoop eventsLoop) {
        this.eventsLoop = eventsLoop;
        this.observers = new LinkedHashMap<>();
    }

    /**
     * For any other model nothing is stored, so a later forget for that tag finds no observer and
     * does nothing; a second register with a tag already present throws AssertionError.
     */
    public void register(String tag, ReaderModel readerModel, Reader reader) {
        // Only Datecs readers are monitored
        if (readerModel != ReaderModel.DatecsV1 && readerModel != ReaderModel.DatecsV2 && readerModel != ReaderModel.DatecsTouchV1) {
            return;
        }

        ReaderStateObserver observer;
        synchronized (this) {
            if (this.observers.containsKey(tag)) {
                throw new AssertionError("Reader with tag '" + tag + "' already registered");
            }

            observer = new ReaderStateObserver(readerModel, reader);
            this.observers.put(tag, observer);
        }

        // The observer is attached only after the lock is released.
        observer.register(this.eventsLoop);
    }

    /**
     * Removal happens under the lock and detaching happens outside it; an unknown tag is ignored.
     */
    public void forget(String tag) {
        ReaderStateObserver observer;
        synchronized (this) {
            observer = (ReaderStateObserver) this.observers.remove(tag);
        }

        if (observer != null) {
            observer.unregister();
        }

    }

    public static final class ReaderStateObserver {
        private final ReaderModel model;
        private final Reader reader;
        private final Log logger;
        /**
         * Fixed tag passed to every HealthMonitorException this observer logs.
         */
        private final String exceptionTag;
        private final StateObserver<ReaderState> readerStateObserver;
        /**
         * Either Initial or Running with the latest active step; it is replaced only by the
         * handlers below.
         */
        private State state;

        public ReaderStateObserver(ReaderModel model, Reader reader, Log logger) {
            this.model = model;
            this.reader = reader;
            this.logger = logger;
            this.exceptionTag = "DisconnectOnTx";
            this.state = State.Initial.INSTANCE;
            this.readerStateObserver = new StateObserver() {
                // Order matters here. The three step states and the five out-of-service states are
                // tested before the generic InTransaction check, so they are handled first. Other
                // InTransaction states leave the recorded step untouched, and anything else resets
                // it.
                public void onNext(Object value) {
                    ReaderState readerState = (ReaderState) value;
                    if (readerState instanceof TransactionReaderStates.Authorizing) {
                        ReaderStateObserver.this.onAuthorizing();
                    } else {
                        if (readerState instanceof TransactionReaderStates.PinEntrance) {
                            ReaderStateObserver.this.onPinEntrance();
                        } else {
                            if (readerState instanceof TransactionReaderStates.Validating) {
                                ReaderStateObserver.this.onValidating();
                            } else {
                                if (readerState instanceof ReaderState.Sleeping) {
                                    ReaderStateObserver.this.onDisconnected("Sleeping");
                                } else {
                                    if (readerState instanceof ReaderState.Disconnected) {
                                        ReaderStateObserver.this.onDisconnected("Disconnected");
                                    } else {
                                        if (readerState instanceof ReaderState.Disconnecting) {
                                            ReaderStateObserver.this.onDisconnected("Disconnecting");
                                        } else {
                                            if (readerState instanceof ReaderState.Invalid) {
                                                ReaderStateObserver.this.onDisconnected("Invalid");
                                            } else {
                                                if (readerState instanceof ReaderState.FallingInSleep) {
                                                    ReaderStateObserver.this.onDisconnected("FallingInSleep");
                                                } else {
                                                    if (!(readerState instanceof ReaderState.InTransaction)) {
                                                        ReaderStateObserver.this.onNotInTransaction();
                                                    }

                                                }

                                            }

                                        }

                                    }

                                }

                            }

                        }

                    }

                }
            };
        }

        /**
         * Uses a logger named ReaderTransactionMonitor; the outer register always builds observers
         * through this constructor.
         */
        public ReaderStateObserver(ReaderModel model, Reader reader) {
            this(model, reader, Log.Companion.get("ReaderTransactionMonitor"));
        }

        /**
         * Each step handler overwrites the previous step, so a disconnect reports only the latest
         * one.
         */
        private void onAuthorizing() {
            this.state = new State.Running("Authorizing");
        }

        private void onPinEntrance() {
            this.state = (State.Running) (new State.Running("PinEntrance"));
        }

        private void onValidating() {
            this.state = (State.Running) (new State.Running("Validating"));
        }

        /**
         * Only a Running state produces a log entry. Resetting to Initial afterwards means a
         * sequence such as Disconnecting followed by Disconnected logs once. Example: step
         * PinEntrance with reason Disconnected gives the message "[" + model + "]PinEntrance ->
         * Disconnected".
         */
        private void onDisconnected(String reason) {
            State ste = this.state;
            if (ste instanceof State.Running) {
                this.logger.e("Reader disconnected during tx", (Throwable) (new HealthMonitorException(this.exceptionTag, "[" + this.model + "]" + ((State.Running) this.state).getStep() + " -> " + reason)));
            }

            this.state = State.Initial.INSTANCE;
        }

        /**
         * Leaving the transaction by any other state clears the step, so a later disconnect is not
         * reported.
         */
        private void onNotInTransaction() {
            this.state = State.Initial.INSTANCE;
        }

        public final void register(EventsLoop eventsLoop) {
            this.reader.getState().addObserver(this.readerStateObserver, eventsLoop);
        }

        public final void unregister() {
            this.reader.getState().removeObserver(this.readerStateObserver);
        }
    }

    /**
     * The private constructor keeps the nested subclasses as the only possible states.
     */
    public abstract static class State {
        private State() {
        }

        public static final class Initial extends State {
            /**
             * Shared singleton, since Initial carries no data.
             */
            public static final State.Initial INSTANCE = new State.Initial();

            private Initial() {
                super();
            }
        }

        public static final class Running extends State {
            private final String step;

            public final String getStep() {
                return this.step;
            }

            public Running(String step) {
                super();
                this.step = step;
            }
        }
    }
}
