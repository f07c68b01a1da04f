/*
 * An immutable value describing one installment choice: an id, a card type and a number of
 * installments.
 */
package com.zalsavel.payments.android.payment;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("WeakerAccess")
public final class InstallmentOption {
    @NotNull
    private final UUID id;
    @NotNull
    private final CardType cardType;
    private final int installments;

    @SuppressWarnings("WeakerAccess")
    @NotNull
    public final UUID getId() {
        return this.id;
    }

    @SuppressWarnings("WeakerAccess")
    @NotNull
    public final CardType getCardType() {
        return this.cardType;
    }

    public final int getInstallments() {
        return this.installments;
    }

    public InstallmentOption(@NotNull UUID id, @NotNull CardType cardType, int installments) {
        this.id = id;
        this.cardType = cardType;
        this.installments = installments;
    }

    /**
     * Assigns a fresh random id, so two options built from the same card type and count still
     * differ by id.
     */
    public InstallmentOption(@NotNull CardType cardType, int installments) {
        this(UUID.randomUUID(), cardType, installments);
    }

    /**
     * The id is left out, so options that differ only by id print identically.
     */
    @NotNull
    public String toString() {
        return "InstallmentOption(" + this.cardType + ", " + this.installments + ")";
    }
}
