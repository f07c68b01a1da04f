/*
 * Builds TransactionData2 requests for the PCL service: a payment request from caller input, and a
 * fixed amount-query command.
 */
package app.pos.device;

import app.pos.transaction.TransactionInputData;
import app.pos.util.card.command.CommandCode;

import com.alnolix.pclservice.TransactionData2;

public class RequestBuilder {

    public RequestBuilder() {
    }

    public TransactionData2 buildPaymentRequest(final TransactionInputData input) {
        final var request = new TransactionData2();
        // A null amount or currency leaves the matching field unset rather than writing null.
        if (input.getAmount() != null) {
            request.setField12a(input.getAmount());
        }
        if (input.getCurrencyCode() != null) {
            request.setField3b(input.getCurrencyCode());
        }
        request.setField1e("C");
        request.setField1q("2");
        request.setField1t("2");
        return request;
    }

    public TransactionData2 buildAmountCommand() {
        final var request = new TransactionData2();
        // The command code is read as hexadecimal and sent as decimal text, e.g. "1F" becomes
        // "31"; a non-hex code throws NumberFormatException.
        request.setField12a(String.valueOf(Integer.parseInt(CommandCode.REQUEST_AMOUNT.getCode(), 16)));
        request.setField1e("K");
        return request;
    }
}
