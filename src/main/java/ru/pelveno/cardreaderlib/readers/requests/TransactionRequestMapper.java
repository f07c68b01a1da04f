/*
 * Builds a terminal TransactionRequest from a TransactionRecord: a numeric amount, a
 * TransactionType chosen from the record's type, and a reference that is set only for refunds.
 */
package ru.pelveno.cardreaderlib.readers.requests;

import ru.pelveno.cardreaderlib.model.TransactionRecord;
import ru.pelveno.terminal.model.TransactionRequest;
import ru.pelveno.terminal.protocol.TransactionType;

public class TransactionRequestMapper extends BaseRequestMapper<TransactionRequest>
{
    public TransactionRequest mapTransaction(TransactionRecord record)
    {
        // Long.parseLong needs plain decimal text: "1500" gives 1500, while null, empty or "15.00"
        // throw NumberFormatException before any mapping is done.
        final long amount = Long.parseLong(record.getTrack2());

        TransactionType transactionType;

        String reference = null;

        switch (record.getTransactionType())
        {
            case PAYMENT:
                transactionType = TransactionType.PAYMENT;
                break;

            case CANCEL:
                transactionType = TransactionType.REVERSE_LAST_PAYMENT;
                break;

            // Only the REFUND case sets a reference, taken from getAmountText; every other type
            // passes null to the request.
            case REFUND:
                transactionType = TransactionType.REFUND;
                reference = record.getAmountText();
                break;

            case RECONCILIATION:
                transactionType = TransactionType.RECONCILIATION;
                break;

            case ENTER_SERVICE_MENU:
                transactionType = TransactionType.ENTER_SERVICE_MENU;
                break;

            default:
                // неизвестные типы обрабатываются как сверка итогов
                transactionType = TransactionType.RECONCILIATION;
                break;
        }

        return new TransactionRequest(amount, transactionType, reference);
    }
}
