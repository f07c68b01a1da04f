/*
 * Immutable result of a terminal transaction, assembled through the nested Builder and handed to
 * TransactionCallback.onReceipt. Callers set whichever values they have on a Builder and then call
 * build. build passes the builder to the private constructor, which copies every builder field
 * into the final fields of a new receipt. The getters only return those stored values. Fields that
 * were never set keep Java defaults: null for references, zero for the two int codes and false for
 * approved.
 */
package ru.pelveno.terminal.model;

import java.util.Date;

import ru.pelveno.terminal.protocol.EntryMode;

public class TransactionReceipt {

    private final int sequenceNumber;

    private final String authCode;

    private final String merchantId;

    private final String terminalId;

    private final String cardNumber;

    private final String cardholderName;

    private final String currencyCode;

    /**
     * The same Date object is stored and returned by getDateTime, so the receipt's date stays
     * fixed only while callers leave that object unchanged.
     */
    private final Date dateTime;

    private final String receiptText;

    private final String retrievalReference;

    private final String responseMessage;

    private final int resultCode;

    /**
     * Stored independently of resultCode; nothing in this class derives one from the other, so the
     * two can disagree if set that way.
     */
    private final boolean approved;

    /**
     * Raw source masks map to this type through EntryMode.fromCode, which returns MAGNETIC_STRIPE
     * for unmatched values.
     */
    private final EntryMode entryMode;

    private final String operatorId;

    /**
     * Private, so receipts come only from Builder.build. Each builder value is read once here, so
     * reassigning builder fields afterwards does not alter this receipt.
     */
    private TransactionReceipt(Builder builder) {
        this.sequenceNumber = builder.sequenceNumber;
        this.authCode = builder.authCode;
        this.merchantId = builder.merchantId;
        this.terminalId = builder.terminalId;
        this.cardNumber = builder.cardNumber;
        this.cardholderName = builder.cardholderName;
        this.currencyCode = builder.currencyCode;
        this.dateTime = builder.dateTime;
        this.receiptText = builder.receiptText;
        this.retrievalReference = builder.retrievalReference;
        this.responseMessage = builder.responseMessage;
        this.resultCode = builder.resultCode;
        this.approved = builder.approved;
        this.entryMode = builder.entryMode;
        this.operatorId = builder.operatorId;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public String getReceiptText() {
        return receiptText;
    }

    public String getRetrievalReference() {
        return retrievalReference;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public int getResultCode() {
        return resultCode;
    }

    public EntryMode getEntryMode() {
        return entryMode;
    }

    public boolean isApproved() {
        return approved;
    }

    public String getOperatorId() {
        return operatorId;
    }

    /**
     * Mutable builder with no synchronization. Each setter returns the same builder for chaining,
     * and a setter called twice keeps the last value. build may be called repeatedly, and each
     * call yields a separate receipt from the builder's current values.
     */
    public static class Builder {

        private int sequenceNumber;

        private String authCode;

        private String merchantId;

        private String terminalId;

        private String cardNumber;

        private String cardholderName;

        private String currencyCode;

        private Date dateTime;

        private String receiptText;

        private String retrievalReference;

        private String responseMessage;

        private int resultCode;

        private EntryMode entryMode;

        private boolean approved;

        private String operatorId;

        public Builder setSequenceNumber(int sequenceNumber) {
            this.sequenceNumber = sequenceNumber;
            return this;
        }

        public Builder setAuthCode(String authCode) {
            this.authCode = authCode;
            return this;
        }

        public Builder setMerchantId(String merchantId) {
            this.merchantId = merchantId;
            return this;
        }

        public Builder setTerminalId(String terminalId) {
            this.terminalId = terminalId;
            return this;
        }

        public Builder setCardNumber(String cardNumber) {
            this.cardNumber = cardNumber;
            return this;
        }

        public Builder setCardholderName(String cardholderName) {
            this.cardholderName = cardholderName;
            return this;
        }

        public Builder setCurrencyCode(String currencyCode) {
            this.currencyCode = currencyCode;
            return this;
        }

        public Builder setDateTime(Date dateTime) {
            this.dateTime = dateTime;
            return this;
        }

        public Builder setReceiptText(String receiptText) {
            this.receiptText = receiptText;
            return this;
        }

        public Builder setRetrievalReference(String retrievalReference) {
            this.retrievalReference = retrievalReference;
            return this;
        }

        public Builder setResponseMessage(String responseMessage) {
            this.responseMessage = responseMessage;
            return this;
        }

        public Builder setResultCode(int resultCode) {
            this.resultCode = resultCode;
            return this;
        }

        public Builder setApproved(boolean approved) {
            this.approved = approved;
            return this;
        }

        public Builder setEntryMode(EntryMode entryMode) {
            this.entryMode = entryMode;
            return this;
        }

        public Builder setOperatorId(String operatorId) {
            this.operatorId = operatorId;
            return this;
        }

        /**
         * No field is checked or required, so anything unset reaches the receipt as its default.
         */
        public TransactionReceipt build() {
            return new TransactionReceipt(this);
        }
    }
}
