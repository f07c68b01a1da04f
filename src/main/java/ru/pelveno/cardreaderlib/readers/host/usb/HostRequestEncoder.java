package ru.pelveno.cardreaderlib.readers.host.usb;

import ru.pelveno.cardreaderlib.readers.host.HostTransactionType;
import ru.pelveno.cardreaderlib.readers.host.TransactionCompletionData;
import ru.pelveno.terminal.model.TransactionReceipt;

/**
 * Turns the receipt a USB terminal sent back into the reader library's completion data; the
 * receipt text is what the terminal printed through the host during the transaction.
 */
public class HostRequestEncoder {

    public TransactionCompletionData encode(TransactionReceipt receipt, HostTransactionType type) {
        return new TransactionCompletionData.Builder()
                .withResultCode(receipt.getResultCode())
                .withAuthorizationCode(receipt.getAuthCode())
                .withRrn(receipt.getRetrievalReference())
                .withTransactionNumber(String.valueOf(receipt.getSequenceNumber()))
                .withMaskedCardNumber(receipt.getCardNumber())
                .withErrorMessage(receipt.getResponseMessage())
                .withOperationDateTime(receipt.getDateTime())
                .withTerminalNumber(receipt.getTerminalId())
                .withTransactionTypeHostReader(type)
                .withCardEntryType(receipt.getEntryMode())
                .withReceipt(receipt.getOperatorId())
                .build();
    }
}
