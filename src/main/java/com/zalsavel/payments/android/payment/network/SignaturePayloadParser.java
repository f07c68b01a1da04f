/*
 * Extracts the card payment UUID from a signature response into a SignaturePayload. An absent or
 * null CARD_PAYMENT_UUID is rejected with an IOException, and a JSONException becomes an
 * IOException labelled as a syntax error.
 */
package com.zalsavel.payments.android.payment.network;

import androidx.annotation.NonNull;

import com.zalsavel.payments.android.readers.core.network.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class SignaturePayloadParser implements Response.Parser<SignaturePayload> {

    @NonNull
    @Override
    public SignaturePayload parse(@NonNull JSONObject source) {
        try {

            // isNull is true both for a missing key and for JSON null, so either case yields null
            // here and is rejected below.
            String cardPaymentUuid = source.isNull("CARD_PAYMENT_UUID") ? null : source.optString("CARD_PAYMENT_UUID", null);
            if (cardPaymentUuid == null) {
                throw sneakyThrow(new IOException("CARD_PAYMENT_UUID field is missed or null"));
            }

            return new SignaturePayload(cardPaymentUuid);
        } catch (Exception e) {
            // optString declares no JSONException, so it is matched at runtime
            if (e instanceof JSONException) {
                throw sneakyThrow(new IOException("Syntax error", e));
            }
            // Any other exception, including the IOException thrown above, passes through
            // unchanged.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

}
