/*
 * Immutable value object that carries a purchase into the payment module: its id, its amount as a
 * long, a transaction reference, gratuity details and three behaviour flags. Every field is final
 * and set once by the constructor, and each getter returns exactly what was passed in.
 */
package com.zalsavel.payments.android.payment;

import java.util.UUID;

final class PurchaseInfoImpl extends PurchaseInfo {
    private final UUID id;
    private final long amount;
    private final TransactionReference reference;
    private final GratuityInfo gratuity;
    private final boolean restartOnTimeout;
    private final boolean instalmentsEnabled;
    private final boolean authInFlowEnabled;

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public long getAmount() {
        return amount;
    }

    @Override
    public TransactionReference getReference() {
        return reference;
    }

    @Override
    public GratuityInfo getGratuity() {
        return gratuity;
    }

    /**
     * The  suffix is Kotlin's JVM name for an internal member of the payment
     * module, so these flags are visible only inside that module.
     */
    @Override
    public boolean getRestartOnTimeout() {
        return restartOnTimeout;
    }

    @Override
    public boolean isInstalmentsEnabled() {
        return instalmentsEnabled;
    }

    @Override
    public boolean isAuthInFlowEnabled() {
        return authInFlowEnabled;
    }

    /**
     * Arguments are stored as given, with no null checks and no range check on amount, so any
     * validation has to happen before this constructor is called.
     */
    public PurchaseInfoImpl(UUID id,
                            long amount,
                            TransactionReference reference,
                            GratuityInfo gratuity,
                            boolean restartOnTimeout,
                            boolean instalmentsEnabled,
                            boolean authInFlowEnabled) {
        this.id = id;
        this.amount = amount;
        this.reference = reference;
        this.gratuity = gratuity;
        this.restartOnTimeout = restartOnTimeout;
        this.instalmentsEnabled = instalmentsEnabled;
        this.authInFlowEnabled = authInFlowEnabled;
    }
}
