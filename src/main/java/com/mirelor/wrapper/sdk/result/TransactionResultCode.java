package com.mirelor.wrapper.sdk.result;

/**
 * Outcome of a transaction in the payment app.
 */
public enum TransactionResultCode {
    TRANSACTION_APPROVED,
    TRANSACTION_DECLINED,
    TRANSACTION_INVALID_CONTEXT,
    TRANSACTION_INVALID_AMOUNT,
    TRANSACTION_MISSING_INFORMATION,
    INVALID_COMMAND_LENGTH;

    /** Status codes from the payment app's reply, by position: 0 is the first constant. */
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public TransactionResultCode valueOf(short status) {
            TransactionResultCode[] values = values();
            return status >= 0 && status < values.length ? values[status] : TRANSACTION_MISSING_INFORMATION;
        }
    }
}
