package ru.pelveno.cardreaderlib.types;

/**
 * Operations a caller asks a card reader for; each reader maps them to its own request types.
 */
public enum OperationType {
    PAYMENT,
    CANCEL,
    REFUND,
    RECONCILIATION,
    RECONCILIATION_NOT_CLOSE_DAY,
    REVERSAL_OF_LAST,
    ENTER_SERVICE_MENU,
    TRANSACTION_STATUS_RESPONSE
}
