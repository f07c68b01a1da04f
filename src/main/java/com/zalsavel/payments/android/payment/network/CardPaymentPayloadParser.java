/*
 * Turns a card payment JSON response into a CardPaymentPayload, combining it with a currency and
 * reference id supplied when the parser is built. Only amount and cardPaymentUUID are required;
 * every other field becomes null when absent. A missing required field or a JSON read error
 * surfaces as an IOException, thrown unchecked.
 */
package com.zalsavel.payments.android.payment.network;

import androidx.annotation.NonNull;

import com.zalsavel.payments.android.payment.refunds.CardPaymentPayload;
import com.zalsavel.payments.android.readers.core.network.Response;

import java.io.IOException;
import java.util.Currency;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class CardPaymentPayloadParser implements Response.Parser<CardPaymentPayload> {
    private final Currency currency;
    private final String referenceId;

    public CardPaymentPayloadParser(Currency currency, String referenceId) {
        this.currency = currency;
        this.referenceId = referenceId;
    }

    @NonNull
    @Override
    public CardPaymentPayload parse(@NonNull JSONObject source) {
        try {
            // The payment auth id comes from the constructor argument, not from the response body.
            String paymentAuthId = referenceId;
            Currency currency = this.currency;
            // optLong returns -1 when amount is absent or not a number, so -1 is treated as
            // missing; a literal amount of -1 in the response is rejected the same way.
            Long amount = source.optLong("amount", -1L);
            if (amount == -1L) {
                amount = null;
            }
            if (amount == null) {
                throw sneakyThrow(new IOException("amount field is missed or null"));
            }
            long amountValue = amount;
            String cardPaymentUuid = ResponseKt.getStringOrNull(source, "cardPaymentUUID");
            if (cardPaymentUuid == null) {
                throw sneakyThrow(new IOException("cardPaymentUUID field is missed or null"));
            }
            String date = ResponseKt.getStringOrNull(source, "date");
            // The date is optional: with no date field, at stays null and no parsing is attempted.
            Date at = date != null ? ResponseKt.toDateRFC3339(date) : null;
            String referenceNumber = ResponseKt.getStringOrNull(source, "referenceNumber");
            String cardType = ResponseKt.getStringOrNull(source, "cardType");
            String inputType = ResponseKt.getStringOrNull(source, "cardPaymentEntryMode");
            String lastFourDigits = ResponseKt.getStringOrNull(source, "panLastDigits");
            String applicationName = ResponseKt.getStringOrNull(source, "applicationName");

            return new CardPaymentPayload(
                    paymentAuthId,
                    amountValue,
                    cardPaymentUuid,
                    false,
                    currency,
                    at,
                    cardType,
                    referenceNumber,
                    lastFourDigits,
                    inputType,
                    applicationName
            );
        } catch (JSONException e) {
            // JSON read errors are wrapped in IOException, the same type used for missing fields,
            // so callers handle one failure type.
            throw sneakyThrow(new IOException(e));
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
