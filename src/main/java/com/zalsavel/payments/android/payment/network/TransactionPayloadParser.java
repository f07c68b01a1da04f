/*
 * Maps a transaction response to a TransactionPayload holding the protocol state and an optional
 * conversation result. A missing state or a JSON read error is raised as an unchecked IOException.
 */
package com.zalsavel.payments.android.payment.network;

import androidx.annotation.NonNull;

import com.zalsavel.payments.android.readers.core.network.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class TransactionPayloadParser implements Response.Parser<TransactionPayload> {
    @NonNull
    @Override
    public TransactionPayload parse(@NonNull JSONObject source) {
        try {

            String protocolState = ResponseKt.getStringOrNull(source, "EMV_PROTOCOL_STATE");
            // The protocol state is required; a response without it cannot be turned into a
            // payload.
            if (protocolState == null) {
                throw sneakyThrow(new IOException("EMV_PROTOCOL_STATE field is missed or null"));
            }
            // The conversation result may be null, and it is passed through as is.
            String emvResponse = ResponseKt.getStringOrNull(source, "EMV_CONVERSATION_RESULT");

            return new TransactionPayload(
                    protocolState,
                    emvResponse
            );
        } catch (JSONException e) {
            throw sneakyThrow(new IOException("Syntax error", e));
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
