/*
 * Holds a settlement result: a success flag, error text, the raw DejavooTransactionResponse and a
 * list of per-application extra data. The query methods scan that list and turn each entry's app
 * string into a DejavooPaymentType with fromApp. They then read ResultCode, Rsp or BatchNum from
 * the first entry whose type matches. The list is filled by Builder.setExtData or, after a Parcel
 * round trip, by the Parcel constructor.
 */
package com.welrador.dejapay.models.requests;

import android.os.Parcel;
import android.os.Parcelable;

import com.welrador.dejapay.models.DejavooPaymentType;
import com.welrador.dejapay.models.DejavooResponseExtData;
import com.welrador.dejapay.models.DejavooTransactionResponse;

import java.util.ArrayList;
import java.util.List;

public class DejavooResponseSettlement implements Parcelable {

    private final DejavooTransactionResponse transactionResponse;
    private final boolean success;
    private final String errorMessage;
    /**
     * The lookup methods below iterate this list directly. setExtData turns null into an empty
     * list, and the Parcel constructor always creates one.
     */
    private final List<DejavooResponseExtData> extData;

    public DejavooTransactionResponse getTransactionResponse() {
        return transactionResponse;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    private DejavooResponseSettlement(Builder builder) {
        this.transactionResponse = builder.transactionResponse;
        this.success = builder.success;
        this.errorMessage = builder.errorMessage;
        this.extData = builder.extData;
    }

    /**
     * Keeps the order of extData and skips entries with a null or empty app or that fromApp maps
     * to Unknown. Duplicates are kept, so two entries for the same app yield that type twice.
     */
    public List<DejavooPaymentType> getPaymentTypes() {
        List<DejavooPaymentType> types = new ArrayList<>();
        for (DejavooResponseExtData ext : this.extData) {
            if (ext.getApp() == null || ext.getApp().isEmpty()) {
                continue;
            }
            DejavooPaymentType type = DejavooPaymentType.fromApp(ext.getApp());
            if (type != DejavooPaymentType.Unknown) {
                types.add(type);
            }
        }
        return types;
    }

    /**
     * Only the first entry whose app maps to the given type counts. A ResultCode of "0" gives
     * true, and any other value or a missing one gives false; no matching entry also gives false.
     */
    public boolean isSuccessPaymentType(DejavooPaymentType type) {
        for (DejavooResponseExtData ext : this.extData) {
            if (ext.getApp() == null || ext.getApp().isEmpty()) {
                continue;
            }
            DejavooPaymentType extType = DejavooPaymentType.fromApp(ext.getApp());
            if (extType == type) {
                // getData() values are cast to String, so a non-String value under ResultCode
                // throws ClassCastException.
                String resultCode = (String) ext.getData().get("ResultCode");
                return resultCode != null && resultCode.equalsIgnoreCase("0");
            }
        }
        return false;
    }

    /**
     * Returns the first matching entry's Rsp text, or an empty string when that key is absent or
     * no entry matches, so the result is never null.
     */
    public String getResponseMessage(DejavooPaymentType type) {
        for (DejavooResponseExtData ext : this.extData) {
            if (ext.getApp() == null || ext.getApp().isEmpty()) {
                continue;
            }
            DejavooPaymentType extType = DejavooPaymentType.fromApp(ext.getApp());
            if (extType == type) {
                String respMsg = (String) ext.getData().get("Rsp");
                return respMsg != null ? respMsg : "";
            }
        }
        return "";
    }

    /**
     * Parses the first matching entry's BatchNum: "12" gives 12. "abc", " 12" with a leading
     * space, a missing key or no matching entry all give -1.
     */
    public int getBatchNumber(DejavooPaymentType type) {
        for (DejavooResponseExtData ext : this.extData) {
            if (ext.getApp() == null || ext.getApp().isEmpty()) {
                continue;
            }
            DejavooPaymentType extType = DejavooPaymentType.fromApp(ext.getApp());
            if (extType == type) {
                String batchNumStr = (String) ext.getData().get("BatchNum");
                if (batchNumStr != null) {
                    try {
                        return Integer.parseInt(batchNumStr);
                    } catch (NumberFormatException ignored) { }
                }
                return -1;
            }
        }
        return -1;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private DejavooTransactionResponse transactionResponse;
        /**
         * success defaults to false and errorMessage to "", while transactionResponse and extData
         * stay null until set.
         */
        private boolean success = false;
        private String errorMessage = "";
        private List<DejavooResponseExtData> extData;

        private Builder() { }

        public Builder setTransactionResponse(DejavooTransactionResponse transactionResponse) {
            this.transactionResponse = transactionResponse;
            return this;
        }

        public Builder setSuccess(boolean success) {
            this.success = success;
            return this;
        }

        public Builder setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage == null ? "" : errorMessage;
            return this;
        }

        public Builder setExtData(List<DejavooResponseExtData> extData) {
            // Null becomes a new empty list. A non-null list is kept by reference, so later
            // changes by the caller show up in the built object.
            this.extData = extData == null ? new ArrayList<>() : extData;
            return this;
        }

        public DejavooResponseSettlement build() {
            return new DejavooResponseSettlement(this);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is success, transactionResponse, errorMessage, extData, and the Parcel
        // constructor reads in the same order.
        dest.writeByte(this.success ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.transactionResponse, flags);
        dest.writeString(this.errorMessage);
        dest.writeList(this.extData);
    }

    protected DejavooResponseSettlement(Parcel in) {
        this.success = in.readByte() != 0;
        this.transactionResponse = in.readParcelable(DejavooTransactionResponse.class.getClassLoader());
        this.errorMessage = in.readString();
        this.extData = new ArrayList<>();
        // readList appends into the fresh list, using DejavooResponseExtData's class loader to
        // recreate the entries.
        in.readList(this.extData, DejavooResponseExtData.class.getClassLoader());
    }

    public static final Parcelable.Creator<DejavooResponseSettlement> CREATOR = new Parcelable.Creator<DejavooResponseSettlement>() {
        @Override
        public DejavooResponseSettlement createFromParcel(Parcel source) {
            return new DejavooResponseSettlement(source);
        }

        @Override
        public DejavooResponseSettlement[] newArray(int size) {
            return new DejavooResponseSettlement[size];
        }
    };
}
