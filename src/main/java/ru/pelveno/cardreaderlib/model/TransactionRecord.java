/*
 * Mutable, serializable holder for one card transaction's data: card details, amount as text,
 * operation type, track 2 and host reply fields. Both readers read its operation type to remember
 * what was sent, then hand the record to a request mapper that turns it into a device request.
 */
package ru.pelveno.cardreaderlib.model;

import java.io.Serializable;

import ru.pelveno.cardreaderlib.types.OperationType;

public class TransactionRecord implements Serializable {

    private String cardholderName;
    private String cardNumber;
    private String expiryDate;

    private String amountText;
    /**
     * Both readers store this before dispatching, so the later result can be encoded with the
     * matching type; reconciliation records set only this, plus track2 on USB.
     */
    private OperationType transactionType;

    private String track2;

    private String authCode;
    private String rrn;

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public OperationType getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(OperationType transactionType) {
        this.transactionType = transactionType;
    }

    public String getAmountText() {
        return amountText;
    }

    public void setAmountText(String amountText) {
        this.amountText = amountText;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getRrn() { return rrn; }

    public void setRrn(String rrn) {
        this.rrn = rrn;
    }
}
