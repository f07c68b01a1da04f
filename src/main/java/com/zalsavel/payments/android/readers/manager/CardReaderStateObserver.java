/*
 * Defines the contract for an object that follows one card reader and exposes its condition as a
 * CardReaderState, along with the actions it accepts and a factory that builds it. Callers read
 * getState and send Action values to action. FACTORY.create passes every argument straight to
 * CardReaderStateObserverImpl, so the tag, reader, storage, translations, reporter and events loop
 * chosen here are the ones that implementation works with.
 */
package com.zalsavel.payments.android.readers.manager;

import com.zalsavel.android.commons.state.State;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.readers.CardReaderState;
import com.zalsavel.payments.android.readers.core.CardReaderInfo;
import com.zalsavel.payments.android.readers.core.Reader;
import com.zalsavel.payments.android.readers.core.ReaderState;
import com.zalsavel.payments.android.readers.core.Translations;
import com.zalsavel.payments.android.readers.storage.ReadersStorage;
import com.zalsavel.payments.android.readers.update.ReaderUpdateAnalyticsReporter;

import org.jetbrains.annotations.NotNull;

public interface CardReaderStateObserver {

    Factory FACTORY = Factory.INSTANCE;

    @NotNull
    Reader getReader();

    @NotNull
    State<CardReaderState> getState();

    void action(@NotNull Action action);

    /**
     * The private constructor limits subclasses to classes declared inside this interface; here
     * those are the three below, which is why the implementation can branch over exactly these
     * cases.
     */
    abstract class Action {

        private Action() {
        }

        /**
         * Wraps one state report coming from the reader so it can travel the same action path as
         * external requests.
         */
        public static final class StateChanged extends Action {

            @NotNull
            private final ReaderState state;

            public StateChanged(@NotNull ReaderState state) {
                this.state = state;
            }

            @NotNull
            public ReaderState getState() {
                return state;
            }
        }

        /**
         * Destroy and Reconnect carry no data, so each is a single shared instance.
         */
        public static final class Destroy extends Action {

            public static final Destroy INSTANCE = new Destroy();

            private Destroy() {
            }
        }

        public static final class Reconnect extends Action {

            public static final Reconnect INSTANCE = new Reconnect();

            private Reconnect() {
            }
        }
    }

    public static final class Factory {

        static final Factory INSTANCE = new Factory();

        private Factory() {
        }

        /**
         * Builds a new observer on each call. The observer registers itself with the reader's
         * state as part of construction.
         */
        @NotNull
        public final CardReaderStateObserver create(@NotNull final String tag,
                                                    @NotNull final CardReaderInfo cardReaderInfo,
                                                    @NotNull Reader reader,
                                                    @NotNull ReadersStorage storage,
                                                    @NotNull Translations translations,
                                                    @NotNull ReaderUpdateAnalyticsReporter reporter,
                                                    @NotNull final EventsLoop eventsLoop) {
            return new CardReaderStateObserverImpl(tag, cardReaderInfo, reader, storage, translations, reporter, eventsLoop);
        }
    }
}
