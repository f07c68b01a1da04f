/*
 * Transaction kinds with their one-byte codes. TransactionApduCommand writes the code as a single
 * byte in the transaction body.
 */
package ru.pelveno.terminal.protocol;

/**
 * Supported types of the transactions.
 */
public enum TransactionType {

    PAYMENT(0x01),

    REFUND(0x03),

    RECONCILIATION(0x07),

    ENTER_SERVICE_MENU(0x0b),

    REVERSE_LAST_PAYMENT(0x0d);

    private final byte code;

    TransactionType(int code) {
        this.code = (byte) code;
    }

    public byte getCode() {
        return code;
    }
}
