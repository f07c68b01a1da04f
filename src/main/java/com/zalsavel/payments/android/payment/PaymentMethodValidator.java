/*
 * The contract for checking whether a payment method may be used for a transaction. validate
 * returns either the shared Ok singleton or a Failed that carries a TransactionFailureReason.
 */
package com.zalsavel.payments.android.payment;

import org.jetbrains.annotations.NotNull;

public interface PaymentMethodValidator {
    @NotNull
    Result validate(@NotNull PaymentMethod paymentMethod, @NotNull TransactionInfo transaction);

    /**
     * The private constructor limits Result to Ok and Failed, so callers can branch with
     * instanceof on exactly two cases.
     */
    abstract class Result {
        public static final class Ok extends Result {
            public static final Ok INSTANCE = new Ok();
            private Ok() {
                super();
            }
        }

        public static final class Failed extends Result {
            @NotNull
            private final TransactionFailureReason reason;

            @NotNull
            public final TransactionFailureReason getReason() {
                return this.reason;
            }

            public Failed(@NotNull TransactionFailureReason reason) {
                super();
                this.reason = reason;
            }
        }

        private Result() {
        }
    }
}
