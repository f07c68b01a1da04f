/*
 * Immutable holder for a single string, delivered through TransactionCallback.onMessage.
 */
package ru.pelveno.terminal.model;

public class TerminalId {

    private final String value;

    public TerminalId(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
