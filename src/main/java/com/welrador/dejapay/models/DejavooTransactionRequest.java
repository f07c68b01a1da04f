/*
 * Mutable holder of every field of one transaction request, filled through setters. The amount and
 * tip setters round to two decimals with half-up rounding through BigDecimal, so the stored values
 * are already rounded; the other setters store what they are given. Custom fields are created on
 * first use and keep insertion order. toString covers the type, amount, identifier and receipt
 * fields plus cardData, but leaves out clerk, table, ticket, parameter, token, signature data,
 * custom fields and printer items.
 */
package com.welrador.dejapay.models;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DejavooTransactionRequest {
    /**
     * Used for both receiptType and printReceipt.
     */
    public static enum ReceiptType {No, Merchant, Customer, Both}
    public static enum FrequencyType {
        OneTime(0);

        private FrequencyType(int i) {
        }
    }

    private DejavooPaymentType paymentType;
    private DejavooTransactionType transactionType;
    private String authenticationKey;
    /**
     * Stored as Float, so a rounded value is held as the nearest float, e.g. 10.1 is the float
     * closest to 10.1.
     */
    private Float amount;
    private Float tip;
    private Integer points;
    private String invoiceNumber;
    private String referenceId;
    private String authenticationCode;
    private Integer clerkId;
    private Integer tableNumber;
    private Integer tickerNumber;
    private String acntLast4;
    private String registerId;
    private String parameter;
    /**
     * Byte arrays are stored by reference, so later changes to the caller's array show through the
     * getter.
     */
    private byte[] tetheringMessage;
    private byte[] signature;
    /**
     * A primitive that is false until set.
     */
    private boolean signatureCapable;
    private ReceiptType receiptType;
    private ReceiptType printReceipt;
    private DejavooTransactionCardData cardData;
    private String token;
    private FrequencyType frequency;
    private List<IDejavooPrintoutItem> printer;
    private Map<String, String> customFields;

    public DejavooPaymentType getPaymentType() {
        return this.paymentType;
    }

    public void setPaymentType(DejavooPaymentType paymentType) {
        this.paymentType = paymentType;
    }

    public DejavooTransactionType getTransactionType() { return this.transactionType; }

    public void setTransactionType(DejavooTransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public String getAuthenticationKey() { return this.authenticationKey; }

    public void setAuthenticationKey(String authenticationKey) { this.authenticationKey = authenticationKey; }

    public Float getAmount() { return this.amount; }

    public void setAmount(Float amount) {
        this.amount = amount;
        // The raw value is assigned first and then replaced by its rounded form, so null stays
        // null.
        if (amount != null) {
            // Example: 12.345f becomes "12.345", rounds half up to 12.35, and is stored as that
            // float.
            this.amount = roundAmount(amount, 2).floatValue();
        }

    }

    /**
     * The double is narrowed to float before rounding, so precision beyond float is lost first;
     * with both overloads, a bare setAmount(null) is ambiguous and does not compile.
     */
    public void setAmount(Double amount) {
        if (amount != null) {
            this.amount = roundAmount(amount.floatValue(), 2).floatValue();
        } else {
            this.amount = null;
        }

    }

    public Float getTip() {
        return this.tip;
    }

    public void setTip(Float tip) {
        this.tip = tip;
        if (tip != null) {
            // Same rounding as amount, e.g. 1.005f becomes "1.005" and then 1.01.
            this.tip = roundAmount(tip, 2);
        }

    }

    public Integer getPoints() {
        return this.points;
    }

    public void setPoints(Integer points) {
        this.points = points;
    }

    public String getInvoiceNumber() {
        return this.invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) { this.invoiceNumber = invoiceNumber; }

    public String getReferenceId() {
        return this.referenceId;
    }

    public void setReferenceId(String referenceId) { this.referenceId = referenceId; }

    public String getAuthenticationCode() { return this.authenticationCode; }

    public void setAuthenticationCode(String authenticationCode) { this.authenticationCode = authenticationCode; }

    public Integer getClerkId() {
        return this.clerkId;
    }

    public void setClerkId(Integer clerkId) {
        this.clerkId = clerkId;
    }

    public Integer getTableNumber() {
        return this.tableNumber;
    }

    public void setTableNumber(Integer tableNumber) { this.tableNumber = tableNumber; }

    public Integer getTickerNumber() {
        return this.tickerNumber;
    }

    public void setTickerNumber(Integer tickerNumber) { this.tickerNumber = tickerNumber; }

    public String getAcntLast4() {
        return this.acntLast4;
    }

    public void setAcntLast4(String acntLast4) {
        this.acntLast4 = acntLast4;
    }

    public String getRegisterId() { return this.registerId; }

    public void setRegisterId(String registerId) {
        this.registerId = registerId;
    }

    public String getParameter() {
        return this.parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public byte[] getTetheringMessage() { return this.tetheringMessage; }

    public void setTetheringMessage(byte[] message) {
        this.tetheringMessage = message;
    }

    public boolean isSignatureCapable() { return this.signatureCapable; }

    public void setSignatureCapable(boolean supported) { this.signatureCapable = supported; }

    public DejavooTransactionCardData getCardData() {
        return this.cardData;
    }

    public void setCardData(DejavooTransactionCardData cardData) {
        this.cardData = cardData;
    }

    public byte[] getSignature() { return this.signature; }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }


    public DejavooTransactionRequest.ReceiptType getReceiptType() {
        return this.receiptType;
    }

    public void setReceiptType(DejavooTransactionRequest.ReceiptType receiptType) {
        this.receiptType = receiptType;
    }

    public DejavooTransactionRequest.ReceiptType getPrintReceipt() {
        return this.printReceipt;
    }

    public void setPrintReceipt(DejavooTransactionRequest.ReceiptType printReceipt) {
        this.printReceipt = printReceipt;
    }

    public String getToken() {
        return this.token;
    }

    public void setToken(String token) { this.token = token; }

    public Map<String, String> getCustomFields() {
        return this.customFields;
    }

    /**
     * getCustomFields returns null until the first call here; a repeated key replaces its value
     * but keeps its first position in the LinkedHashMap.
     */
    public void addCustomFields(String key, String value) {
        if (this.customFields == null) {
            this.customFields = new LinkedHashMap<>();
        }

        this.customFields.put(key, value);
    }

    public FrequencyType getFrequency() {
        return this.frequency;
    }

    public void setFrequency(FrequencyType freq) {
        this.frequency = freq;
    }

    public List<IDejavooPrintoutItem> getPrinter() {
        return this.printer;
    }

    public void setPrinter(List<IDejavooPrintoutItem> printerData) {
        this.printer = printerData;
    }

    /**
     * Float.toString gives BigDecimal the short decimal form rather than the float's exact binary
     * value, and rounding mode 4 is BigDecimal.ROUND_HALF_UP; e.g. 2.675f is exactly
     * 2.67499995..., but "2.675" rounds up to 2.68.
     */
    private static Float roundAmount(float amount, int decimals) {
        return new BigDecimal(Float.toString(amount)).setScale(2, 4).floatValue();
    }

    @Override
    public String toString() {
        // DejavooTransactionCardData does not override toString, so cardData prints in the default
        // class-and-hash form.
        return "DejavooTransactionRequest{paymentType=" + this.paymentType + ", transactionType=" + this.transactionType + ", authenticationKey='" + this.authenticationKey + '\'' + ", amount=" + this.amount + ", tip=" + this.tip + ", points=" + this.points + ", invoiceNumber='" + this.invoiceNumber + '\'' + ", referenceId='" + this.referenceId + '\'' + ", authenticationCode='" + this.authenticationCode + '\'' + ", acntLast4='" + this.acntLast4 + '\'' + ", registerId='" + this.registerId + '\'' + ", receiptType=" + this.receiptType + ", printReceipt=" + this.printReceipt + ", cardData=" + this.cardData + '}';
    }
}
