/*
 * Keeps one state listener per registered Datecs reader and turns each message the reader reports
 * into a ContinueTransaction command for that same reader. Each message is mapped to a card entry
 * status, the transaction taken from the state is updated with it, and the result is sent back.
 * Registration and removal share an observer map guarded by this object's monitor, while
 * subscribing and unsubscribing run outside the lock. Listeners run on the events loop given at
 * construction.
 */
package com.zalsavel.payments.android.payment.vendors.datecs;

import com.zalsavel.android.commons.state.StateObserver;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.payment.CardEntryStatus;
import com.zalsavel.payments.android.payment.TransactionInfo;
import com.zalsavel.payments.android.readers.core.Reader;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.ReaderState;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.NoWhenBranchMatchedException;

public final class TransactionPaymentMessagesManagerImpl implements TransactionPaymentMessagesManager {

    private final EventsLoop eventsLoop;
    private final Map<String, ReaderStateObserver> observers;

    public TransactionPaymentMessagesManagerImpl(final EventsLoop eventsLoop) {
        this.eventsLoop = eventsLoop;
        this.observers = new LinkedHashMap();
    }

    public void register(String readerId, ReaderModel type, Reader reader) {
        // Other models are skipped; the accepted set is the same three Datecs models the
        // descriptor fetcher accepts.
        if (!(type == ReaderModel.DatecsTouchV1 || type == ReaderModel.DatecsV2 || type == ReaderModel.DatecsV1))
            return;

        TransactionPaymentMessagesManagerImpl.ReaderStateObserver stateObserver;
        synchronized (this) {
            // Registering an id twice without a forget in between is rejected with an
            // AssertionError instead of replacing the observer.
            if (observers.containsKey(readerId))
                throw new AssertionError("Reader with tag '" + readerId + "' already registered");

            stateObserver = new TransactionPaymentMessagesManagerImpl.ReaderStateObserver(reader, eventsLoop);
            observers.put(readerId, stateObserver);
        }

        stateObserver.register();
    }

    public void forget(String readerId) {
        TransactionPaymentMessagesManagerImpl.ReaderStateObserver stateObserver;
        synchronized (this) {
            stateObserver = observers.remove(readerId);
        }

        // Null for ids never registered and for readers filtered out by model, in which case
        // forget does nothing.
        if (stateObserver != null) {
            stateObserver.unregister();
        }

    }

    public static final class ReaderStateObserver {
        private final Reader reader;
        private final EventsLoop eventsLoop;
        private final StateObserver<ReaderState> readerStateObserver;

        public ReaderStateObserver(Reader reader, EventsLoop eventsLoop) {
            this.reader = reader;
            this.eventsLoop = eventsLoop;
            this.readerStateObserver = new StateObserver<ReaderState>() {
                @Override
                public void onNext(ReaderState state) {
                    // Only MessageFromReader states are acted on; every other state is ignored.
                    if (state instanceof State.MessageFromReader)
                        onMessageFromReader((State.MessageFromReader) state);
                }
            };
        }

        public void register() {
            this.reader.getState().addObserver(this.readerStateObserver, this.eventsLoop);
        }

        public void unregister() {
            this.reader.getState().removeObserver(this.readerStateObserver);
        }

        private void onMessageFromReader(State.MessageFromReader state) {
            TransactionInfo transactionInfo;
            // InsertCard maps to PresentChip, UseAnotherCard to TryAnotherCard, and
            // OnDeviceCVMRequired to the status of the same name. A null message makes the enum
            // switch throw NullPointerException.
            switch (state.getMessage()) {
                case InsertCard:
                    transactionInfo = state.getTransaction().mutate(CardEntryStatus.PresentChip);
                    break;
                case UseAnotherCard:
                    transactionInfo = state.getTransaction().mutate(CardEntryStatus.TryAnotherCard);
                    break;
                case OnDeviceCVMRequired:
                    transactionInfo = state.getTransaction().mutate(CardEntryStatus.OnDeviceCVMRequired);
                    break;
                default:
                    // Reached only if the enum gains a constant with no case here; it throws
                    // before any command is sent.
                    throw new NoWhenBranchMatchedException();
            }

            // Sends exactly one command per message, to the same reader that reported it.
            this.reader.command(new Command.ContinueTransaction(transactionInfo));
        }
    }
}
