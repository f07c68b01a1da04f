package ru.pelveno.cardreaderlib.readers.host;

/**
 * Transaction type reported back with a TransactionCompletionData.
 */
public enum HostTransactionType {
    PAYMENT,
    CANCEL,
    REFUND,
    RECONCILIATION,
    RECONCILIATION_NOT_CLOSE_DAY,
    REVERSAL_OF_LAST,
    UNKNOWN
}
