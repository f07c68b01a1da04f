/*
 * Reads the RESULT string from a refund error response into a RefundErrorPayload. A missing or
 * null RESULT, or any JSON read error, is raised as an unchecked IOException.
 */
package com.zalsavel.payments.android.payment.network;

import androidx.annotation.NonNull;

import com.zalsavel.payments.android.payment.refunds.RefundErrorPayload;
import com.zalsavel.payments.android.readers.core.network.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class RefundErrorPayloadParser implements Response.Parser<RefundErrorPayload> {
    @NonNull
    @Override
    public RefundErrorPayload parse(@NonNull JSONObject source) {
        try {
            String result = ResponseKt.getStringOrNull(source, "RESULT");
            // RESULT is the payload's only field, so without it there is nothing to return.
            if (result == null) {
                throw sneakyThrow(new IOException("RESULT field is missed or null"));
            }

            return new RefundErrorPayload(result);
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
