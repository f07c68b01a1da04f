/*
 * Immutable snapshot of a transaction: id, amount, currency, reference, gratuity, installment
 * choice, card entry status, a canceled mark and three flags. The mutate overloads and
 * markCanceled each build a new instance that copies every field through the getters and replaces
 * only what that method is about. Id, currency and reference are carried into every such copy
 * unchanged, so successive snapshots of one transaction keep the same identity.
 */
package com.zalsavel.payments.android.payment;

import java.util.Currency;
import java.util.UUID;

final class TransactionInfoImpl extends TransactionInfo {
    private final UUID id;
    private final long amount;
    private final Currency currency;
    private final TransactionReference reference;
    private final GratuityInfo gratuity;
    private final InstallmentOption installmentOption;
    private final boolean restartOnTimeout;
    private final CardEntryStatus cardEntryStatus;
    private final boolean canceled;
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
    public Currency getCurrency() {
        return currency;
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
     * The eleven arguments are positional and four of them are booleans (restartOnTimeout,
     * canceled, instalmentsEnabled, authInFlowEnabled), so swapping two of them at a call site
     * still compiles; keep this order when adding or editing calls.
     */
    public TransactionInfoImpl(UUID id,
                               long amount,
                               Currency currency,
                               TransactionReference reference,
                               GratuityInfo gratuity,
                               InstallmentOption installmentOption,
                               boolean restartOnTimeout,
                               CardEntryStatus cardEntryStatus,
                               boolean canceled,
                               boolean instalmentsEnabled,
                               boolean authInFlowEnabled) {
        this.id = id;
        this.amount = amount;
        this.currency = currency;
        this.reference = reference;
        this.gratuity = gratuity;
        this.installmentOption = installmentOption;
        this.restartOnTimeout = restartOnTimeout;
        this.cardEntryStatus = cardEntryStatus;
        this.canceled = canceled;
        this.instalmentsEnabled = instalmentsEnabled;
        this.authInFlowEnabled = authInFlowEnabled;
    }

    @Override
    public InstallmentOption getInstallmentOption() {
        return installmentOption;
    }

    @Override
    public boolean getRestartOnTimeout() {
        return restartOnTimeout;
    }

    @Override
    public CardEntryStatus getCardEntryStatus() {
        return cardEntryStatus;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public boolean isInstalmentsEnabled() {
        return instalmentsEnabled;
    }

    @Override
    public boolean isAuthInFlowEnabled() {
        return authInFlowEnabled;
    }

    // Mutated copies always have auth-in-flow enabled.
    @Override
    public TransactionInfo mutate(InstallmentOption installmentOption) {
        // Replaces only the installment option; every other value, including the canceled mark,
        // carries over.
        return new TransactionInfoImpl(getId(), getAmount(), getCurrency(), getReference(), getGratuity(),
                installmentOption, getRestartOnTimeout(), getCardEntryStatus(), isCanceled(),
                isInstalmentsEnabled(), true);
    }

    @Override
    public TransactionInfo mutate(long amount, GratuityInfo gratuity) {
        // Amount and gratuity are replaced in one step, so both must be supplied even when only
        // one changes; currency is carried over unchanged.
        return new TransactionInfoImpl(getId(), amount, getCurrency(), getReference(), gratuity,
                getInstallmentOption(), getRestartOnTimeout(), getCardEntryStatus(), isCanceled(),
                isInstalmentsEnabled(), true);
    }

    @Override
    public TransactionInfo mutate(CardEntryStatus cardEntryStatus) {
        return new TransactionInfoImpl(getId(), getAmount(), getCurrency(), getReference(), getGratuity(),
                getInstallmentOption(), getRestartOnTimeout(), cardEntryStatus, isCanceled(),
                isInstalmentsEnabled(), true);
    }

    @Override
    public TransactionInfo markCanceled() {
        // Sets canceled to true and, like the mutate overloads, also forces authInFlowEnabled to
        // true. Each copying method passes isCanceled() through and none passes false, so once a
        // snapshot is canceled every later copy made here stays canceled.
        return new TransactionInfoImpl(getId(), getAmount(), getCurrency(), getReference(), getGratuity(),
                getInstallmentOption(), getRestartOnTimeout(), getCardEntryStatus(), true, isInstalmentsEnabled(), true);
    }
}
