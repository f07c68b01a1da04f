/*
 * Models a card reader's status as one of three kinds, each exposing a tag and the reader's
 * CardReaderInfo through the abstract getters. Connected adds battery, software-update and
 * in-transaction details, Disconnected adds whether the reader is disabled, and Sleeping adds
 * nothing. Each overload that takes a marker resolves a Kotlin default from a bitmask before
 * delegating to the full constructor. Every toString returns only the kind name, so logged states
 * hide reader details.
 */
package com.zalsavel.payments.android.readers;

import com.zalsavel.payments.android.readers.core.CardReaderInfo;
import com.zalsavel.payments.android.readers.core.ReaderBatteryState;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class CardReaderState {
    public abstract CardReaderInfo getInfo();

    public abstract String getTag();

    private CardReaderState() {
    }

    public static final class Connected extends CardReaderState {
        private final ReaderBatteryState batteryState;
        private final CardReaderInfo cardReader;
        private final boolean inTransaction;
        private final String tag;
        private final ReaderSoftwareUpdateState updateState;

        /**
         * All five values are stored as given; only the mask overload below can substitute the
         * default for inTransaction.
         */
        public Connected(String tag, CardReaderInfo cardReaderInfo, ReaderBatteryState readerBatteryState, ReaderSoftwareUpdateState readerSoftwareUpdateState, boolean inTransaction) {
            super(null);
            this.tag = tag;
            this.cardReader = cardReaderInfo;
            this.batteryState = readerBatteryState;
            this.updateState = readerSoftwareUpdateState;
            this.inTransaction = inTransaction;
        }

        public Connected(String tag, CardReaderInfo cardReaderInfo, ReaderBatteryState readerBatteryState, ReaderSoftwareUpdateState readerSoftwareUpdateState, boolean inTransaction, int defaultsMask, DefaultConstructorMarker marker) {
            // Bit 16 marks the fifth parameter as defaulted. With mask 16, the passed
            // inTransaction is ignored and false is stored; with mask 0, it is kept. No other bit
            // is read, so the first four arguments are always used as passed.
            this(tag, cardReaderInfo, readerBatteryState, readerSoftwareUpdateState, (defaultsMask & 16) != 0 ? false : inTransaction);
        }

        public String getTag() {
            return this.tag;
        }

        public CardReaderInfo getInfo() {
            return this.cardReader;
        }

        public final ReaderBatteryState getBatteryState() {
            return this.batteryState;
        }

        public final ReaderSoftwareUpdateState getUpdateState() {
            return this.updateState;
        }

        /**
         * The  suffix comes from Kotlin internal visibility, which limits this
         * getter to the readers module.
         */
        public final boolean getInTransaction() {
            return this.inTransaction;
        }

        /**
         * Like the other kinds, leaves out the tag, battery and update details.
         */
        public String toString() {
            return "Connected";
        }
    }

    public static final class Disconnected extends CardReaderState {
        private final boolean disabled;
        private final CardReaderInfo reader;
        private final String tag;

        public Disconnected(String tag, CardReaderInfo cardReaderInfo, boolean disabled) {
            super(null);
            this.tag = tag;
            this.reader = cardReaderInfo;
            this.disabled = disabled;
        }

        // The Kotlin default: a reader that is not disabled.
        public Disconnected(String tag, CardReaderInfo cardReaderInfo) {
            this(tag, cardReaderInfo, false);
        }

        public Disconnected(String tag, CardReaderInfo cardReaderInfo, boolean disabled, int defaultsMask, DefaultConstructorMarker marker) {
            // Bit 4 marks the third parameter as defaulted. With mask 4, false is stored whatever
            // disabled was; with mask 0, the passed value is kept.
            this(tag, cardReaderInfo, (defaultsMask & 4) != 0 ? false : disabled);
        }

        public String getTag() {
            return this.tag;
        }

        public CardReaderInfo getInfo() {
            return this.reader;
        }

        public final boolean getDisabled() {
            return this.disabled;
        }

        public String toString() {
            return "Disconnected";
        }
    }

    public static final class Sleeping extends CardReaderState {
        private final CardReaderInfo cardReader;
        private final String tag;

        /**
         * Holds only the tag and reader info, so a sleeping state carries no battery, update or
         * transaction details.
         */
        public Sleeping(String tag, CardReaderInfo cardReaderInfo) {
            super(null);
            this.tag = tag;
            this.cardReader = cardReaderInfo;
        }

        public String getTag() {
            return this.tag;
        }

        public CardReaderInfo getInfo() {
            return this.cardReader;
        }

        public String toString() {
            return "Sleeping";
        }
    }

    /**
     * Subclasses pass null here; the marker only selects this overload, which forwards to the
     * private constructor.
     */
    public CardReaderState(DefaultConstructorMarker marker) {
        this();
    }
}
