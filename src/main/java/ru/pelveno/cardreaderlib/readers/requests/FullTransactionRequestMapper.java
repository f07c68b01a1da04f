/*
 * Turns a TransactionRecord into the POS layer's TransactionInputData. Four record getters feed
 * the amount, currency code, operation number and reference. The record's transaction type is
 * switched onto the POS OperationType, and the auth code becomes the merchant id. The only check
 * made is that a null or empty operation number is skipped.
 */
package ru.pelveno.cardreaderlib.readers.requests;

import app.pos.transaction.TransactionInputData;
import app.pos.util.card.command.OperationType;
import ru.pelveno.cardreaderlib.model.TransactionRecord;

public class FullTransactionRequestMapper extends BaseRequestMapper<TransactionInputData>
{
    public TransactionInputData mapFullTransaction(TransactionRecord record)
    {
        // A new input object is built for each call, and nothing is kept between records.
        final TransactionInputData transactionInput = new TransactionInputData();

        String amount = record.getTrack2();
        String currencyCode = record.getCardNumber();
        String operationNumber = record.getAmountText();
        String reference = record.getRrn();


        OperationType operationType;

        // A null transaction type throws NullPointerException. CANCEL is sent as REVERSAL, while
        // REVERSAL_OF_LAST has its own REVERSAL_LAST, so these two cases map to different
        // operations.
        switch (record.getTransactionType())
        {
            case PAYMENT:
                operationType = OperationType.PAYMENT;
                break;

            case CANCEL:
                operationType = OperationType.REVERSAL;
                break;

            case REVERSAL_OF_LAST:
                operationType = OperationType.REVERSAL_LAST;
                break;

            case REFUND:
                operationType = OperationType.REFUND;
                break;

            case RECONCILIATION:
                operationType = OperationType.RECONCILIATION;
                break;

            case RECONCILIATION_NOT_CLOSE_DAY:
                operationType = OperationType.RECONCILIATION_NOT_CLOSE_DAY;
                break;

            case ENTER_SERVICE_MENU:
                operationType = OperationType.ENTER_SERVICE_MENU;
                break;

            case TRANSACTION_STATUS_RESPONSE:
                operationType = OperationType.TRANSACTION_STATUS_RESPONSE;
                break;

            default:
                // неизвестные типы обрабатываются как сверка итогов
                operationType = OperationType.RECONCILIATION;
                break;
        }

        transactionInput.setAmount(amount);
        transactionInput.setCurrencyCode(currencyCode);
        transactionInput.setOperationType(operationType);
        transactionInput.setReference(reference);
        // Null or empty text leaves the operation number unset. Any exception from the setter is
        // printed and swallowed, so the input is still returned with the remaining fields filled.
        if (operationNumber != null && !"".equals(operationNumber)) {
            try {
                transactionInput.setOperationNumber(operationNumber);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        transactionInput.setMerchantId(record.getAuthCode());

        return transactionInput;
    }
}
