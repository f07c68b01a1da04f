/*
 * Holds the inputs for a sale: payment type, amount, a separate tip, receipt choice, extra
 * printout items, reference id, invoice id and optional signature bytes. Values are set on Builder
 * and frozen into final fields by build(). Unlike the pre-auth and settlement requests, this type
 * is not Parcelable.
 */
package com.welrador.dejapay.models.requests;

import com.welrador.dejapay.DejavooUtils;
import com.welrador.dejapay.models.DejavooPaymentType;
import com.welrador.dejapay.models.DejavooTransactionRequest;
import com.welrador.dejapay.models.IDejavooPrintoutItem;

import java.util.ArrayList;
import java.util.List;

public class DejavooRequestSale {

    private final DejavooPaymentType paymentType;
    private final double amount;
    private final double tip;
    private final DejavooTransactionRequest.ReceiptType receipt;
    /**
     * This is the same list object the builder held, not a copy. Changes made through the caller's
     * list or through getPrintoutItems() are visible here.
     */
    private final List<IDejavooPrintoutItem> printoutItems;
    private final String refId;
    private final int invoiceId;
    /**
     * Holds the same array reference passed to setSignature, and is null when it was never set.
     */
    private final byte[] signature;

    public DejavooPaymentType getPaymentType() {
        return paymentType;
    }

    public double getAmount() {
        return amount;
    }

    public double getTip() {
        return tip;
    }

    public DejavooTransactionRequest.ReceiptType getReceipt() {
        return receipt;
    }

    public List<IDejavooPrintoutItem> getPrintoutItems() {
        return printoutItems;
    }

    public String getRefId() {
        return refId;
    }

    public int getInvoiceId() {
        return invoiceId;
    }

    public byte[] getSignature() {
        return signature;
    }

    /**
     * Shares the builder's list and array, so calling build() twice on one builder gives two
     * requests backed by the same printoutItems list.
     */
    private DejavooRequestSale(Builder builder) {
        this.paymentType = builder.paymentType;
        this.amount = builder.amount;
        this.tip = builder.tip;
        this.receipt = builder.receipt;
        this.printoutItems = builder.printoutItems;
        this.refId = builder.refId;
        this.invoiceId = builder.invoiceId;
        this.signature = builder.signature;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * Defaults are Credit, amount and tip 0, receipt Both, an empty item list and no
         * signature. refId and invoiceId are fetched from DejavooUtils when the builder is
         * created.
         */
        private DejavooPaymentType paymentType = DejavooPaymentType.Credit;
        private double amount = 0;
        private double tip = 0;
        private DejavooTransactionRequest.ReceiptType receipt = DejavooTransactionRequest.ReceiptType.Both;
        private List<IDejavooPrintoutItem> printoutItems = new ArrayList<>();
        private String refId = DejavooUtils.generateRandomRefId();
        private int invoiceId = DejavooUtils.generateRandomInvoiceId();
        private byte[] signature = null;

        private Builder() { }

        public Builder setPaymentType(DejavooPaymentType paymentType) {
            this.paymentType = paymentType;
            return this;
        }

        public Builder setAmount(double amount) {
            this.amount = amount;
            return this;
        }

        /**
         * Tip is kept apart from amount, and nothing in this class adds the two.
         */
        public Builder setTip(double tip) {
            this.tip = tip;
            return this;
        }

        public Builder setReceipt(DejavooTransactionRequest.ReceiptType receipt) {
            this.receipt = receipt;
            return this;
        }

        /**
         * Stores the given list as is, so passing null leaves printoutItems null rather than
         * empty.
         */
        public Builder setPrintoutItems(List<IDejavooPrintoutItem> printoutItems) {
            this.printoutItems = printoutItems;
            return this;
        }

        public Builder setRefId(String refId) {
            this.refId = refId;
            return this;
        }

        public Builder setInvoiceId(int invoiceId) {
            this.invoiceId = invoiceId;
            return this;
        }

        public Builder setSignature(byte[] signature) {
            this.signature = signature;
            return this;
        }

        public DejavooRequestSale build() {
            return new DejavooRequestSale(this);
        }
    }
}
