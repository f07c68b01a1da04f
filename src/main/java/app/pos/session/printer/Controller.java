/*
 * Contract a task uses to submit a transaction's result, device info and request, and to mark the
 * transaction finished or retried.
 */
package app.pos.session.printer;

import app.pos.transaction.DeviceInfo2;
import app.pos.transaction.TransactionRequest2;
import app.pos.transaction.TransactionResult2;

public interface Controller {

    void ensureReady();

    void submitReceipt(DeviceInfo2 info2);

    void submitError(TransactionRequest2 error2);

    void submitCard(TransactionResult2 result2);

    void finish();

    void retry(TransactionResult2 result2);
}
