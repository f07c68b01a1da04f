/*
 * Shows a thank-you message after a transaction's approved message, then completes the transaction
 * two seconds after the thank-you appears. There is one observer per registered reader.
 * ApprovedMessageShown sends a translated ShowThankYouMessage, and ThankYouMessageShown schedules
 * a Complete command under a per-reader task tag. A disconnect or sleep cancels that pending task.
 * Forgetting a reader unsubscribes it and also cancels the task.
 */
package com.zalsavel.payments.android.payment;

import com.zalsavel.android.commons.state.StateObserver;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.payment.ThankYouMessageCommand.ShowThankYouMessage;
import com.zalsavel.payments.android.payment.ThankYouMessageState.ThankYouMessageShown;
import com.zalsavel.payments.android.payment.TransactionApprovedMessageState.ApprovedMessageShown;
import com.zalsavel.payments.android.payment.TransactionReaderCommands.Complete;
import com.zalsavel.payments.android.readers.core.Reader;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.ReaderState;
import com.zalsavel.payments.android.readers.core.ReaderStateManager;
import com.zalsavel.payments.android.readers.core.Translations;
import com.zalsavel.payments.android.readers.core.Translations.LocaleSource;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ThankYouMessageManager implements ReaderStateManager {
    private final EventsLoop eventsLoop;
    private final Map<String, ReaderStateObserver> observers = new LinkedHashMap();
    private final Translations translations;

    public static final class ReaderStateObserver {
        private final Reader reader;
        private final StateObserver<ReaderState> readerStateObserver = new StateObserver<ReaderState>() {
            @Override
            public void onNext(ReaderState state) {
                // Disconnected and Sleeping are checked first, so a pending completion is
                // cancelled before any message handling. Other state types are ignored.
                if (state instanceof ReaderState.Disconnected || state instanceof ReaderState.Sleeping) {
                    ReaderStateObserver.this.onDisconnected();
                } else if (state instanceof ApprovedMessageShown) {
                    ReaderStateObserver.this.onApprovedMessageShown((ApprovedMessageShown) state);
                } else if (state instanceof ThankYouMessageShown) {
                    ReaderStateObserver.this.onShowingThankYouMessage((ThankYouMessageShown) state);
                }
            }
        };
        /**
         * Names this reader's scheduled completion in the events loop. Scheduling, cancelling on
         * disconnect and cancelling on unregister all address the same task.
         */
        private final String taskTag;
        private final Translations translations;
        private final EventsLoop eventsLoop;

        /**
         * Captures the shown state so the delayed task completes the transaction that was on
         * screen when the task was scheduled.
         */
        final class CompleteTransactionTask extends Lambda<Unit> implements Function0<Unit> {
            final ThankYouMessageShown $state;

            CompleteTransactionTask(ThankYouMessageShown state) {
                super(0);
                this.$state = state;
            }

            public final void completeTransaction() {
                ReaderStateObserver.this.reader.command(new Complete(this.$state.getTransaction().getId()));
            }

            @Override
            public Unit invoke() {
                completeTransaction();
                return Unit.INSTANCE;
            }
        }

        public ReaderStateObserver(String readerTag, Reader reader, Translations translations, EventsLoop eventsLoop) {
            this.reader = reader;
            this.translations = translations;
            this.eventsLoop = eventsLoop;
            // For a reader tagged "r1" the task tag is "thankyou_message_r1", so readers with
            // distinct tags get distinct task tags.
            this.taskTag = "thankyou_message_" + readerTag;
        }

        /**
         * Runs for every ApprovedMessageShown state delivered, using text translated from
         * LocaleSource.Account.
         */
        private final void onApprovedMessageShown(ApprovedMessageShown state) {
            String message = this.translations.translate(LocaleSource.Account, R.string.reader_receipt_thank_you, new Object[0]);
            this.reader.command(new ShowThankYouMessage(state.getTransaction().getId(), message));
        }

        private final void onDisconnected() {
            this.eventsLoop.cancel(this.taskTag);
        }

        /**
         * Complete is sent two seconds later unless onDisconnected or unregister cancels the tag
         * first.
         */
        private final void onShowingThankYouMessage(ThankYouMessageShown state) {
            this.eventsLoop.schedule(this.taskTag, 2L, TimeUnit.SECONDS, new CompleteTransactionTask(state));
        }

        public final void register() {
            this.reader.getState().addObserver(this.readerStateObserver, this.eventsLoop);
        }

        /**
         * Also cancels this reader's pending completion task by its tag.
         */
        public final void unregister() {
            this.reader.getState().removeObserver(this.readerStateObserver);
            this.eventsLoop.cancel(this.taskTag);
        }
    }

    public ThankYouMessageManager(Translations translations, EventsLoop eventsLoop) {
        this.translations = translations;
        this.eventsLoop = eventsLoop;
    }

    /**
     * Throws AssertionError if the tag already has an observer. The new observer receives the tag
     * so its completion task is named per reader.
     */
    @Override
    public void register(String readerTag, ReaderModel model, Reader reader) {
        ReaderStateObserver observer;
        synchronized (this) {
            if (this.observers.containsKey(readerTag)) {
                throw new AssertionError("Reader with tag '" + readerTag + "' already registered");
            }
            observer = new ReaderStateObserver(readerTag, reader, this.translations, this.eventsLoop);
            this.observers.put(readerTag, observer);
        }
        // Subscribing after the synchronized block keeps the lock held only for the map update.
        observer.register();
    }

    /**
     * Unknown tags are ignored. A known tag is removed under the lock, then unsubscribed with its
     * pending task cancelled.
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
