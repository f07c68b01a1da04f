/*
 * Small static checks on terminal status text and operation types.
 */
package app.pos;

import app.pos.util.card.command.OperationType;

public class ResultUtils {

    public static boolean isZeroCode(final String data) {
        boolean result = false;
        // Null, non-numeric or out-of-int-range text gives false; "0", "00" and "-0" all give
        // true.
        try {
            int statusCode = Integer.parseInt(data);
            result = statusCode == 0;
        } catch (Exception ignore) {
        }
        return result;
    }

    public static boolean isLastTransactionRequest(final OperationType operationType) {
        return operationType == OperationType.REQUEST_LAST_TRANSACTION_INFORMATION;
    }
}
