/*
 * Shows a canceled message on a reader when its transaction is declined, then completes the
 * transaction two seconds after the message is shown. The manager keeps one ReaderStateObserver
 * per tag: register creates and subscribes one, and forget removes and unsubscribes it. Each
 * observer reacts to reader states on the events loop. Declined sends the show-message command,
 * PaymentCanceledMessageShown schedules the Complete command, and Disconnected or Sleeping cancels
 * the pending task. Each observer schedules its task under a key built from its own tag, so
 * cancelling one reader's task does not touch another's.
 */
package com.zalsavel.payments.android.payment;

import com.zalsavel.android.commons.state.StateObserver;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.readers.core.Reader;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.ReaderState;
import com.zalsavel.payments.android.readers.core.ReaderStateManager;
import com.zalsavel.payments.android.readers.core.Translations;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

@SuppressWarnings("WeakerAccess")
public final class PaymentCanceledMessageManager implements ReaderStateManager {

    /**
     * Holds the state subscription and the delayed completion task for one registered reader.
     */
    public static final class ReaderStateObserver {
        @NotNull
        private final Reader reader;
        @NotNull
        private final Translations translations;
        @NotNull
        private final EventsLoop eventsLoop;
        @NotNull
        private final StateObserver<ReaderState> readerStateObserver;
        /**
         * The key used to schedule and cancel this reader's task on the events loop; it is derived
         * from the reader tag.
         */
        @NotNull
        private final String taskTag;

        public final void register() {
            this.reader.getState().addObserver(this.readerStateObserver, this.eventsLoop);
        }

        /**
         * The subscription is removed first, so no new state can schedule a task. Then any task
         * already pending is cancelled.
         */
        public final void unregister() {
            this.reader.getState().removeObserver(this.readerStateObserver);
            eventsLoop.cancel(taskTag);
        }

        /**
         * The text is translated with the account locale and sent with the declined transaction's
         * id.
         */
        private final void onDeclined(TransactionReaderStates.Declined state) {
            String message = this.translations
                    .translate(Translations.LocaleSource.Account,
                            R.string.reader_display_purchase_aborted, new Object[0]);
            this.reader
                    .command(
                            new PaymentCanceledMessageCommand.ShowPaymentCanceledMessage(state.getTransaction()
                                    .getId(), message
                            )
                    );
        }

        private final void onShowingPaymentCanceledMessage(final PaymentCanceledMessageState.PaymentCanceledMessageShown state) {
            // Completes the transaction once the canceled message has been displayed for a while
            final class ShowPaymentCanceledMessageTask extends Lambda<Unit> implements Function0<Unit> {
                public final Unit invoke() {
                    complete();
                    return Unit.INSTANCE;
                }

                public final void complete() {
                    reader
                            .command(
                                    new TransactionReaderCommands.Complete(state.getTransaction()
                                                    .getId()
                                            )
                            );
                }

                ShowPaymentCanceledMessageTask() {
                    super(0);
                }
            }

            // Scheduling under taskTag lets onDisconnected and unregister cancel the task. A
            // message shown at t=0 leads to Complete at about t=2s unless the reader disconnects
            // or sleeps first.
            eventsLoop.schedule(taskTag,
                    2L,
                    TimeUnit.SECONDS,
                    new ShowPaymentCanceledMessageTask());
        }

        /**
         * Cancelling the pending task keeps Complete from being sent to a reader that disconnected
         * or went to sleep.
         */
        private final void onDisconnected() {
            eventsLoop.cancel(taskTag);
        }

        public ReaderStateObserver(@NotNull String tag, @NotNull Reader reader,
                                   @NotNull Translations translations,
                                   @NotNull EventsLoop eventsLoop) {
            this.reader = reader;
            this.translations = translations;
            this.eventsLoop = eventsLoop;
            // For example, tag "A" gives "payment_canceled_message_A".
            this.taskTag = "payment_canceled_message_" + tag;
            this.readerStateObserver = new StateObserver<ReaderState>() {
                public void onNext(@NotNull ReaderState state) {
                    // Disconnect and sleep are checked first; any state matching none of the three
                    // branches is ignored.
                    if (state instanceof ReaderState.Disconnected
                            || state instanceof ReaderState.Sleeping) {
                        onDisconnected();
                    } else if (state instanceof TransactionReaderStates.Declined) {
                        onDeclined((TransactionReaderStates.Declined) state);
                    } else if (state instanceof PaymentCanceledMessageState.PaymentCanceledMessageShown) {
                        onShowingPaymentCanceledMessage((PaymentCanceledMessageState.PaymentCanceledMessageShown) state);
                    }
                }
            };
        }
    }

    private final Translations translations;
    private final EventsLoop eventsLoop;

    /**
     * An insertion-ordered map from tag to observer, read and written only inside
     * synchronized(this).
     */
    private final Map<String, ReaderStateObserver> observers = new LinkedHashMap();

    /**
     * The map is updated under the lock, but observer.register() runs after the lock is released.
     */
    public void register(@NotNull String tag, @NotNull ReaderModel readerModel,
                         @NotNull Reader reader) {
        ReaderStateObserver observer;
        synchronized (this) {
            Map observerMap = this.observers;

            // A tag may be registered only once. A second register without a forget throws
            // AssertionError and leaves the existing observer in place.
            if (!observerMap.containsKey(tag)) {
                ReaderStateObserver created = new ReaderStateObserver(tag,
                        reader,
                        this.translations,
                        this.eventsLoop);
                this.observers.put(tag, created);
                observer = created;
            } else {
                StringBuilder message = (new StringBuilder()).append(
                        "Reader with tag '").append(tag).append("' already registered");
                throw new AssertionError(message.toString());
            }
        }

        observer.register();
    }

    public void forget(@NotNull String tag) {
        ReaderStateObserver observer;
        synchronized (this) {
            Map observerMap = this.observers;
            // Forgetting an unknown tag gives null, and the method then does nothing.
            Object removed = observerMap.remove(tag);
            observer = (ReaderStateObserver) removed;
        }

        // Unregistering happens outside the lock, after the entry has been removed from the map.
        if (observer != null) {
            observer.unregister();
        }
    }

    public PaymentCanceledMessageManager(@NotNull Translations translations,
                                         @NotNull EventsLoop eventsLoop) {
        this.translations = translations;
        this.eventsLoop = eventsLoop;
    }
}
