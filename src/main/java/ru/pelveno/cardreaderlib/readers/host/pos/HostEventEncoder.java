package ru.pelveno.cardreaderlib.readers.host.pos;

import app.pos.ResultUtils;
import app.pos.transaction.TransactionResult2;
import ru.pelveno.cardreaderlib.readers.host.HostTransactionType;
import ru.pelveno.cardreaderlib.readers.host.TransactionCompletionData;

/**
 * Turns a PCL terminal's transaction result into the reader library's completion data: a zero
 * status code gives result code 0, any other status its number, or -1 when it is not a number.
 */
public class HostEventEncoder {

    public TransactionCompletionData encode(TransactionResult2 result, HostTransactionType type) {
        int resultCode = ResultUtils.isZeroCode(result.getStatusCode()) ? 0 : -1;
        try {
            resultCode = Integer.parseInt(result.getStatusCode());
        } catch (NumberFormatException ignored) {
        }
        return new TransactionCompletionData.Builder()
                .withResultCode(resultCode)
                .withAuthorizationCode(result.getAuthCode())
                .withRrn(result.getReference())
                .withMaskedCardNumber(result.getCardNumber())
                .withErrorMessage(result.getErrorMessage())
                .withOperationDateTime(result.getTimestamp())
                // ResultBuilder keeps the transaction number as terminal id and the terminal id
                // as transaction date.
                .withTransactionNumber(result.getTerminalId())
                .withTerminalNumber(result.getTransactionDate())
                .withPaymentSystemName(result.getInfo() == null ? null : result.getInfo().name())
                .withTransactionTypeHostReader(type)
                .withSign(result.isApproved())
                .withReceipt(result.getReceipt())
                .build();
    }
}
