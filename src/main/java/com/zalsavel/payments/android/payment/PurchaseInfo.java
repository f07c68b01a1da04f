/*
 * Read-only view of a purchase: its id, amount, reference, gratuity, and flags for restarting on
 * timeout, auth in flow and instalments. Companion.create is the factory, which passes its
 * arguments in the same order to a PurchaseInfoImpl.
 */
package com.zalsavel.payments.android.payment;

import java.util.UUID;

/**
 * An immutable description of a purchase. Members ending in  are Kotlin internal
 * to the payment module.
 */
public abstract class PurchaseInfo {
    /**
     * The Companion instance exists alongside the static create so callers can reach the factory
     * through either form.
     */
    public static final Companion Companion = new Companion();

    public abstract UUID getId();

    public abstract long getAmount();

    public abstract TransactionReference getReference();

    public abstract GratuityInfo getGratuity();

    public abstract boolean getRestartOnTimeout();

    public abstract boolean isAuthInFlowEnabled();

    public abstract boolean isInstalmentsEnabled();

    public static final class Companion {
        private Companion() {
        }

        public static PurchaseInfo create(
                UUID id,
                long amount,
                TransactionReference reference,
                GratuityInfo gratuity,
                boolean restartOnTimeout,
                boolean authInFlowEnabled,
                boolean instalmentsEnabled
        ) {
            return new PurchaseInfoImpl(id, amount, reference, gratuity, restartOnTimeout, authInFlowEnabled, instalmentsEnabled);
        }
    }
}
