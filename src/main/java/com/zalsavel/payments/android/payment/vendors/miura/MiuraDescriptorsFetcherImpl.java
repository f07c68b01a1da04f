/*
 * Fetches card descriptors from Miura readers by attaching one ReaderStateObserver to each
 * registered reader and turning its state changes into commands. When the final amount is known,
 * the observer builds a card request from the reader configuration's named commands: a contactless
 * start stamped with date, time and amount, or an insert-or-swipe request with a two-minute
 * timeout. When a card is presented or a failure is reported, it replies with descriptors, a wait,
 * or a failure. The observers map is read and changed only under the instance lock, while adding
 * and removing observers on the reader happens outside it.
 */
package com.zalsavel.payments.android.payment.vendors.miura;

import com.zalsavel.android.commons.state.StateObserver;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.payment.CalendarKt;
import com.zalsavel.payments.android.payment.TransactionFailureReason;
import com.zalsavel.payments.android.payment.TransactionInfo;
import com.zalsavel.payments.android.payment.TransactionReaderStates;
import com.zalsavel.payments.android.readers.core.NamedCommand;
import com.zalsavel.payments.android.readers.core.NumericSequence;
import com.zalsavel.payments.android.readers.core.ParametrisedCommand;
import com.zalsavel.payments.android.readers.core.Reader;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.ReaderState;
import com.zalsavel.payments.android.readers.core.Translations;
import com.zalsavel.payments.android.readers.core.configuration.ReaderConfiguration;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class MiuraDescriptorsFetcherImpl implements MiuraDescriptorsFetcher {
    private final Function0<Calendar> calendarFactory;
    private final EventsLoop eventsLoop;
    /**
     * Keyed by reader tag, holding only Miura and MiuraContactless readers, with at most one
     * observer per tag.
     */
    private final Map<String, ReaderStateObserver> observers;
    private final Translations translations;

    public MiuraDescriptorsFetcherImpl(Function0<? extends Calendar> calendarFactory, Translations translations, EventsLoop eventsLoop) {
        this.calendarFactory = (Function0<Calendar>) calendarFactory;
        this.translations = translations;
        this.eventsLoop = eventsLoop;
        this.observers = new LinkedHashMap<>();
    }

    @Override
    public void register(String tag, ReaderModel model, Reader reader) {
        // Other models are ignored, so a later forget with their tag finds nothing and does
        // nothing.
        if ((model == ReaderModel.Miura) || (model == ReaderModel.MiuraContactless)) {
            ReaderStateObserver observer;
            synchronized (this) {
                // A duplicate tag throws instead of replacing the old observer; call forget first
                // to register the same tag again.
                if (this.observers.containsKey(tag)) {
                    throw new AssertionError("Reader with tag '" + tag + "' already registered");
                }
                observer = new ReaderStateObserver(tag, reader, this.eventsLoop, this.calendarFactory, this.translations);
                this.observers.put(tag, observer);
            }
            // Called after leaving the synchronized block, so the lock is not held while calling
            // into the reader's state.
            observer.register();
        }
    }

    @Override
    public void forget(String tag) {
        ReaderStateObserver observer;
        synchronized (this) {
            // Removing under the lock and unregistering outside it means an unknown tag yields
            // null and is a no-op.
            observer = this.observers.remove(tag);
        }
        if (observer != null) {
            observer.unregister();
        }
    }

    /**
     * One per reader; it keeps the tag so its timeout can be scheduled under a name unique to that
     * reader.
     */
    public static final class ReaderStateObserver {
        private final Function0<Calendar> calendarFactory;
        private final EventsLoop eventsLoop;
        private final Reader reader;
        private final StateObserver<ReaderState> readerStateObserver;
        private final String tag;
        private final Translations translations;

        public ReaderStateObserver(String tag, Reader reader, EventsLoop eventsLoop, Function0<? extends Calendar> calendarFactory, Translations translations) {
            this.tag = tag;
            this.reader = reader;
            this.eventsLoop = eventsLoop;
            this.calendarFactory = (Function0<Calendar>) calendarFactory;
            this.translations = translations;
            this.readerStateObserver = new StateObserver<ReaderState>() {
                @Override
                public void onNext(ReaderState state) {
                    if (state instanceof TransactionReaderStates.HasFinalAmount) {
                        onHasFinalAmount((TransactionReaderStates.HasFinalAmount) state);
                    } else if (state instanceof State.CardPresented) {
                        onCardPresented((State.CardPresented) state);
                    } else if (state instanceof State.Failed) {
                        onFailure((State.Failed) state);
                    }
                }
            };
        }

        public final void register() {
            // State callbacks are delivered through the events loop given to the fetcher.
            this.reader.getState().addObserver((StateObserver) this.readerStateObserver, this.eventsLoop);
        }

        public final void unregister() {
            this.reader.getState().removeObserver(this.readerStateObserver);
        }

        private final void onHasFinalAmount(TransactionReaderStates.HasFinalAmount state) {
            // The transaction's capabilities choose the path: the contactless start command or the
            // insert-or-swipe command.
            if (state.getInfo().getCapabilities().getHasContactless()) {
                requestContactlessCard(state.getConfiguration(), state.getTransaction());
            } else {
                requestNotContactlessCard(state.getConfiguration(), state.getTransaction());
            }
        }

        private final void onCardPresented(State.CardPresented state) {
            // Only swipe, chip insert and contactless read are expected with a presented card; any
            // other presence state throws AssertionError.
            switch (state.getStats().getCardPresenceState()) {
                case CardSwiped:
                    onSwipeCardPresented(state);
                    return;
                case CardInserted:
                    onChipCardPresented(state);
                    return;
                case CtlsCardRead:
                    onCtlsCardPresented(state);
                    return;
                default:
                    throw new AssertionError("Not allowed in this state");
            }
        }

        private final void onFailure(State.Failed state) {
            // Statuses 67 and 68 send WaitForCard so the reader keeps waiting. Statuses 194 and
            // 195 pass the response as the only descriptor; for example, status 195 with response
            // r sends SetHasDescriptors(id, [r]). Any other status fails, with CanceledByReader
            // only for 65 and CantFetchDescriptors otherwise.
            if ((state.getStatus() == 67) || (state.getStatus() == 68)) {
                this.reader.command(new Commands.WaitForCard(state.getTransaction().getId()));
            } else if ((state.getStatus() == 194) || (state.getStatus() == 195)) {
                this.reader.command(new Commands.SetHasDescriptors(state.getTransaction().getId(), CollectionsKt.listOf(state.getResponse())));
            } else {
                this.reader.command(new Commands.Failed(state.getTransaction().getId(), state.getStatus() == 65 ? new TransactionFailureReason.CanceledByReader(this.translations) : new TransactionFailureReason.CantFetchDescriptors(this.translations)));
            }
        }

        private final void requestContactlessCard(ReaderConfiguration configuration, TransactionInfo transaction) {
            // The context is read before the checks but only matters once the command is known to
            // exist and to be non-empty.
            NamedCommand initTransactionCommand = configuration.getNamedCommands().get("START_CONTACTLESS_TRANSACTION");
            String context = initTransactionCommand != null ? initTransactionCommand.getContext() : null;
            // A missing command or an empty command list is checked before the context, so that
            // case reports NoInitTransactionCommand, never EmptyContext.
            if ((initTransactionCommand == null) || initTransactionCommand.getCommands().isEmpty()) {
                this.reader.command(new Commands.Failed(transaction.getId(), new TransactionFailureReason.NoInitTransactionCommand(this.translations)));
            } else if (context == null) {
                this.reader.command(new Commands.Failed(transaction.getId(), new TransactionFailureReason.EmptyContext(this.translations)));
            } else {
                // Both date and time come from one Calendar instance so they describe the same
                // moment.
                Calendar now = this.calendarFactory.invoke();
                // Only the first command of the named list is used; its builder gets date, time
                // and amount filled in.
                ParametrisedCommand.Builder initTransactionCommandBuilder = initTransactionCommand.getCommands().get(0).builder();
                initTransactionCommandBuilder.param("YYMMDD", CalendarKt.getYYMMDD(now));
                initTransactionCommandBuilder.param("HHMMSS", CalendarKt.getHHMMSS(now));
                initTransactionCommandBuilder.param("AMOUNT", NumericSequence.Companion.of(transaction.getAmount()));
                // No timeout is scheduled on this path, unlike the insert-or-swipe request.
                this.reader.command(new Commands.RequestCard(transaction.getId(), initTransactionCommandBuilder, true));
            }
        }

        private final void requestNotContactlessCard(ReaderConfiguration configuration, TransactionInfo transaction) {
            NamedCommand insertOrSwipeCardCommands = configuration.getNamedCommands().get("INSERT_OR_SWIPE_CARD");
            // Here a missing or empty command reports CantFetchDescriptors, not
            // NoInitTransactionCommand as on the contactless path.
            if ((insertOrSwipeCardCommands == null) || insertOrSwipeCardCommands.getCommands().isEmpty()) {
                this.reader.command(new Commands.Failed(transaction.getId(), new TransactionFailureReason.CantFetchDescriptors(this.translations)));
                return;
            }
            this.reader.command(new Commands.RequestCard(transaction.getId(), insertOrSwipeCardCommands.getCommands().get(0).builder(), false));
            // Including the reader tag keeps the timer names of different readers apart.
            String timeoutTag = "MIURA_DESCRIPTORS_TIMEOUT_" + this.tag;
            // After two minutes the callback sends Timeout for the transaction captured here,
            // whatever state the reader is then in, unless the events loop has dropped the timer.
            eventsLoop.schedule(timeoutTag, 2, TimeUnit.MINUTES, new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    onTimeout();
                    return Unit.INSTANCE;
                }

                public final void onTimeout() {
                    reader.command(new Commands.Timeout(transaction.getId(), new TransactionFailureReason.CanceledByReader(translations)));
                }
            });
        }

        private final void onSwipeCardPresented(State.CardPresented state) {
            // An empty event fails with EmptyCardEvent; otherwise the event bytes become the only
            // descriptor.
            if (state.getCardEvent().length == 0) {
                this.reader.command(new Commands.Failed(state.getTransaction().getId(), new TransactionFailureReason.EmptyCardEvent(this.translations)));
            } else {
                this.reader.command(new Commands.SetHasDescriptors(state.getTransaction().getId(), CollectionsKt.listOf(state.getCardEvent())));
            }
        }

        private final void onChipCardPresented(State.CardPresented state) {
            // A chip card sends an empty descriptor list, and the card event bytes are not used.
            this.reader.command(new Commands.SetHasDescriptors(state.getTransaction().getId(), CollectionsKt.emptyList()));
        }

        private final void onCtlsCardPresented(State.CardPresented state) {
            // Same rule as for a swiped card: an empty event fails, otherwise it becomes the only
            // descriptor.
            if (state.getCardEvent().length == 0) {
                this.reader.command(new Commands.Failed(state.getTransaction().getId(), new TransactionFailureReason.EmptyCardEvent(this.translations)));
            } else {
                this.reader.command(new Commands.SetHasDescriptors(state.getTransaction().getId(), CollectionsKt.listOf(state.getCardEvent())));
            }
        }
    }
}
