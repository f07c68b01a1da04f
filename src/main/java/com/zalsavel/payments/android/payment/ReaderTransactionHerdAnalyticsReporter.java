/*
 * Measures how long each card transaction takes from authorization to outcome and reports it as a
 * Herd analytics event. The outer class keeps one observer per reader tag, created and stored
 * under its own lock and attached to the reader's state after the lock is released; forget
 * detaches it again. Each observer stamps a start time when a transaction first reaches
 * Authorizing, keyed by the string form of the transaction id. On Approved or Declined it removes
 * that entry and dispatches one event with the card entry label, start time, end time and result.
 */
package com.zalsavel.payments.android.payment;

import com.zalsavel.android.commons.state.StateObserver;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.android.commons.util.Platform;
import com.zalsavel.android.commons.util.SystemTime;
import com.zalsavel.payments.android.analytics.Analytics;
import com.zalsavel.payments.android.analytics.Herd;
import com.zalsavel.payments.android.readers.core.Reader;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.ReaderState;
import com.zalsavel.payments.android.readers.core.ReaderStateManager;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.NoWhenBranchMatchedException;

public final class ReaderTransactionHerdAnalyticsReporter implements ReaderStateManager {
    /**
     * Tag to observer; read and changed only under this object's lock in register and forget.
     */
    private final Map<String, ReaderStateObserver> observers;
    private final Analytics analytics;
    private final EventsLoop eventsLoop;

    public ReaderTransactionHerdAnalyticsReporter(Analytics analytics, EventsLoop eventsLoop) {
        this.analytics = analytics;
        this.eventsLoop = eventsLoop;
        this.observers = new LinkedHashMap<>();
    }

    /**
     * A tag that is already present raises AssertionError and leaves the existing observer in
     * place; the reader model is not used.
     */
    @Override
    public void register(String tag, ReaderModel readerModel, Reader reader) {
        ReaderStateObserver observer;
        synchronized(this) {
            if (this.observers.containsKey(tag)) {
                throw new AssertionError("Reader with tag '" + tag + "' already registered");
            }

            // The platform clock is captured per observer and used for both the start and the end
            // stamp of every event.
            observer = new ReaderStateObserver(reader, this.analytics, Platform.Companion.getTime());
            this.observers.put(tag, observer);
        }

        observer.register(this.eventsLoop);
    }

    /**
     * Removal happens under the lock and detaching happens outside it; an unknown tag does
     * nothing.
     */
    @Override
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
        private final SystemTime systemTime;
        /**
         * Pending transactions keyed by id string; an entry is removed only by an Approved or
         * Declined state for the same id.
         */
        private final Map<String, HerdEntry> herd;
        private final StateObserver<ReaderState> readerStateObserver;

        public ReaderStateObserver(Reader reader, Analytics analytics, SystemTime systemTime) {
            this.reader = reader;
            this.analytics = analytics;
            this.systemTime = systemTime;
            this.herd = new LinkedHashMap<>();
            // Only Authorizing, Approved and Declined are acted on; every other reader state is
            // ignored.
            this.readerStateObserver = new StateObserver<ReaderState>() {
                public void onNext(ReaderState readerState) {
                    if (readerState instanceof TransactionReaderStates.Authorizing) {
                        onAuthorizing((TransactionReaderStates.Authorizing) readerState);
                    } else if (readerState instanceof TransactionReaderStates.Approved) {
                        onApproved((TransactionReaderStates.Approved) readerState);
                    } else if (readerState instanceof TransactionReaderStates.Declined) {
                        onDeclined((TransactionReaderStates.Declined) readerState);
                    }
                }
            };
        }

        public final void register(EventsLoop eventsLoop) {
            // Until this call no transaction is timed, because the dispatching observer is not yet
            // attached to the reader's state.
            this.reader.getState().addObserver(this.readerStateObserver, eventsLoop);
        }

        public final void unregister() {
            this.reader.getState().removeObserver(this.readerStateObserver);
        }

        private final void onAuthorizing(TransactionReaderStates.Authorizing readerState) {
            String transactionId = readerState.getTransaction().getId().toString();
            // A repeated Authorizing for the same id keeps the first timestamp, so the measured
            // span starts at the earliest authorization seen.
            if (!this.herd.containsKey(transactionId)) {
                this.herd.put(transactionId, new HerdEntry(this.systemTime.getCurrent(), this.toEntryDescription(readerState.getTransactionConfig().getMethod())));
            }
        }

        private final void onApproved(TransactionReaderStates.Approved readerState) {
            String transactionId = readerState.getTransaction().getId().toString();
            // Removing rather than reading gives at most one event per recorded transaction, and
            // with no entry nothing is sent, e.g. when the observer was attached after
            // authorization began. Example: Authorizing at 1000 and Approved at 1600 give an event
            // spanning 1000 to 1600 with Success.
            HerdEntry entry = (HerdEntry) this.herd.remove(transactionId);
            if (entry != null) {
                this.analytics.dispatch((Analytics.Event) (new Herd.Event(new Herd.Type.Payment(entry.getEntryDescription()), entry.getTimestamp(), this.systemTime.getCurrent(), Herd.Result.Success.INSTANCE)));
            }
        }

        private final void onDeclined(TransactionReaderStates.Declined it) {
            String transactionId = it.getTransaction().getId().toString();
            HerdEntry entry = (HerdEntry) this.herd.remove(transactionId);
            if (entry != null) {
                TransactionFailureReason reason = it.getReason();
                String errorMsg = TransactionAnalyticsReporterKt.toReasonDescription(reason);
                // A backend error with a non-null detail appends it after one space, so a reason
                // description R and detail D give "R D".
                if (reason instanceof TransactionFailureReason.BackendError) {
                    TransactionFailureReason.BackendError error = (TransactionFailureReason.BackendError) reason;
                    if (error.getError() != null) {
                        errorMsg = errorMsg + " " + error.getError();
                    }
                }

                this.analytics.dispatch((Analytics.Event) (new Herd.Event(new Herd.Type.Payment(entry.getEntryDescription()), entry.getTimestamp(), this.systemTime.getCurrent(), new Herd.Result.Failure(errorMsg))));
            }

        }

        /**
         * Chip maps to EMV, Swipe to MAGSTRIPE and Contactless to CONTACTLESS_EMV. Any other value
         * throws, and because the HerdEntry arguments are evaluated before put, no entry is stored
         * in that case.
         */
        private final String toEntryDescription(PaymentMethod method) {
            String description;
            switch(method) {
                case Chip:
                    description = "EMV";
                    break;
                case Swipe:
                    description = "MAGSTRIPE";
                    break;
                case Contactless:
                    description = "CONTACTLESS_EMV";
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }

            return description;
        }

        /**
         * Start time and card entry label of a transaction still waiting for its outcome.
         */
        private static final class HerdEntry {
            private final long timestamp;
            private final String entryDescription;

            public HerdEntry(long timestamp, String entryDescription) {
                this.timestamp = timestamp;
                this.entryDescription = entryDescription;
            }

            public final long getTimestamp() {
                return this.timestamp;
            }

            public final String getEntryDescription() {
                return this.entryDescription;
            }
        }
    }
}
