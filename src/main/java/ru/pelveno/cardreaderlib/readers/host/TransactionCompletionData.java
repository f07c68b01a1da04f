/*
 * Holds the outcome of one transaction: result code, authorization and reference data, card
 * details, time, terminal, type, entry mode, PIN and signature flags, and receipt text. Instances
 * come only from the nested Builder, because the constructor is private, and they stay mutable
 * afterwards through public setters. Any value that was never given to the builder keeps its Java
 * default: null for references, 0 for the two ints and false for the two flags.
 */
package ru.pelveno.cardreaderlib.readers.host;

import java.util.Date;

import ru.pelveno.terminal.protocol.EntryMode;

public class TransactionCompletionData
{
    /**
     * Stays 0 when withResultCode is never called, so a 0 read back cannot tell an unset code from
     * an explicit zero.
     */
    private int resultCode;

    private String authorizationCode; // код авторизации

    private String rrn; // уникальный идентификатор операции (RRN, retrieval reference number)

    private String transactionNumber; // номер аппаратной транзакции

    private String maskedCardNumber; // маскированный номер карты



    private String cardExpiryDate; // срок действия карты

    private String errorMessage; // текстовый код ошибки

    /**
     * Null unless set; toString then prints operationDateTime=null without quotes, unlike the
     * string fields, which print as 'null'.
     */
    private Date operationDateTime; // время операции

    private String terminalNumber; // номер терминала

    private String paymentSystemName; // название платежной системы

    private String cardNumberHash; // хеш ссылка на номер карты

    /**
     * Like resultCode, this defaults to 0 if the builder never received a value.
     */
    private int requestId; // идентификатор запроса

    /**
     * Null unless supplied; TransactionTypeMapper is one way to obtain a value of this type.
     */
    private HostTransactionType transactionTypeHostReader; // тип транзакции

    private EntryMode cardEntryType; // способ ввода данных карты

    /**
     * Both flags default to false, so false also means that nothing was set.
     */
    private boolean pinEntered; // признак того был ли введен ПИН пользователем

    private boolean sign; // признак ручной подписи пользователя

    /**
     * Null when no receipt was provided.
     */
    private String receipt; // текст чека

    /**
     * Reached only through Builder.build. It copies each of the seventeen builder fields, so later
     * with-calls on the same builder leave instances that were already built untouched. The Date
     * is stored by reference, so the builder and the instance share that one Date object.
     */
    private TransactionCompletionData(Builder builder) {
        resultCode = builder.resultCode;
        authorizationCode = builder.authorizationCode;
        rrn = builder.rrn;
        transactionNumber = builder.transactionNumber;
        maskedCardNumber = builder.maskedCardNumber;
        cardExpiryDate = builder.cardExpiryDate;
        errorMessage = builder.errorMessage;
        operationDateTime = builder.operationDateTime;
        terminalNumber = builder.terminalNumber;
        paymentSystemName = builder.paymentSystemName;
        cardNumberHash = builder.cardNumberHash;
        requestId = builder.requestId;
        transactionTypeHostReader = builder.transactionTypeHostReader;
        pinEntered = builder.pinEntered;
        sign = builder.sign;
        cardEntryType = builder.cardEntryType;
        receipt = builder.receipt;
    }

    // ---------- Setter'ы ------------

    public void setResultCode(int resultCode)
    {
        // Each setter overwrites one field after construction and validates nothing, so any
        // reference field accepts null.
        this.resultCode = resultCode;
    }

    public void setAuthorizationCode(String authorizationCode)
    {
        this.authorizationCode = authorizationCode;
    }

    public void setRrn(String rrn)
    {
        this.rrn = rrn;
    }

    public void setTransactionNumber(String transactionNumber)
    {
        this.transactionNumber = transactionNumber;
    }

    public void setMaskedCardNumber(String maskedCardNumber)
    {
        this.maskedCardNumber = maskedCardNumber;
    }


    public void setCardExpiryDate(String cardExpiryDate)
    {
        this.cardExpiryDate = cardExpiryDate;
    }

    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    /**
     * Keeps the passed Date reference as it is, so changing that Date object later also changes
     * the time this record reports.
     */
    public void setOperationDateTime(Date operationDateTime)
    {
        this.operationDateTime = operationDateTime;
    }

    public void setTerminalNumber(String terminalNumber)
    {
        this.terminalNumber = terminalNumber;
    }

    public void setPaymentSystemName(String paymentSystemName)
    {
        this.paymentSystemName = paymentSystemName;
    }

    public void setCardNumberHash(String cardNumberHash)
    {
        this.cardNumberHash = cardNumberHash;
    }

    public void setRequestId(int requestId)
    {
        this.requestId = requestId;
    }

    public void setTransactionTypeHostReader(HostTransactionType transactionTypeHostReader)
    {
        this.transactionTypeHostReader = transactionTypeHostReader;
    }

    public void setCardEntryType(EntryMode cardEntryType)
    {
        this.cardEntryType = cardEntryType;
    }

    public void setPinEntered(boolean pinEntered)
    {
        this.pinEntered = pinEntered;
    }

    public void setSign(boolean sign)
    {
        this.sign = sign;
    }

    public void setReceipt(String receipt)
    {
        this.receipt = receipt;
    }

    // ---------- Getter'ы ------------

    public int getResultCode()
    {
        // Getters return the stored values directly. getOperationDateTime hands out the internal
        // Date, so a caller that mutates it alters this object.
        return resultCode;
    }

    public String getAuthorizationCode()
    {
        return authorizationCode;
    }

    public String getRrn()
    {
        return rrn;
    }

    public String getTransactionNumber()
    {
        return transactionNumber;
    }

    public String getMaskedCardNumber()
    {
        return maskedCardNumber;
    }

    public String getCardExpiryDate()
    {
        return cardExpiryDate;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Date getOperationDateTime()
    {
        return operationDateTime;
    }

    public String getTerminalNumber()
    {
        return terminalNumber;
    }

    public String getPaymentSystemName() {
        return paymentSystemName;
    }

    public String getCardNumberHash()
    {
        return cardNumberHash;
    }

    public int getRequestId()
    {
        return requestId;
    }

    public HostTransactionType getTransactionTypeHostReader()
    {
        return transactionTypeHostReader;
    }

    /**
     * Returns false both when no PIN was entered and when the flag was never set.
     */
    public boolean isPinEntered()
    {
        return pinEntered;
    }

    public boolean isSign()
    {
        return sign;
    }

    public EntryMode getCardEntryType()
    {
        return cardEntryType;
    }

    public String getReceipt()
    {
        return receipt;
    }

    @Override
    public String toString() {
        // Prints twelve of the seventeen fields. The transaction type, entry mode, PIN and
        // signature flags and the receipt are left out. A null string prints in quotes, for
        // example rrn='null'.
        return "TransactionCompletionData{" +
                "resultCode=" + resultCode +
                ", authorizationCode='" + authorizationCode + '\'' +
                ", rrn='" + rrn + '\'' +
                ", transactionNumber='" + transactionNumber + '\'' +
                ", maskedCardNumber='" + maskedCardNumber + '\'' +
                ", cardExpiryDate='" + cardExpiryDate + '\'' +
                ", errorMessage='" + errorMessage + '\'' +
                ", operationDateTime=" + operationDateTime +
                ", terminalNumber='" + terminalNumber + '\'' +
                ", paymentSystemName='" + paymentSystemName + '\'' +
                ", cardNumberHash='" + cardNumberHash + '\'' +
                ", requestId=" + requestId +
                '}';
    }

    /**
     * Fluent builder: each with-method stores one value and returns this, so calls chain, as in
     * new Builder().withResultCode(0).withRrn(r).build(). Calling the same with-method again
     * overwrites the earlier value.
     */
    public static class Builder
    {
        private int resultCode;

        private String authorizationCode; // код авторизации

        private String rrn; // уникальный идентификатор операции (RRN, retrieval reference number)

        private String transactionNumber; // номер аппаратной транзакции

        private String maskedCardNumber; // маскированный номер карты

        private String cardExpiryDate; // срок действия карты

        private String errorMessage; // текстовый код ошибки

        private Date operationDateTime; // время операции

        private String terminalNumber; // номер терминала

        private String paymentSystemName; // название платежной системы

        private String cardNumberHash; // хеш ссылка на номер карты

        private int requestId; // идентификатор запроса

        private HostTransactionType transactionTypeHostReader; // тип транзакции

        private EntryMode cardEntryType; // способ ввода данных карты

        private boolean pinEntered; // признак того был ли введен ПИН пользователем

        private boolean sign; // признак ручной подписи пользователя

        private String receipt; // текст чека

        /**
         * Starts with every field at its Java default.
         */
        public Builder() {
        }

        /**
         * No with-method checks its argument, so null, negative or empty values pass unchanged
         * into the built object.
         */
        public Builder withResultCode(int resultCode) {
            this.resultCode = resultCode;
            return this;
        }

        public Builder withAuthorizationCode(String authorizationCode) {
            this.authorizationCode = authorizationCode;
            return this;
        }

        public Builder withRrn(String rrn) {
            this.rrn = rrn;
            return this;
        }

        public Builder withTransactionNumber(String transactionNumber) {
            this.transactionNumber = transactionNumber;
            return this;
        }

        public Builder withMaskedCardNumber(String maskedCardNumber) {
            this.maskedCardNumber = maskedCardNumber;
            return this;
        }

        public Builder withCardExpiryDate(String cardExpiryDate) {
            this.cardExpiryDate = cardExpiryDate;
            return this;
        }

        public Builder withErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        public Builder withOperationDateTime(Date operationDateTime) {
            this.operationDateTime = operationDateTime;
            return this;
        }

        public Builder withTerminalNumber(String terminalNumber) {
            this.terminalNumber = terminalNumber;
            return this;
        }

        public Builder withPaymentSystemName(String paymentSystemName) {
            this.paymentSystemName = paymentSystemName;
            return this;
        }

        public Builder withCardNumberHash(String cardNumberHash) {
            this.cardNumberHash = cardNumberHash;
            return this;
        }

        public Builder withRequestId(int requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder withTransactionTypeHostReader(HostTransactionType transactionTypeHostReader) {
            this.transactionTypeHostReader = transactionTypeHostReader;
            return this;
        }

        public Builder withCardEntryType(EntryMode cardEntryType) {
            this.cardEntryType = cardEntryType;
            return this;
        }

        public Builder withPinEntered(boolean pinEntered) {
            this.pinEntered = pinEntered;
            return this;
        }

        public Builder withSign(boolean sign) {
            this.sign = sign;
            return this;
        }

        public Builder withReceipt(String receipt) {
            this.receipt = receipt;
            return this;
        }

        /**
         * Creates a new instance from the current values on every call. Two build calls give two
         * distinct objects with the same contents.
         */
        public TransactionCompletionData build() {
            return new TransactionCompletionData(this);
        }
    }
}
