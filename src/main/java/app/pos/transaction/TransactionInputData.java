/*
 * Mutable holder for one transaction's parameters, filled by the caller and read when a request is
 * built and dispatched. RequestBuilder copies amount and currency code unchanged into the request
 * when they are non-null. PaymentController.processTransaction rejects amounts of nine or more
 * characters, and in that case it overwrites the amount stored here. operationType is an enum, and
 * a setter replaces each value outright.
 */
package app.pos.transaction;

import app.pos.util.card.command.OperationType;

public class TransactionInputData {
    private String amount;
    private String currencyCode;
    private OperationType operationType;
    private String operationNumber;
    private String merchantId;
    private String reference;
    /**
     * terminalNumber, authType and ctrlCheque have no setters in this class, so they stay null.
     */
    private String terminalNumber;
    private String authType;
    private String ctrlCheque;

    public String getReference() {
        return reference;
    }

    public void setReference(final String reference) {
        this.reference = reference;
    }

    public TransactionInputData() {
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(OperationType icmpOperationType) {
        this.operationType = icmpOperationType;
    }

    public String getOperationNumber() {
        return operationNumber;
    }

    public void setOperationNumber(String operationNumber) {
        this.operationNumber = operationNumber;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    @Override
    public String toString() {
        // reference is left out of this text, the three setter-less fields print as null, and the
        // merchant ID appears under the label merchandId.
        return "TransactionInputData{" +
                "amount='" + amount + '\'' +
                ", currencyCode='" + currencyCode + '\'' +
                ", icmpOperationType=" + operationType +
                ", terminalNumber='" + terminalNumber + '\'' +
                ", authType='" + authType + '\'' +
                ", ctrlCheque='" + ctrlCheque + '\'' +
                ", operationNumber='" + operationNumber + '\'' +
                ", merchandId='" + merchantId + '\'' +
                '}';
    }
}
