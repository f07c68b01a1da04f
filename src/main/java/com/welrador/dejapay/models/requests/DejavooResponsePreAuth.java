/*
 * Carries the result of a pre-authorization: payment type, amount, tip, reference id,
 * authentication code, last four of the account and invoice id. It is filled through Builder and
 * is not Parcelable.
 */
package com.welrador.dejapay.models.requests;

import com.welrador.dejapay.models.DejavooPaymentType;

public class DejavooResponsePreAuth {

    private final DejavooPaymentType type;
    private final double amount;
    private final double tip;
    private final String referenceId;
    private final String authenticationCode;
    private final String acntLast4;
    private final int invoiceId;

    public DejavooPaymentType getType() {
        return type;
    }

    public double getAmount() {
        return amount;
    }

    public double getTip() {
        return tip;
    }

    /**
     * Sums in double arithmetic: amount 10.0 and tip 1.5 give 11.5. Values without an exact binary
     * form can show rounding, as 0.1 + 0.2 gives 0.30000000000000004.
     */
    public double getTotal() {
        return amount + tip;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public String getAuthenticationCode() {
        return authenticationCode;
    }

    public String getAcntLast4() {
        return acntLast4;
    }

    public int getInvoiceId() {
        return invoiceId;
    }

    /**
     * Copies every builder field. The builder can be reused without affecting this instance, since
     * all values are primitives, Strings or enum constants.
     */
    private DejavooResponsePreAuth(Builder builder) {
        this.type = builder.type;
        this.amount = builder.amount;
        this.tip = builder.tip;
        this.referenceId = builder.referenceId;
        this.authenticationCode = builder.authenticationCode;
        this.acntLast4 = builder.acntLast4;
        this.invoiceId = builder.invoiceId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * There are no defaults. An unset field leaves type, referenceId, authenticationCode and
         * acntLast4 null, amount and tip 0.0, and invoiceId 0, so a caller cannot tell an unset
         * invoice id from a real 0.
         */
        private DejavooPaymentType type;
        private double amount;
        private double tip;
        private String referenceId;
        private String authenticationCode;
        private String acntLast4;
        private int invoiceId;

        private Builder() { }

        public Builder setType(DejavooPaymentType type) {
            this.type = type;
            return this;
        }

        public Builder setAmount(double amount) {
            this.amount = amount;
            return this;
        }

        public Builder setTip(double tip) {
            this.tip = tip;
            return this;
        }

        public Builder setReferenceId(String referenceId) {
            this.referenceId = referenceId;
            return this;
        }

        public Builder setAuthenticationCode(String authenticationCode) {
            this.authenticationCode = authenticationCode;
            return this;
        }

        public Builder setAcntLast4(String acntLast4) {
            this.acntLast4 = acntLast4;
            return this;
        }

        public Builder setInvoiceId(int invoiceId) {
            this.invoiceId = invoiceId;
            return this;
        }

        public DejavooResponsePreAuth build() {
            return new DejavooResponsePreAuth(this);
        }
    }
}
