/*
 * Carries the outcome of one terminal transaction to callers through TransactionCallback2's
 * onResult and onFinished. Values are gathered in the nested Builder, then copied into final
 * fields by the private constructor. A built result has no setters. Any field the builder never
 * set keeps the builder's default: "99" for the status code, 0 or false for primitives, and null
 * for everything else.
 */
package app.pos.transaction;

import app.pos.util.card.CardScheme;
import app.pos.util.card.CardTechnology;

import java.util.Date;

public class TransactionResult2 {
    /**
     * ResultUtils.isZeroCode returns true for this only when it parses as the integer 0.
     */
    private final String statusCode;
    /**
     * No builder setter writes sequence, so every built result has sequence 0.
     */
    private final int sequence;
    private final CardTechnology operation;
    private final boolean approved;
    private final boolean printed;
    /**
     * No builder setter writes errorMessage, so getErrorMessage returns null for every built
     * result.
     */
    private final String errorMessage;
    private final String authCode;
    private final String reference;
    private final String merchantName;
    private final String transactionDate;
    private final String accountType;
    private final String terminalId;
    private final String cardNumber;
    /**
     * The Date is stored as the builder's reference and returned as-is, so changing it through the
     * getter changes this result too.
     */
    private final Date timestamp;
    private final CardScheme info;
    private final String receipt;
    private final String details;
    private final String signature;


    /**
     * Copies every builder field once. Later builder changes do not reach this result, so one
     * builder can be adjusted and built again to get a separate result.
     */
    private TransactionResult2(Builder builder) {
        this.signature = builder.signature;
        this.statusCode = builder.statusCode;
        this.sequence = builder.sequence;
        this.operation = builder.operation;
        this.approved = builder.approved;
        this.printed = builder.printed;
        this.errorMessage = builder.errorMessage;
        this.authCode = builder.authCode;
        this.reference = builder.reference;
        this.merchantName = builder.merchantName;
        this.transactionDate = builder.transactionDate;
        this.accountType = builder.accountType;
        this.terminalId = builder.terminalId;
        this.cardNumber = builder.cardNumber;
        this.timestamp = builder.timestamp;
        this.info = builder.info;
        this.receipt = builder.receipt;
        this.details = builder.details;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getReference() {
        return reference;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public String getAccountType() {
        return accountType;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public CardScheme getInfo() {
        return info;
    }

    public String getErrorMessage() {
        return errorMessage;
    }


    public int getSequence() {
        return sequence;
    }

    public CardTechnology getOperation() {
        return operation;
    }

    public boolean isApproved() {
        return approved;
    }

    public boolean isPrinted() {
        return printed;
    }

    public String getReceipt() {
        return receipt;
    }

    public static class Builder {
        /**
         * Defaults to "99", so a result built without setStatusCode is not a zero code: isZeroCode
         * parses 99 and returns false.
         */
        private String statusCode = "99";
        private int sequence;
        private String errorMessage;
        private CardTechnology operation;
        private String authCode;
        private String reference;
        private String merchantName;
        private String transactionDate;
        private String accountType;
        private String terminalId;
        private String cardNumber;
        private Date timestamp;
        private CardScheme info;
        /**
         * Both flags default to false, so a result is neither approved nor printed unless a setter
         * says so.
         */
        private boolean approved;
        private boolean printed;
        private String receipt;
        private String signature;
        private String details;

        public Builder() {
        }

        public Builder setStatusCode(String statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        public Builder setAuthCode(String authCode) {
            this.authCode = authCode;
            return this;
        }

        public Builder setReference(String reference) {
            this.reference = reference;
            return this;
        }

        /**
         * Sets terminalId from the argument named sequence; the sequence field itself has no
         * setter.
         */
        public Builder setTerminalId(String sequence) {
            this.terminalId = sequence;
            return this;
        }

        public Builder setCardNumber(String cardNumber) {
            this.cardNumber = cardNumber;
            return this;
        }

        public Builder setMerchantName(String merchantName) {
            this.merchantName = merchantName;
            return this;
        }

        public Builder setTimestamp(Date timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder setTransactionDate(String transactionDate) {
            this.transactionDate = transactionDate;
            return this;
        }

        public Builder setInfo(CardScheme info) {
            this.info = info;
            return this;
        }

        public Builder setDetails(final String details) {
            this.details = details;
            return this;
        }

        public Builder setApproved(final boolean approved) {
            this.approved = approved;
            return this;
        }

        public Builder setPrinted(final boolean printed) {
            this.printed = printed;
            return this;
        }

        public Builder setOperation(CardTechnology operation) {
            this.operation = operation;
            return this;
        }

        public Builder setReceipt(final String receipt) {
            this.receipt = receipt;
            return this;
        }

        public Builder setSignature(final String signature) {
            this.signature = signature;
            return this;
        }

        public TransactionResult2 build() {
            return new TransactionResult2(this);
        }
    }

    @Override
    public String
    toString() {
        // The text lists only the receipt, so logs built from it show no status code, card number
        // or approval flag.
        return "TransactionResultData{" +
                "receipt='" + receipt + '\'' +
                '}';
    }
}
