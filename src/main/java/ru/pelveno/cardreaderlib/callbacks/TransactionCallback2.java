/*
 * Callback that receives the TransactionCompletionData of a completed transaction.
 */
package ru.pelveno.cardreaderlib.callbacks;

import ru.pelveno.cardreaderlib.readers.host.TransactionCompletionData;

public interface TransactionCallback2
{
    void onTransactionCompleted(TransactionCompletionData data);
}
