/*
 * Parses a refund response into a RefundPayload that pairs the refunded amount from the response
 * with the original amount given when the parser is built. AMOUNT and CARD_PAYMENT_UUID are
 * required; card type and masked number may be null. Failures surface as unchecked IOExceptions.
 */
package com.zalsavel.payments.android.payment.network;

import androidx.annotation.NonNull;

import com.zalsavel.payments.android.payment.refunds.RefundPayload;
import com.zalsavel.payments.android.readers.core.network.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class RefundPayloadParser implements Response.Parser<RefundPayload> {
    private final long originalAmount;

    public RefundPayloadParser(long originalAmount) {
        this.originalAmount = originalAmount;
    }

    @NonNull
    @Override
    public RefundPayload parse(@NonNull JSONObject source) {
        try {
            long originalAmount = this.originalAmount;
            // getLong throws JSONException when AMOUNT is missing, which becomes an IOException
            // below. abs makes the amount positive whatever its sign, for example -1500 becomes
            // 1500.
            long refundedAmount = Math.abs(source.getLong("AMOUNT"));
            String cardPaymentUuid = ResponseKt.getStringOrNull(source, "CARD_PAYMENT_UUID");
            if (cardPaymentUuid == null) {
                throw sneakyThrow(new IOException("CARD_PAYMENT_UUID field is missed or null"));
            }
            // Optional fields: each is null when its key is absent.
            String cardType = ResponseKt.getStringOrNull(source, "CARD_TYPE");
            String cardNumberMasked = ResponseKt.getStringOrNull(source, "MASKED_PAN");

            return new RefundPayload(
                    originalAmount,
                    refundedAmount,
                    cardPaymentUuid,
                    cardType,
                    cardNumberMasked
            );
        } catch (JSONException e) {
            throw sneakyThrow(new IOException(e));
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
