/*
 * Drives online PIN steps for Miura readers, with one ReaderStateObserver per registered tag and
 * the same register and forget locking as the descriptor fetcher. Commands run one at a time: the
 * first is sent with no replies, and each response state appends its reply and sends the next
 * command. Once the number of replies equals the number of commands, OnlinePinDone is sent with
 * all of them.
 */
package com.zalsavel.payments.android.payment.vendors.miura;

import com.zalsavel.android.commons.state.StateObserver;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.readers.core.Reader;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.ReaderState;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class MiuraPinEntranceManagerImpl implements MiuraPinEntranceManager {
    private final EventsLoop eventsLoop;
    /**
     * Keyed by reader tag, holding only Miura-model readers, with at most one observer per tag;
     * read and changed only under the instance lock.
     */
    private final Map<String, ReaderStateObserver> observers;

    public MiuraPinEntranceManagerImpl(EventsLoop eventsLoop) {
        this.eventsLoop = eventsLoop;
        this.observers = new LinkedHashMap<>();
    }

    @Override
    public void register(String tag, ReaderModel model, Reader reader) {
        // Readers of other models are ignored, and forgetting their tag is a no-op.
        if ((model == ReaderModel.Miura) || (model == ReaderModel.MiuraContactless)) {
            ReaderStateObserver observer;
            synchronized (this) {
                // A duplicate tag throws, so forget must come before registering the same tag
                // again.
                if (this.observers.containsKey(tag)) {
                    throw new AssertionError("Reader with tag '" + tag + "' already registered");
                }
                observer = new ReaderStateObserver(reader);
                this.observers.put(tag, observer);
            }
            // Attached outside the lock; callbacks then run on the given events loop.
            observer.register(this.eventsLoop);
        }
    }

    @Override
    public void forget(String tag) {
        ReaderStateObserver observer;
        synchronized (this) {
            // An unknown tag gives null, so nothing is unregistered.
            observer = this.observers.remove(tag);
        }
        if (observer != null) {
            observer.unregister();
        }
    }

    public static final class ReaderStateObserver {
        private final Reader reader;
        private final StateObserver<ReaderState> readerStateObserver;

        public ReaderStateObserver(Reader reader) {
            this.reader = reader;
            this.readerStateObserver = new StateObserver<ReaderState>() {
                @Override
                public void onNext(ReaderState state) {
                    // Only these two state types are handled; other states are ignored.
                    if (state instanceof State.CheckingOnlinePin) {
                        onCheckingOnlinePin((State.CheckingOnlinePin) state);
                    } else if (state instanceof State.OnlinePinResponse) {
                        onOnlinePinResponse((State.OnlinePinResponse) state);
                    }
                }
            };
        }

        public final void register(EventsLoop eventsLoop) {
            this.reader.getState().addObserver((StateObserver) this.readerStateObserver, eventsLoop);
        }

        public final void unregister() {
            this.reader.getState().removeObserver(this.readerStateObserver);
        }

        private final void onCheckingOnlinePin(State.CheckingOnlinePin state) {
            // A context equal to "onlinePin" starts with the first command and no replies, and
            // needs at least one command or get(0) throws. Any other context, including null,
            // sends the whole list to online authorisation.
            if (Intrinsics.areEqual(state.getTransactionConfig().getContext(), "onlinePin")) {
                this.reader.command(new Command.RunOnlinePinCommand(state.getTransaction().getId(), state.getCommands().get(0), CollectionsKt.emptyList()));
            } else {
                this.reader.command(new Command.RunOnlineAuth(state.getTransaction().getId(), state.getCommands(), state.getTransactionConfig()));
            }
        }

        private final void onOnlinePinResponse(State.OnlinePinResponse state) {
            // For example, with 3 commands, earlier replies [r1] and new reply r2, the list
            // becomes [r1, r2]. Its size 2 is below 3, so command index 2 is sent with [r1, r2];
            // reply r3 then brings the size to 3 and sends OnlinePinDone([r1, r2, r3]).
            List<byte[]> responses = CollectionsKt.plus(state.getResponses(), state.getResponse());
            // The reply count is also the index of the first command not yet answered.
            if (responses.size() < state.getCommands().size()) {
                this.reader.command(new Command.RunOnlinePinCommand(state.getTransaction().getId(), state.getCommands().get(responses.size()), responses));
            } else {
                this.reader.command(new Command.OnlinePinDone(state.getTransaction().getId(), responses));
            }
        }
    }
}
