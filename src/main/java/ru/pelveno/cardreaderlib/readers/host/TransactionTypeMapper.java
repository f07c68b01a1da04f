/*
 * Translates the library's OperationType into HostTransactionType, sending each listed constant to
 * the constant of the same name.
 */
package ru.pelveno.cardreaderlib.readers.host;

import ru.pelveno.cardreaderlib.types.OperationType;

public class TransactionTypeMapper
{
    /**
     * Keeps no state and returns a fresh result on each call, so one mapper can serve any number
     * of calls.
     */
    public HostTransactionType mapTransactionType(OperationType operationType)
    {
        HostTransactionType transactionType;

        // A null operationType throws NullPointerException here. Any constant without its own case
        // falls to UNKNOWN rather than failing.
        switch (operationType)
        {
            case PAYMENT:
                transactionType = HostTransactionType.PAYMENT;
                break;

            case CANCEL:
                transactionType = HostTransactionType.CANCEL;
                break;

            case REFUND:
                transactionType = HostTransactionType.REFUND;
                break;

            case RECONCILIATION:
                transactionType = HostTransactionType.RECONCILIATION;
                break;

            case RECONCILIATION_NOT_CLOSE_DAY:
                transactionType = HostTransactionType.RECONCILIATION_NOT_CLOSE_DAY;
                break;

            case REVERSAL_OF_LAST:
                transactionType = HostTransactionType.REVERSAL_OF_LAST;
                break;

            default:
                transactionType = HostTransactionType.UNKNOWN;
                break;
        }

        return transactionType;
    }
}
