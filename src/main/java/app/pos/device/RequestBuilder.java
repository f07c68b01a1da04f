package app.pos.device;

import app.pos.transaction.TransactionInputData;
import app.pos.util.card.command.CommandCode;

import com.alnolix.pclservice.i;

public class RequestBuilder {

    public RequestBuilder() {
    }

    public i buildPaymentRequest(final TransactionInputData input) {
        final var request = new i();
        // Amount and currency are copied only when non-null; the fixed values below are always
        // set.
        if (input.getAmount() != null) {
            request.a(input.getAmount());
        }
        if (input.getCurrencyCode() != null) {
            request.b(input.getCurrencyCode());
        }
        request.c("C");
        request.d("2");
        request.e("2");
        return request;
    }

    public i buildAmountCommand() {
        final var request = new i();
        // The command code is hex text sent in decimal, e.g. "1F" becomes "31"; a non-hex code
        // throws NumberFormatException.
        request.a(String.valueOf(Integer.parseInt(CommandCode.REQUEST_AMOUNT.getCode(), 16)));
        request.c("K");
        return request;
    }
}
