/*
 * Watches the state of each registered Datecs reader and drives descriptor fetching. When a
 * transaction state carries a final amount, it looks up the configuration's DESCRIPTORS_RESPONSE
 * named command and sends that command's list to the reader as a batch. It then sends one
 * RunCommand per Batch state until there are as many results as commands, and finally hands over
 * the collected results. Registration creates one ReaderStateObserver per reader id and subscribes
 * it on the shared events loop, and forget unsubscribes it. The observer map is shared between
 * callers and guarded by this object's monitor.
 */
package com.zalsavel.payments.android.payment.vendors.datecs;

import com.zalsavel.android.commons.state.StateObserver;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.payment.DescriptorsFetcher;
import com.zalsavel.payments.android.payment.TransactionFailureReason;
import com.zalsavel.payments.android.payment.TransactionReaderStates;
import com.zalsavel.payments.android.readers.core.NamedCommand;
import com.zalsavel.payments.android.readers.core.Reader;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.ReaderState;
import com.zalsavel.payments.android.readers.core.Translations;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DatecsDescriptorsFetcher implements DescriptorsFetcher {

    private final Translations translations;
    private final EventsLoop eventsLoop;
    /**
     * Maps each reader id to its observer in insertion order; it is read and written only inside
     * synchronized(this).
     */
    private final Map<String, ReaderStateObserver> observers;

    public DatecsDescriptorsFetcher(final Translations translations,
                                    final EventsLoop eventsLoop) {
        this.translations = translations;
        this.eventsLoop = eventsLoop;
        observers = new LinkedHashMap<>();
    }

    @Override
    public void register(final String readerId,
                         final ReaderModel model,
                         final Reader reader) {
        // Readers of any other model are silently ignored, so a later forget for them finds no
        // entry and does nothing.
        if (!(model == ReaderModel.DatecsV1 || model == ReaderModel.DatecsV2 || model == ReaderModel.DatecsTouchV1))
            return;

        ReaderStateObserver stateObserver;

        synchronized (this) {
            // Registering the same id a second time without a forget in between is treated as a
            // programming error; the existing observer is not replaced.
            if (observers.containsKey(readerId)) {
                throw new AssertionError("Reader with tag '" + readerId + "' already registered");
            }

            stateObserver = new ReaderStateObserver(reader, translations);
            observers.put(readerId, stateObserver);
        }

        // Subscription happens after the lock is released; from here on, state updates reach the
        // observer on the events loop.
        stateObserver.register(eventsLoop);
    }

    @Override
    public void forget(String readerId) {
        ReaderStateObserver observer;

        synchronized (this) {
            observer = observers.remove(readerId);
        }

        // Null when the id was never registered or its model was filtered out, so forget does
        // nothing in that case.
        if (observer != null)
            observer.unregister();
    }

    /**
     * Binds one reader to a state listener that reacts to two kinds of state, answering each by
     * sending a command back to the same reader.
     */
    public static final class ReaderStateObserver {

        private final Reader reader;
        private final Translations translations;
        private final StateObserver<ReaderState> readerStateObserver;

        public ReaderStateObserver(final Reader reader, final Translations translations) {
            this.reader = reader;
            this.translations = translations;

            readerStateObserver = new StateObserver<ReaderState>() {
                @Override
                public void onNext(ReaderState state) {
                    if (state instanceof TransactionReaderStates.HasFinalAmount) { //handle final amount from this state
                        onHasFinalAmount((TransactionReaderStates.HasFinalAmount) state);
                        return;
                    }

                    // Any other kind of state falls through both checks and is ignored.
                    if (state instanceof DatecsDescriptorsFetcherStates.Batch) { //handle descriptors fetching
                        onFetchDescriptorsBatch((DatecsDescriptorsFetcherStates.Batch) state);
                        return;
                    }
                }
            };
        }

        public final void register(final EventsLoop eventsLoop) {
            reader.getState().addObserver(readerStateObserver, eventsLoop);
        }

        public final void unregister() {
            reader.getState().removeObserver(readerStateObserver);
        }

        private final void onHasFinalAmount(final TransactionReaderStates.HasFinalAmount state) {
            // A missing DESCRIPTORS_RESPONSE entry fails the fetch with CantFetchDescriptors
            // rather than starting an empty batch.
            NamedCommand namedCommand = state.getConfiguration().getNamedCommands().get("DESCRIPTORS_RESPONSE");
            if (namedCommand != null) {
                reader.command(new DatecsDescriptorsFetcherCommands.SetBatch(namedCommand.getCommands()));
            } else {
                reader.command(new DatecsDescriptorsFetcherCommands.Failed(new TransactionFailureReason.CantFetchDescriptors(translations)));
            }
        }

        private final void onFetchDescriptorsBatch(final DatecsDescriptorsFetcherStates.Batch state) {
            // The number of results doubles as the index of the next command. With 3 commands and
            // 1 result, command 1 is built and run. With 3 results, the results are sent as
            // descriptors. An empty command list goes straight to SetHasDescriptors with no
            // results. The batch advances only when a new Batch state arrives.
            final int index = state.getResults().size();
            if (index < state.getCommands().size()) {
                reader.command(new DatecsDescriptorsFetcherCommands.RunCommand(state.getCommands().get(index).builder()));
            } else {
                reader.command(new DatecsDescriptorsFetcherCommands.SetHasDescriptors(state.getResults()));
            }
        }
    }
}
