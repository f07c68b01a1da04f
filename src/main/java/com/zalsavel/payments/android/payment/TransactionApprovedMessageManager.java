/*
 * Keeps one reader state observer per registered reader tag and uses it to drive the
 * approved-message step after a card is removed. register creates and stores the observer under
 * the manager's lock, then subscribes it to the reader's state outside the lock; forget removes it
 * and unsubscribes. Each observer reacts to CardIsRemoved by sending reader commands, and for
 * contactless payments schedules a delayed follow-up on the shared events loop under a per-reader
 * task tag that disconnect, sleep or unregister cancel.
 */
package com.zalsavel.payments.android.payment;

import com.zalsavel.android.commons.state.StateObserver;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.readers.core.Reader;
import com.zalsavel.payments.android.readers.core.ReaderCommand;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.ReaderState;
import com.zalsavel.payments.android.readers.core.ReaderStateManager;
import com.zalsavel.payments.android.readers.core.Translations;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

public final class TransactionApprovedMessageManager implements ReaderStateManager {
  /**
   * Keyed by reader tag; guarded by synchronized(this) in register and forget because
   * LinkedHashMap itself is not thread-safe.
   */
  private final Map<String, ReaderStateObserver> observers;

  private final Translations translations;

  private final EventsLoop eventsLoop;

  /**
   * The model argument is not read; only the tag, reader and shared translations and events loop
   * build the observer.
   */
  public void register(@NotNull String tag, @NotNull final ReaderModel model,
      @NotNull final Reader reader) {
    TransactionApprovedMessageManager.ReaderStateObserver observer;
    synchronized (this) {
      if (observers.containsKey(tag)) {
        // A tag can be registered only once; call forget before registering the same tag again,
        // otherwise AssertionError is thrown.
        throw new AssertionError("Reader with tag '" + tag + "' already registered");
      } else {
        observer = new TransactionApprovedMessageManager.ReaderStateObserver(tag, reader, translations, eventsLoop);
        observers.put(tag, observer);
      }
    }
    // Subscribing happens after the lock is released, so the manager's monitor is not held while
    // the reader's state is touched.
    observer.register();
  }

  public void forget(@NotNull String tag) {
    TransactionApprovedMessageManager.ReaderStateObserver observer;
    synchronized (this) {
      observer = observers.remove(tag);
    }
    // forget on an unknown or already forgotten tag finds nothing and does nothing.
    if (observer != null) {
      observer.unregister();
    }
  }

  public TransactionApprovedMessageManager(@NotNull Translations translations,
      @NotNull EventsLoop eventsLoop) {
    this.translations = translations;
    this.eventsLoop = eventsLoop;
    observers = (Map<String, TransactionApprovedMessageManager.ReaderStateObserver>) new LinkedHashMap();
  }

  public static final class ReaderStateObserver {
    private final StateObserver<ReaderState> readerStateObserver;

    private final Reader reader;

    private final Translations translations;

    private final EventsLoop eventsLoop;

    private final String taskTag;

    /**
     * For any method other than Contactless the message is marked shown at once; for Contactless
     * the translated approved message is shown first and the mark follows after the scheduled
     * delay.
     */
    private final void onCardIsRemoved(RemoveCardState.CardIsRemoved state) {
      if (state.getTransactionConfig().getMethod() != PaymentMethod.Contactless) {
        reader.command(new TransactionApprovedMessageCommand.SetApprovedMessageShown(state.getTransaction().getId()));
      } else {
        String message = translations.translate(Translations.LocaleSource.Account, R.string.reader_display_purchase_approved_no_card, new Object[0]);
        reader.command(new TransactionApprovedMessageCommand.ShowApprovedMessage(state.getTransaction().getId(), message));
        // Keep the approved message on the display for a while before marking it as shown
        eventsLoop.schedule(taskTag, 1500, TimeUnit.MILLISECONDS, new Function0<Unit>() {
          public Unit invoke() {
            reader.command(new TransactionApprovedMessageCommand.SetApprovedMessageShown(state.getTransaction().getId()));
            return Unit.INSTANCE;
          }
        });
      }
    }

    /**
     * Cancels the pending delayed mark, if any, so no command goes to a reader that has
     * disconnected or gone to sleep.
     */
    private final void onDisconnected() {
      eventsLoop.cancel(taskTag);
    }

    public final void register() {
      reader.getState().addObserver(readerStateObserver, eventsLoop);
    }

    /**
     * Removes the state subscription before cancelling the task, so a late state event cannot
     * schedule a new delayed mark after the cancel.
     */
    public final void unregister() {
      reader.getState().removeObserver(readerStateObserver);
      eventsLoop.cancel(taskTag);
    }

    public ReaderStateObserver(@NotNull final String tag, @NotNull final Reader reader,
        @NotNull Translations translations, @NotNull EventsLoop eventsLoop) {
      this.reader = reader;
      this.translations = translations;
      this.eventsLoop = eventsLoop;
      // Tags are unique in the manager's map, so for tag "r1" the task tag "completed_message_r1"
      // is unique per reader and cancelling it never touches another reader's task.
      this.taskTag = "completed_message_" + tag;
      this.readerStateObserver = new StateObserver<ReaderState>() {
        // Only Disconnected, Sleeping and CardIsRemoved states are acted on; every other state is
        // ignored.
        public void onNext(ReaderState t) {
          if (t instanceof ReaderState.Disconnected ||
              t instanceof ReaderState.Sleeping) {
            onDisconnected();
          } else if (t instanceof RemoveCardState.CardIsRemoved) {
            onCardIsRemoved((RemoveCardState.CardIsRemoved) t);
          }
        }
      };
    }
  }
}
