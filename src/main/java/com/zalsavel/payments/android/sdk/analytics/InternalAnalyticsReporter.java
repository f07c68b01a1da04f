/*
 * Defines the events the card-reader screens can report and report, the single entry point that
 * receives them. Event has a private constructor, so its only subclasses are the five nested here.
 * Four of them carry reader state; ClickedBuyReader carries nothing and exists as one shared
 * instance. Companion.create is the factory that keeps the implementation class behind this
 * interface.
 */
package com.zalsavel.payments.android.sdk.analytics;

import com.zalsavel.payments.android.analytics.Analytics;
import com.zalsavel.payments.android.readers.CardReaderState;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface InternalAnalyticsReporter {
    /**
     * Exposes the companion's single instance, so callers can write
     * InternalAnalyticsReporter.Companion.create(analytics).
     */
    Companion Companion = InternalAnalyticsReporter.Companion.INSTANCE;

    void report(@NotNull Event event);

    abstract class Event {
        /**
         * Being private, this constructor lets only classes declared inside Event extend it, which
         * keeps the type checks in the reporter complete.
         */
        private Event() {
        }

        public static final class ViewedReaderList extends Event {
            private final List<CardReaderState> states;

            public ViewedReaderList(@NotNull List<? extends CardReaderState> states) {
                super();
                // This is an unchecked cast of the caller's list. The list itself is kept rather
                // than copied, so later changes to it show through getStates.
                this.states = (List<CardReaderState>) states;
            }

            @NotNull
            public final List<CardReaderState> getStates() {
                return this.states;
            }
        }

        public static final class ViewedReaderDetails extends Event {
            private final CardReaderState state;

            public ViewedReaderDetails(@NotNull CardReaderState state) {
                super();
                this.state = state;
            }

            @NotNull
            public final CardReaderState getState() {
                return this.state;
            }
        }

        public static final class ViewedForgetPopup extends Event {
            private final CardReaderState state;

            public ViewedForgetPopup(@NotNull CardReaderState state) {
                super();
                this.state = state;
            }

            @NotNull
            public final CardReaderState getState() {
                return this.state;
            }
        }

        public static final class ClickedForgetReader extends Event {
            private final CardReaderState state;

            public ClickedForgetReader(@NotNull CardReaderState state) {
                super();
                this.state = state;
            }

            @NotNull
            public final CardReaderState getState() {
                return this.state;
            }
        }

        public static final class ClickedBuyReader extends Event {
            /**
             * Having no fields, one instance serves every report of this event.
             */
            public static final ClickedBuyReader INSTANCE = new ClickedBuyReader();

            private ClickedBuyReader() {
                super();
            }
        }
    }

    final class Companion {
        static final Companion INSTANCE = new Companion();

        private Companion() {
        }

        @NotNull
        public final InternalAnalyticsReporter create(@NotNull Analytics analytics) {
            // Each call builds a new reporter around the given Analytics.
            return new AnalyticsReporterImpl(analytics);
        }
    }
}
