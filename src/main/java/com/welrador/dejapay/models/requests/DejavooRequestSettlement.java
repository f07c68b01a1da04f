/*
 * Holds a settlement request: a force flag, a receipt choice and a reference id, built through
 * Builder or restored from a Parcel. writeToParcel and the Parcel constructor share one field
 * order: force as a byte, then receipt as an ordinal or -1 for null, then refId.
 */
package com.welrador.dejapay.models.requests;

import android.os.Parcel;
import android.os.Parcelable;

import com.welrador.dejapay.DejavooUtils;
import com.welrador.dejapay.models.DejavooTransactionRequest;

public class DejavooRequestSettlement implements Parcelable {

    private final boolean force;
    private final DejavooTransactionRequest.ReceiptType receipt;
    private final String refId;

    public boolean isForce() {
        return force;
    }

    public DejavooTransactionRequest.ReceiptType getReceipt() {
        return receipt;
    }

    public String getRefId() {
        return refId;
    }

    /**
     * This constructor is public, so it can also be called with a Builder directly. It copies the
     * three builder values as they are at that moment.
     */
    public DejavooRequestSettlement(Builder builder) {
        this.force = builder.force;
        this.receipt = builder.receipt;
        this.refId = builder.refId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Defaults are not forced and receipt Both, with refId taken from DejavooUtils when the
         * builder is created.
         */
        private boolean force = false;
        private DejavooTransactionRequest.ReceiptType receipt = DejavooTransactionRequest.ReceiptType.Both;
        private String refId = DejavooUtils.generateRandomRefId();

        private Builder() { }

        public Builder setForce(boolean force) {
            this.force = force;
            return this;
        }

        public Builder setReceipt(DejavooTransactionRequest.ReceiptType receipt) {
            this.receipt = receipt;
            return this;
        }

        public Builder setRefId(String refId) {
            this.refId = refId;
            return this;
        }

        public DejavooRequestSettlement build() {
            return new DejavooRequestSettlement(this);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean is stored as one byte, 1 or 0, and the reader treats any nonzero byte as
        // true.
        dest.writeByte(this.force ? (byte) 1 : (byte) 0);
        dest.writeInt(this.receipt == null ? -1 : this.receipt.ordinal());
        dest.writeString(this.refId);
    }

    protected DejavooRequestSettlement(Parcel in) {
        this.force = in.readByte() != 0;
        int tmpReceipt = in.readInt();
        // Decodes by ReceiptType.values() index, so the enum's constant order must stay the same
        // between writer and reader.
        this.receipt = tmpReceipt == -1 ? null : DejavooTransactionRequest.ReceiptType.values()[tmpReceipt];
        this.refId = in.readString();
    }

    public static final Parcelable.Creator<DejavooRequestSettlement> CREATOR = new Parcelable.Creator<DejavooRequestSettlement>() {
        @Override
        public DejavooRequestSettlement createFromParcel(Parcel source) {
            return new DejavooRequestSettlement(source);
        }

        @Override
        public DejavooRequestSettlement[] newArray(int size) {
            return new DejavooRequestSettlement[size];
        }
    };
}
