/*
 * Holds the fields of a pre-authorization request: payment type, amount, reference id, receipt
 * choice and invoice id. Instances come from Builder, which starts from defaults and lets callers
 * override each field, or are rebuilt from a Parcel by CREATOR. writeToParcel and the Parcel
 * constructor must handle the same fields in the same order, with enums carried as ordinals.
 */
package com.welrador.dejapay.models.requests;

import android.os.Parcel;
import android.os.Parcelable;

import com.welrador.dejapay.DejavooUtils;
import com.welrador.dejapay.models.DejavooPaymentType;
import com.welrador.dejapay.models.DejavooTransactionRequest;

public class DejavooRequestPreAuth implements Parcelable {

    private final DejavooPaymentType type;
    private final double amount;
    private final String refId;
    private final DejavooTransactionRequest.ReceiptType receipt;
    private final int invoiceId;

    public double getAmount() {
        return amount;
    }

    public String getRefId() {
        return refId;
    }

    public DejavooTransactionRequest.ReceiptType getReceipt() {
        return receipt;
    }

    public DejavooPaymentType getType() {
        return type;
    }

    public int getInvoiceId() {
        return invoiceId;
    }

    /**
     * Copies the builder's current values, so later setter calls on the same builder do not change
     * this instance.
     */
    private DejavooRequestPreAuth(Builder builder) {
        this.type = builder.type;
        this.amount = builder.amount;
        this.refId = builder.refId;
        this.receipt = builder.receipt;
        this.invoiceId = builder.invoiceId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Defaults are Credit, amount 0 and receipt Both. Each builder() call asks DejavooUtils
         * afresh for refId and invoiceId, so a request built without setting them still carries
         * both.
         */
        private DejavooPaymentType type = DejavooPaymentType.Credit;
        private double amount = 0;
        private String refId = DejavooUtils.generateRandomRefId();
        private DejavooTransactionRequest.ReceiptType receipt = DejavooTransactionRequest.ReceiptType.Both;
        private int invoiceId = DejavooUtils.generateRandomInvoiceId();

        private Builder() {
        }

        public Builder setAmount(double amount) {
            this.amount = amount;
            return this;
        }

        public Builder setRefId(String refId) {
            this.refId = refId;
            return this;
        }

        public Builder setReceipt(DejavooTransactionRequest.ReceiptType receipt) {
            this.receipt = receipt;
            return this;
        }

        public Builder setType(DejavooPaymentType type) {
            this.type = type;
            return this;
        }

        public Builder setInvoiceId(int invoiceId) {
            this.invoiceId = invoiceId;
            return this;
        }

        public DejavooRequestPreAuth build() {
            return new DejavooRequestPreAuth(this);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is amount, refId, receipt, type, invoiceId, which differs from the field
        // order. The Parcel constructor reads in exactly this order, so both must change together.
        dest.writeDouble(this.amount);
        dest.writeString(this.refId);
        // Enums travel as their ordinal, with -1 for null. For example, a receipt set to null
        // writes -1 and reads back as null.
        dest.writeInt(this.receipt == null ? -1 : this.receipt.ordinal());
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeInt(this.invoiceId);
    }

    protected DejavooRequestPreAuth(Parcel in) {
        this.amount = in.readDouble();
        this.refId = in.readString();
        int tmpReceipt = in.readInt();
        // Indexes values() by the stored ordinal. Reordering or inserting constants in ReceiptType
        // or DejavooPaymentType therefore changes what a parcel written before the change decodes
        // to.
        this.receipt = tmpReceipt == -1 ? null : DejavooTransactionRequest.ReceiptType.values()[tmpReceipt];
        int tmpType = in.readInt();
        this.type = tmpType == -1 ? null : DejavooPaymentType.values()[tmpType];
        this.invoiceId = in.readInt();
    }

    public static final Parcelable.Creator<DejavooRequestPreAuth> CREATOR = new Parcelable.Creator<DejavooRequestPreAuth>() {
        @Override
        public DejavooRequestPreAuth createFromParcel(Parcel source) {
            return new DejavooRequestPreAuth(source);
        }

        @Override
        public DejavooRequestPreAuth[] newArray(int size) {
            return new DejavooRequestPreAuth[size];
        }
    };
}
