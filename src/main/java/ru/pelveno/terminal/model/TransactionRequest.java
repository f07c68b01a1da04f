/*
 * Immutable input for a transaction command: amount, type and optional reference, read by
 * TransactionApduCommand when it builds the frame body.
 */
package ru.pelveno.terminal.model;

import ru.pelveno.terminal.protocol.TransactionType;

public class TransactionRequest {

    /**
     * TransactionApduCommand casts this to int before encoding, so only its low 32 bits reach the
     * frame.
     */
    private final long amount;

    private final TransactionType type;

    /**
     * Used only when it has at least 12 characters, and then only its first 12 go into the frame.
     */
    private final String reference;

    public TransactionRequest(long amount, TransactionType type, String reference) {
        this.amount = amount;
        this.type = type;
        this.reference = reference;
    }

    public long getAmount() {
        return amount;
    }

    public TransactionType getType() {
        return type;
    }

    public String getReference() {
        return reference;
    }
}
