/*
 * Models the tip state of a payment as a closed set: the NotRequested and Requested singletons, or
 * a Value that holds an amount.
 */
package com.zalsavel.payments.android.payment;

public abstract class GratuityInfo {
    public static final class NotRequested extends GratuityInfo {
        public static final NotRequested INSTANCE = new NotRequested();
        private NotRequested() {
            super();
        }
    }

    public static final class Requested extends GratuityInfo {
        public static final Requested INSTANCE = new Requested();
        private Requested() {
            super();
        }
    }

    public static final class Value extends GratuityInfo {
        /**
         * The amount is stored as a raw long; this class does not check its unit or range.
         */
        private final long amount;

        public final long getAmount() {
            return this.amount;
        }

        public Value(long amount) {
            super();
            this.amount = amount;
        }
    }

    /**
     * The private constructor limits subclasses to the three nested here.
     */
    private GratuityInfo() {
    }
}
