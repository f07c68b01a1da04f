/*
 * Holds the outcome of a payment-terminal transaction and carries it between Android components as
 * a Parcel, with Java serialization also declared. writeToParcel and the Parcel constructor must
 * write and read every field in exactly the same order. Enums travel as ordinals, with -1 standing
 * for null, so reordering a write step or an enum constant corrupts decoding. The per-app extended
 * data lives in extDatas, and the amount, tip, last-four and batch accessors all find their entry
 * through findExtData. isTethering is derived from the host, port and message fields rather than
 * stored.
 */
package com.welrador.dejapay.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DejavooTransactionResponse implements Parcelable, Serializable {
    private String error;
    private String errorCode;
    /**
     * Stays null after the public constructor until setRawReceipts is called, so hasReceipt and
     * getReceipt both check for null first.
     */
    private Map<ReceiptType, String> rawReceipts;
    private String referenceId;
    private String registerId;
    private String invoiceNumber;
    private ResultCode resultCode;
    private String responseMessage;
    private boolean signatureRequired;
    private double signatureTimeout;
    private String message;
    private String authenticationCode;
    private String pnReference;
    private DejavooPaymentType paymentType;
    private DejavooTransactionType transactionType;
    private String emvData;
    private byte[] sign;
    private byte[] tetheringMessage;
    private String tetheringHost;
    private Integer tetheringPort;
    private String tetheringSecurity;
    /**
     * Starts as Default, but the Parcel constructor sets it to null when -1 was written.
     */
    private TetheringProtocol tetheringProtocol = TetheringProtocol.Default;
    /**
     * setExtData only appends to this list, so two entries with the same app name can both be
     * kept, and findExtData returns the earlier one.
     */
    private List<DejavooResponseExtData> extDatas = new ArrayList<>();
    private String packetRaw;

    public enum ResultCode {
        Succeded,
        Failed
    }

    public enum ReceiptType {
        Merchant(0),
        Customer(1);

        private int key;

        private ReceiptType(int key) {
            this.key = key;
        }

        public final int getKey() {
            return this.key;
        }

        /**
         * Searches the keys linearly; an unknown key such as 5 yields Merchant, never null.
         */
        public static ReceiptType fromNumber(int key) {
            for (ReceiptType value : ReceiptType.values()) {
                if (value.getKey() == key) {
                    return value;
                }
            }

            return Merchant;
        }

    }

    public enum TetheringProtocol {
        Default,
        DataWire,
        VisaI
    }

    public DejavooTransactionResponse() {
    }

    /**
     * Reads fields in the order writeToParcel writes them, so any change on one side must be
     * mirrored on the other.
     */
    protected DejavooTransactionResponse(Parcel parcel) {
        int size = parcel.readInt();

        rawReceipts = new HashMap<>(size);
        for (int n = 0; n < size; n++) {
            int ordinal = parcel.readInt();

            // An ordinal of -1 restores a null key. An ordinal past the end of values() throws
            // ArrayIndexOutOfBoundsException, and the same holds for the other enum ordinals read
            // below.
            ReceiptType key = ordinal == -1 ? null : ReceiptType.values()[ordinal];
            String value = parcel.readString();

            rawReceipts.put(key, value);
        }
        referenceId = parcel.readString();
        registerId = parcel.readString();
        invoiceNumber = parcel.readString();

        int resultCodeOrdinal = parcel.readInt();
        resultCode = resultCodeOrdinal == -1 ? null : ResultCode.values()[resultCodeOrdinal];

        responseMessage = parcel.readString();
        message = parcel.readString();
        authenticationCode = parcel.readString();
        pnReference = parcel.readString();

        int paymentTypeOrdinal = parcel.readInt();
        paymentType = paymentTypeOrdinal == -1 ? null : DejavooPaymentType.values()[paymentTypeOrdinal];

        int transactionTypeOrdinal = parcel.readInt();
        transactionType = transactionTypeOrdinal == -1 ? null : DejavooTransactionType.values()[transactionTypeOrdinal];

        tetheringMessage = parcel.createByteArray();
        tetheringHost = parcel.readString();
        // readValue gives back null when writeValue was handed a null port, which keeps the port
        // nullable.
        tetheringPort = (Integer) parcel.readValue(Integer.class.getClassLoader());
        tetheringSecurity = parcel.readString();

        int tetheringProtocolOrdinal = parcel.readInt();
        tetheringProtocol = tetheringProtocolOrdinal == -1 ? null : TetheringProtocol.values()[tetheringProtocolOrdinal];

        // A fresh list replaces the one from the field initializer before readList appends the
        // written elements to it.
        extDatas = new ArrayList<DejavooResponseExtData>();
        parcel.readList(extDatas, DejavooResponseExtData.class.getClassLoader());

        emvData = parcel.readString();
        sign = parcel.createByteArray();
        error = parcel.readString();
        errorCode = parcel.readString();
        // The boolean was written as one byte, 1 for true and 0 for false.
        signatureRequired = parcel.readByte() != 0;
        signatureTimeout = parcel.readDouble();
        packetRaw = parcel.readString();
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public String getRegisterId() {
        return registerId;
    }

    public void setRegisterId(String registerId) {
        this.registerId = registerId;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    public void setResultCode(ResultCode resultCode) {
        this.resultCode = resultCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAuthenticationCode() {
        return authenticationCode;
    }

    public void setAuthenticationCode(String authenticationCode) {
        this.authenticationCode = authenticationCode;
    }

    public String getPnReference() {
        return pnReference;
    }

    public void setPnReference(String pnReference) {
        this.pnReference = pnReference;
    }

    public DejavooPaymentType getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(DejavooPaymentType paymentType) {
        this.paymentType = paymentType;
    }

    public String getEmvData() {
        return emvData;
    }

    public void setEmvData(String emvData) {
        this.emvData = emvData;
    }

    public byte[] getSign() {
        return sign;
    }

    public void setSign(byte[] sign) {
        this.sign = sign;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isSignatureRequired() {
        return signatureRequired;
    }

    public void setSignatureRequired(boolean signatureRequired) {
        this.signatureRequired = signatureRequired;
    }

    public double getSignatureTimeout() {
        return signatureTimeout;
    }

    public void setSignatureTimeout(double signatureTimeout) {
        this.signatureTimeout = signatureTimeout;
    }

    public boolean isTethering() {
        // All four conditions must hold: a non-empty host, a non-null positive port, and a
        // non-null message. For example, host "h" with port 0 gives false. Security and protocol
        // are not checked.
        return !isNullOrEmpty(tetheringHost) && tetheringPort != null && tetheringPort > 0 && tetheringMessage != null;
    }

    public String getTetheringHost() {
        return tetheringHost;
    }

    public void setTetheringHost(String tetheringHost) {
        this.tetheringHost = tetheringHost;
    }

    public Integer getTetheringPort() {
        return tetheringPort;
    }

    public void setTetheringPort(Integer tetheringPort) {
        this.tetheringPort = tetheringPort;
    }

    public byte[] getTetheringMessage() {
        return tetheringMessage;
    }

    public void setTetheringMessage(byte[] tetheringMessage) {
        this.tetheringMessage = tetheringMessage;
    }

    public TetheringProtocol getTetheringProtocol() {
        return this.tetheringProtocol;
    }

    /**
     * Matches the spaced labels "Visa I" and "Data Wire" ignoring case; anything else, including
     * "VisaI", falls to Default. A null argument throws NullPointerException because
     * equalsIgnoreCase is called on it.
     */
    public void setTetheringProtocol(String protocol) {
        if (protocol.equalsIgnoreCase("Visa I")) {
            this.tetheringProtocol = TetheringProtocol.VisaI;
        } else if (protocol.equalsIgnoreCase("Data Wire")) {
            this.tetheringProtocol = TetheringProtocol.DataWire;
        } else {
            this.tetheringProtocol = TetheringProtocol.Default;
        }
    }

    public Map<String, String> getExtData(String app) {
        DejavooResponseExtData extData = this.findExtData(app);
        // With no matching entry a new empty map is returned, so callers never see null, but
        // anything put into that map is not kept.
        return extData != null ? extData.getData() : new LinkedHashMap<String, String>();
    }

    public Map<String, String> getExtData() {
		// An empty name matches an entry whose app is empty, or else falls back to the first
		// entry.
		return this.getExtData("");
    }

    public void setExtData(String key, Map<String, String> data) {
        extDatas.add(new DejavooResponseExtData(key, data));
    }

    public Map<ReceiptType, String> getRawReceipts() {
        return this.rawReceipts;
    }

    public void setRawReceipts(Map<ReceiptType, String> rawReceipts) {
        this.rawReceipts = rawReceipts;
    }

    public boolean hasReceipt(ReceiptType receiptType) {
        // Uses containsKey, so a key mapped to a null value still counts as present, and
        // getReceipt then returns that null.
        return rawReceipts != null && rawReceipts.containsKey(receiptType);
    }

    /**
     * Returns "" when the map is null or the key is absent.
     */
    public String getReceipt(ReceiptType receiptType) { return hasReceipt(receiptType) ? rawReceipts.get(receiptType) : ""; }

    public DejavooTransactionType getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(DejavooTransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public String getTetheringSecurity() {
        return this.tetheringSecurity;
    }

    public void setTetheringSecurity(String tetheringSecurity) {
        this.tetheringSecurity = tetheringSecurity;
    }

    public String getPacketRaw() {
        return this.packetRaw;
    }

    public void setPacketRaw(String packetRaw) {
        this.packetRaw = packetRaw;
    }

    private static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public Float getAmount(String app) {
        DejavooResponseExtData extData = findExtData(app);
        // A missing entry gives 0. If the entry exists but lacks "TotalAmt", Float.parseFloat
        // receives null and throws NullPointerException; "12.50" gives 12.5.
        return extData != null ? Float.parseFloat(extData.getData().get("TotalAmt")) : 0;
    }

    /**
     * Same rules as getAmount, applied to the "Tip" key, but a missing "Tip" gives 0.
     */
    public Float getTip(String app) {
        DejavooResponseExtData extData = findExtData(app);
        // A present but non-numeric "Tip" value still throws NumberFormatException from
        // Float.parseFloat.
        return extData != null && extData.getData().get("Tip") != null ? Float.parseFloat(extData.getData().get("Tip")) : 0;
    }

    public String getAcntLast4(String app) {
        DejavooResponseExtData extData = findExtData(app);
        // Returns "" only when no entry is found; an entry without "AcntLast4" yields null.
        return extData != null ? extData.getData().get("AcntLast4") : "";
    }

    public String getBatchNumber(String app) {
        DejavooResponseExtData extData = findExtData(app);
        // Like getAcntLast4: "" for no entry, null for an entry lacking "BatchNum".
        return extData != null ? extData.getData().get("BatchNum") : "";
    }

    public List<DejavooResponseExtData> getExtDatas() {
        return extDatas;
    }

    /**
     * Finds the ext data of the given app; for an empty app name falls back to the first entry.
     */
    private DejavooResponseExtData findExtData(String app) {
        if (extDatas == null)
            return null;
        for (DejavooResponseExtData extData : extDatas) {
            // getApp() is called on each element, so the element's app must be non-null, while a
            // null argument simply never matches. For example, "credit" matches an entry named
            // "CREDIT".
            if (extData.getApp().equalsIgnoreCase(app))
                return extData;
        }
        // The fallback applies only after no exact match is found, so a non-empty unknown app
        // returns null even when entries exist.
        if (isNullOrEmpty(app) && extDatas.size() > 0) {
            return extDatas.get(0);
        }
        return null;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The public constructor leaves rawReceipts null; a null map is written as an empty one.
        Map<ReceiptType, String> receipts = rawReceipts != null ? rawReceipts : new HashMap<ReceiptType, String>();
        out.writeInt(receipts.size());
        for (Map.Entry<ReceiptType, String> entry : receipts.entrySet()) {
            // A null key is written as -1, which the Parcel constructor turns back into null.
            out.writeInt(entry.getKey() != null ? entry.getKey().ordinal() : -1);
            out.writeString(entry.getValue());
        }
        out.writeString(referenceId);
        out.writeString(registerId);
        out.writeString(invoiceNumber);
        out.writeInt(resultCode == null ? -1 : resultCode.ordinal());
        out.writeString(responseMessage);
        out.writeString(message);
        out.writeString(authenticationCode);
        out.writeString(pnReference);
        out.writeInt(paymentType == null ? -1 : paymentType.ordinal());
        out.writeInt(transactionType == null ? -1 : transactionType.ordinal());
        // writeByteArray records a null array so that createByteArray on the reading side returns
        // null rather than an empty array.
        out.writeByteArray(tetheringMessage);
        out.writeString(tetheringHost);
        // writeValue tags the value's type, which lets a null port be told apart from a number.
        out.writeValue(tetheringPort);
        out.writeString(tetheringSecurity);
        out.writeInt(tetheringProtocol != null ? tetheringProtocol.ordinal() : -1);
        // The list is written at this exact position; the constructor reads it back with readList
        // after the tethering protocol.
        out.writeList(extDatas);
        out.writeString(emvData);
        out.writeByteArray(sign);
        out.writeString(error);
        out.writeString(errorCode);
        // Written as a byte because the read side uses readByte and treats any non-zero value as
        // true.
        out.writeByte((byte)(signatureRequired ? 1 : 0));
        out.writeDouble(signatureTimeout);
        out.writeString(packetRaw);
    }

    /**
     * The Parcelable framework looks up this static CREATOR to rebuild instances and typed arrays
     * from a Parcel.
     */
    public static final Parcelable.Creator<DejavooTransactionResponse> CREATOR = new Parcelable.Creator<DejavooTransactionResponse>() {
        @Override
        public DejavooTransactionResponse createFromParcel(final Parcel parcel) {
            return new DejavooTransactionResponse(parcel);
        }

        @Override
        public DejavooTransactionResponse[] newArray(final int size) {
            return new DejavooTransactionResponse[size];
        }
    };
}
