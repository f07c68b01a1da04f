/*
 * Drives the card-removal step after a transaction is approved, with one observer per registered
 * reader. Each observer reacts to its reader's states on the shared events loop. An approved chip
 * payment requests card status, and other approved methods mark the card removed at once. A status
 * showing the card still inserted displays a translated message, and a status without it marks the
 * card removed. The tag-keyed map pairs register with forget, so each tag has at most one
 * observer.
 */
package com.zalsavel.payments.android.payment;

import com.zalsavel.android.commons.state.StateObserver;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.payment.RemoveCardCommand.GetCardStatus;
import com.zalsavel.payments.android.payment.RemoveCardCommand.SetCardIsRemoved;
import com.zalsavel.payments.android.payment.RemoveCardCommand.ShowRemoveCardMessage;
import com.zalsavel.payments.android.payment.RemoveCardState.CardStatus;
import com.zalsavel.payments.android.payment.RemoveCardState.RemoveCardMessageShown;
import com.zalsavel.payments.android.payment.RemoveCardState.WaitingCardStatus;
import com.zalsavel.payments.android.payment.TransactionReaderStates.Approved;
import com.zalsavel.payments.android.readers.core.CardPresenceState;
import com.zalsavel.payments.android.readers.core.Reader;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.ReaderState;
import com.zalsavel.payments.android.readers.core.ReaderStateManager;
import com.zalsavel.payments.android.readers.core.Translations;
import com.zalsavel.payments.android.readers.core.Translations.LocaleSource;

import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoveCardMessageManager implements ReaderStateManager {
    private final EventsLoop eventsLoop;
    /**
     * Guarded by this manager's monitor; maps each reader tag to its observer.
     */
    private final Map<String, ReaderStateObserver> observers = new LinkedHashMap();
    private final Translations translations;

    public static final class ReaderStateObserver {
        private final Reader reader;
        private final StateObserver<ReaderState> readerStateObserver = new StateObserver<ReaderState>() {
            @Override
            public void onNext(ReaderState state) {
                // Approved is checked first, so a state implementing several of these types
                // reaches only onTransactionApproved. States of any other type are ignored.
                if (state instanceof Approved) {
                    ReaderStateObserver.this.onTransactionApproved((Approved) state);
                } else if (state instanceof CardStatus) {
                    ReaderStateObserver.this.onCardStatus((CardStatus) state);
                } else if (state instanceof RemoveCardMessageShown) {
                    ReaderStateObserver.this.onRemoveCardMessageShown((RemoveCardMessageShown) state);
                }
            }
        };
        private final Translations translations;

        public ReaderStateObserver(Reader reader, Translations translations) {
            this.reader = reader;
            this.translations = translations;
        }

        /**
         * CardInserted shows the purchase-approved text as the removal prompt. Any other presence
         * state counts as removed, so SetCardIsRemoved is sent immediately.
         */
        private final void onCardStatus(CardStatus state) {
            if (state.getStats().getCardPresenceState() == CardPresenceState.CardInserted) {
                String message = this.translations.translate(LocaleSource.Account, R.string.reader_display_purchase_approved, new Object[0]);
                this.reader.command(new ShowRemoveCardMessage(state.getTransaction().getId(), message));
                return;
            }
            this.reader.command(new SetCardIsRemoved(state.getTransaction().getId()));
        }

        /**
         * While the card stays inserted nothing is sent. The first report without CardInserted
         * marks the card removed.
         */
        private final void onRemoveCardMessageShown(RemoveCardMessageShown state) {
            if (state.getStats().getCardPresenceState() != CardPresenceState.CardInserted) {
                this.reader.command(new SetCardIsRemoved(state.getTransaction().getId()));
            }
        }

        /**
         * WaitingCardStatus is itself an Approved state. Without this early return, GetCardStatus
         * would be sent again while a status request is already pending.
         */
        private final void onTransactionApproved(Approved state) {
            if (state instanceof WaitingCardStatus) {
                return;
            }
            // Chip payments query card status; every other method skips the check and is marked
            // removed at once.
            if (state.getTransactionConfig().getMethod() == PaymentMethod.Chip) {
                this.reader.command(new GetCardStatus(state.getTransaction().getId()));
            } else {
                this.reader.command(new SetCardIsRemoved(state.getTransaction().getId()));
            }
        }

        public final void register(EventsLoop eventsLoop) {
            this.reader.getState().addObserver(this.readerStateObserver, eventsLoop);
        }

        public final void unregister() {
            this.reader.getState().removeObserver(this.readerStateObserver);
        }
    }

    public RemoveCardMessageManager(Translations translations, EventsLoop eventsLoop) {
        this.translations = translations;
        this.eventsLoop = eventsLoop;
    }

    /**
     * Throws AssertionError if the tag already has an observer, and leaves that observer
     * untouched.
     */
    @Override
    public void register(String readerTag, ReaderModel model, Reader reader) {
        ReaderStateObserver observer;
        synchronized (this) {
            if (this.observers.containsKey(readerTag)) {
                throw new AssertionError("Reader with tag '" + readerTag + "' already registered");
            }
            observer = new ReaderStateObserver(reader, this.translations);
            this.observers.put(readerTag, observer);
        }
        // Subscribing after the synchronized block keeps the lock held only for the map update.
        observer.register(this.eventsLoop);
    }

    /**
     * Unknown or already forgotten tags are ignored. A known tag is removed under the lock and
     * then unsubscribed outside it.
     */
    @Override
    public void forget(String readerTag) {
        ReaderStateObserver removed;
        synchronized (this) {
            removed = this.observers.remove(readerTag);
        }
        if (removed != null) {
            removed.unregister();
        }
    }
}
