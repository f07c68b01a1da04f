/*
 * Used for REVERSAL_LAST. The status becomes "99" only when the error code is null or empty and
 * the status is zero; the authorization code is not checked.
 */
package app.task;

import app.pos.ResultUtils;
import app.pos.util.card.command.OperationType;
import app.pos.transaction.TransactionResult2;

public class ReversalLastValidator implements ResponseValidator {

    @Override
    public void validate(OperationType operationType, TransactionResult2.Builder builder, String errorCode, String authorizationCode, String statusCode) {
        if (!ResultUtils.isLastTransactionRequest(operationType) && builder != null && (errorCode == null || errorCode.equals("")) && ResultUtils.isZeroCode(statusCode)) {
            builder.setStatusCode("99");
        }
    }

}
