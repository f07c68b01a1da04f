/*
 * Two operations on a PclService: executing a transaction with input data, and releasing the
 * service.
 */
package app.pos.util;

import app.pos.transaction.TransactionInputData;

import com.alnolix.pclservice.PclService;

public interface PclOperations {

    void release(PclService pclService);

    void execute(PclService service, TransactionInputData inputData);
}
