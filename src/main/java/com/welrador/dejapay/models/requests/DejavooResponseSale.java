/*
 * Carries a sale result: a success flag and error text, the charged type, amount, tip, reference
 * data, receipt texts keyed by receipt type, and the raw DejavooTransactionResponse. It is built
 * through Builder and can be sent through a Parcel. writeToParcel and the Parcel constructor walk
 * the fields in the same order and encode enums as ordinals, with -1 for null. A round trip can
 * change one thing: receipts left null on the builder come back as an empty map.
 */
package com.welrador.dejapay.models.requests;

import android.os.Parcel;
import android.os.Parcelable;

import com.welrador.dejapay.models.DejavooPaymentType;
import com.welrador.dejapay.models.DejavooTransactionResponse;

import java.util.HashMap;
import java.util.Map;

public class DejavooResponseSale implements Parcelable {

    private final boolean success;
    private final String errorMessage;
    private final DejavooPaymentType type;
    private final double amount;
    private final double tip;
    private final String referenceId;
    private final String authenticationCode;
    private final String acntLast4;
    private final int invoiceId;
    /**
     * Null when the builder never set it, but non-null after unparcelling. The HashMap built on
     * read accepts the null key that the -1 marker produces.
     */
    private final Map<DejavooTransactionResponse.ReceiptType, String> receipts;
    private final DejavooTransactionResponse response;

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
     * Adds amount and tip as doubles, so 20.0 + 3.0 = 23.0. The sum is neither stored nor
     * parcelled.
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

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Map<DejavooTransactionResponse.ReceiptType, String> getReceipts() {
        return receipts;
    }

    public DejavooTransactionResponse getResponse() {
        return response;
    }

    /**
     * Takes the builder's receipts map by reference, so later edits to that map by whoever
     * supplied it show up in this object.
     */
    private DejavooResponseSale(Builder builder) {
        this.success = builder.success;
        this.errorMessage = builder.errorMessage;
        this.type = builder.type;
        this.amount = builder.amount;
        this.tip = builder.tip;
        this.referenceId = builder.referenceId;
        this.authenticationCode = builder.authenticationCode;
        this.acntLast4 = builder.acntLast4;
        this.invoiceId = builder.invoiceId;
        this.receipts = builder.receipts;
        this.response = builder.transactionResponse;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * success defaults to false and errorMessage to an empty string, while the other fields
         * start as null or zero.
         */
        private boolean success = false;
        private String errorMessage = "";

        private DejavooPaymentType type;
        private double amount;
        private double tip;
        private String referenceId;
        private String authenticationCode;
        private String acntLast4;
        private int invoiceId;
        /**
         * No default. writeToParcel writes a missing map as an empty one.
         */
        private Map<DejavooTransactionResponse.ReceiptType, String> receipts;
        private DejavooTransactionResponse transactionResponse;

        private Builder() { }

        public Builder setSuccess(boolean success) {
            this.success = success;
            return this;
        }

        public Builder setErrorMessage(String errorMessage) {
            // Null is turned into an empty string, so getErrorMessage is non-null for every object
            // built through this builder.
            this.errorMessage = errorMessage == null ? "" : errorMessage;
            return this;
        }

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

        public Builder setReceipts(Map<DejavooTransactionResponse.ReceiptType, String> receipts) {
            this.receipts = receipts;
            return this;
        }

        public Builder setTransactionResponse(DejavooTransactionResponse transactionResponse) {
            this.transactionResponse = transactionResponse;
            return this;
        }

        public DejavooResponseSale build() {
            return new DejavooResponseSale(this);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the wire format, and the Parcel constructor must read in exactly
        // this order.
        dest.writeByte(this.success ? (byte) 1 : (byte) 0);
        dest.writeString(this.errorMessage);
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeDouble(this.amount);
        dest.writeDouble(this.tip);
        dest.writeString(this.referenceId);
        dest.writeString(this.authenticationCode);
        dest.writeString(this.acntLast4);
        dest.writeInt(this.invoiceId);
        // The map is written as a count followed by key/value pairs. Each key is a ReceiptType
        // ordinal, with -1 for null. For example, two receipts write 2, then ordinal, text,
        // ordinal, text. A missing map is written as an empty one.
        Map<DejavooTransactionResponse.ReceiptType, String> receipts = this.receipts != null ? this.receipts : new HashMap<DejavooTransactionResponse.ReceiptType, String>();
        dest.writeInt(receipts.size());
        for (Map.Entry<DejavooTransactionResponse.ReceiptType, String> entry : receipts.entrySet()) {
            dest.writeInt(entry.getKey() == null ? -1 : entry.getKey().ordinal());
            dest.writeString(entry.getValue());
        }
        // The nested response goes last and is written through its own Parcelable methods.
        dest.writeParcelable(this.response, flags);
    }

    protected DejavooResponseSale(Parcel in) {
        this.success = in.readByte() != 0;
        this.errorMessage = in.readString();
        int tmpType = in.readInt();
        // Ordinal -1 means null. Any other value indexes DejavooPaymentType.values(), so the enum
        // order must match the writer's.
        this.type = tmpType == -1 ? null : DejavooPaymentType.values()[tmpType];
        this.amount = in.readDouble();
        this.tip = in.readDouble();
        this.referenceId = in.readString();
        this.authenticationCode = in.readString();
        this.acntLast4 = in.readString();
        this.invoiceId = in.readInt();
        // Reads the count, then that many ordinal/text pairs. A count of 0, written for a null or
        // empty map, yields an empty HashMap.
        int receiptsSize = in.readInt();
        this.receipts = new HashMap<>(receiptsSize);
        for (int i = 0; i < receiptsSize; i++) {
            int key = in.readInt();
            // Key ordinals are decoded the same way as the type above, with -1 becoming a null
            // key.
            DejavooTransactionResponse.ReceiptType tmpKey = key == -1 ? null : DejavooTransactionResponse.ReceiptType.values()[key];
            String value = in.readString();
            this.receipts.put(tmpKey, value);
        }
        // The class loader of DejavooTransactionResponse is passed so the nested Parcelable's
        // class can be found while reading.
        this.response = in.readParcelable(DejavooTransactionResponse.class.getClassLoader());
    }

    /**
     * Android uses this to recreate instances. newArray only allocates, leaving every slot null.
     */
    public static final Parcelable.Creator<DejavooResponseSale> CREATOR = new Parcelable.Creator<DejavooResponseSale>() {
        @Override
        public DejavooResponseSale createFromParcel(Parcel source) {
            return new DejavooResponseSale(source);
        }

        @Override
        public DejavooResponseSale[] newArray(int size) {
            return new DejavooResponseSale[size];
        }
    };
}
