/*
 * Contract for post-response checks that may overwrite the status code on a
 * TransactionResult2.Builder.
 */
package app.task;

import app.pos.util.card.command.OperationType;
import app.pos.transaction.TransactionResult2;

public interface ResponseValidator {

    void validate(OperationType operationType, TransactionResult2.Builder builder, String errorCode, String authorizationCode, String statusCode);

}
