/*
 * Defines the Miura-specific states and commands of the transaction initializer contract. States
 * expose reader data as raw byte arrays and lists of byte arrays, and InitializationFailed adds an
 * int status. Each Command subclass holds a transaction UUID plus what its step needs: raw events,
 * a ParametrisedCommand builder, a TransactionConfig, a display message, a failure reason or an
 * approval payload. Fields are final, but getters return the stored arrays and lists as is, so
 * they stay shared with whoever built the command. No logic runs here.
 */
package com.zalsavel.payments.android.payment.vendors.miura;

import com.zalsavel.payments.android.payment.TransactionApprovedPayload;
import com.zalsavel.payments.android.payment.TransactionConfig;
import com.zalsavel.payments.android.payment.TransactionFailureReason;
import com.zalsavel.payments.android.payment.TransactionsInitializer;
import com.zalsavel.payments.android.readers.core.ParametrisedCommand;
import com.zalsavel.payments.android.readers.core.ReaderCommand;

import java.util.List;
import java.util.UUID;

import kotlin.jvm.internal.DefaultConstructorMarker;

public interface MiuraTransactionInitializer extends TransactionsInitializer {

    /**
     * All but InitializationFailed extend Initializing and keep data as raw byte[] rather than
     * parsed values.
     */
    public interface State extends TransactionsInitializer.State {
        /**
         * Pairs a raw response with the TransactionConfig in effect for the swipe.
         */
        public interface SwipeTransactionStarted extends Initializing {
            byte[]getResponse();
            TransactionConfig getTransactionConfig();

        }

        /**
         * Holds a single card event, not a list, unlike the three info states below.
         */
        public interface ReadingCard extends Initializing {
            byte[]getCardEvent();

        }

        /**
         * SoftwareInfo, BatteryInfo and HardwareInfo share one shape, a response plus a list of
         * events; only the interface type tells them apart.
         */
        public interface SoftwareInfo extends Initializing {
            byte[]getResponse();
            List<byte[]> getEvents();
        }

        public interface BatteryInfo extends Initializing {
            byte[]getResponse();
            List<byte[]> getEvents();
        }

        public interface HardwareInfo extends Initializing {
            byte[]getResponse();
            List<byte[]> getEvents();
        }

        /**
         * Extends the generic failed state with an int status code.
         */
        public interface InitializationFailed extends TransactionsInitializer.State.InitializationFailed {
            int getStatus();
        }
    }

    /**
     * Base of the reader commands; it holds no data itself, and each nested subclass carries its
     * own transaction id.
     */
    public abstract static class Command implements ReaderCommand {

        /**
         * Ties a TransactionFailureReason to the transaction it ends.
         */
        public static final class Failed extends Command {
            private final TransactionFailureReason reason;
            private final UUID transactionId;

            public final TransactionFailureReason getReason() {
                return this.reason;
            }

            public final UUID getTransactionId() {
                return this.transactionId;
            }

            /**
             * Neither argument is checked, so a null is stored as given.
             */
            public Failed(UUID transactionId, TransactionFailureReason reason) {
                super((DefaultConstructorMarker)null);
                this.transactionId = transactionId;
                this.reason = reason;
            }
        }

        /**
         * The events list is stored by reference, so later changes by the caller show through
         * getEvents.
         */
        public static final class FetchBatteryState extends Command {
            private final List<byte[]> events;
            private final UUID transactionId;

            public final List<byte[]> getEvents() {
                return this.events;
            }

            public final UUID getTransactionId() {
                return this.transactionId;
            }

            public FetchBatteryState(UUID transactionId, List<byte[]> events) {
                super((DefaultConstructorMarker)null);
                this.transactionId = transactionId;
                this.events = events;
            }
        }

        /**
         * Same fields as FetchBatteryState and FetchInfo; only the class distinguishes the three.
         */
        public static final class DoSoftReset extends Command {
            private final List<byte[]> events;
            private final UUID transactionId;

            public final List<byte[]> getEvents() {
                return this.events;
            }

            public final UUID getTransactionId() {
                return this.transactionId;
            }

            public DoSoftReset(UUID transactionId, List<byte[]> events) {
                super((DefaultConstructorMarker)null);
                this.transactionId = transactionId;
                this.events = events;
            }
        }

        public static final class FetchInfo extends Command {
            private final List<byte[]> events;
            private final UUID transactionId;

            public final List<byte[]> getEvents() {
                return this.events;
            }

            public final UUID getTransactionId() {
                return this.transactionId;
            }

            public FetchInfo(UUID transactionId, List<byte[]> events) {
                super((DefaultConstructorMarker)null);
                this.transactionId = transactionId;
                this.events = events;
            }
        }

        /**
         * Its byte list is named responses, where the sibling commands use events.
         */
        public static final class AuthRequired extends Command {
            private final TransactionConfig config;
            private final String message;
            private final List<byte[]> responses;
            private final UUID transactionId;

            public final TransactionConfig getConfig() {
                return this.config;
            }

            public final String getMessage() {
                return this.message;
            }

            public final List<byte[]> getResponses() {
                return this.responses;
            }

            public final UUID getTransactionId() {
                return this.transactionId;
            }

            /**
             * Each argument lands in the field of the same name without copying.
             */
            public AuthRequired(UUID transactionId, String message, TransactionConfig config, List<byte[]> responses) {
                super((DefaultConstructorMarker)null);
                this.transactionId = transactionId;
                this.message = message;
                this.config = config;
                this.responses = responses;
            }
        }

        /**
         * Carries one raw card event, the same single-event shape the ReadingCard state exposes.
         */
        public static final class ShowReadingCardMessage extends Command {
            private final byte[] cardEvent;
            private final String message;
            private final UUID transactionId;

            public final byte[] getCardEvent() {
                return this.cardEvent;
            }

            public final String getMessage() {
                return this.message;
            }

            public final UUID getTransactionId() {
                return this.transactionId;
            }

            public ShowReadingCardMessage(UUID transactionId, String message, byte[] cardEvent) {
                super((DefaultConstructorMarker)null);
                this.transactionId = transactionId;
                this.message = message;
                this.cardEvent = cardEvent;
            }
        }

        /**
         * Names its identifier id rather than transactionId, and carries a
         * TransactionApprovedPayload instead of raw bytes.
         */
        public static final class SkipOnlineAuth extends Command {
            private final TransactionConfig config;
            private final UUID id;
            private final TransactionApprovedPayload payload;

            public final TransactionConfig getConfig() {
                return this.config;
            }

            public final UUID getId() {
                return this.id;
            }

            public final TransactionApprovedPayload getPayload() {
                return this.payload;
            }

            public SkipOnlineAuth(UUID id, TransactionConfig config, TransactionApprovedPayload payload) {
                super((DefaultConstructorMarker)null);
                this.id = id;
                this.config = config;
                this.payload = payload;
            }
        }

        /**
         * Stores the ParametrisedCommand.Builder itself, not a built command.
         */
        public static final class StartSwipeTransaction extends Command {
            private final ParametrisedCommand.Builder command;
            private final TransactionConfig config;
            private final UUID transactionId;

            public final ParametrisedCommand.Builder getCommand() {
                return this.command;
            }

            public final TransactionConfig getConfig() {
                return this.config;
            }

            public final UUID getTransactionId() {
                return this.transactionId;
            }

            public StartSwipeTransaction(UUID transactionId, ParametrisedCommand.Builder command, TransactionConfig config) {
                super((DefaultConstructorMarker)null);
                this.transactionId = transactionId;
                this.command = command;
                this.config = config;
            }
        }

        /**
         * The widest command: id, config, command builder, message and events.
         */
        public static final class StartEmvTransaction extends Command {
            private final ParametrisedCommand.Builder command;
            private final List<byte[]> events;
            private final String message;
            private final TransactionConfig transactionConfig;
            private final UUID transactionId;

            public final ParametrisedCommand.Builder getCommand() {
                return this.command;
            }

            public final List<byte[]> getEvents() {
                return this.events;
            }

            public final String getMessage() {
                return this.message;
            }

            public final TransactionConfig getTransactionConfig() {
                return this.transactionConfig;
            }

            public final UUID getTransactionId() {
                return this.transactionId;
            }

            /**
             * Takes transactionConfig before the builder, while StartSwipeTransaction takes the
             * builder first; the two are distinct types, so swapped arguments fail to compile.
             */
            public StartEmvTransaction(UUID transactionId, TransactionConfig transactionConfig, ParametrisedCommand.Builder command, String message, List<byte[]> events) {
                super((DefaultConstructorMarker)null);
                this.transactionId = transactionId;
                this.transactionConfig = transactionConfig;
                this.command = command;
                this.message = message;
                this.events = events;
            }
        }

        /**
         * Private, so subclasses go through the marker overload below.
         */
        private Command() {
        }

        /**
         * Every subclass passes null here; the marker is never read and only selects this
         * overload.
         */
        public Command(DefaultConstructorMarker marker) {
            this();
        }
    }
}
