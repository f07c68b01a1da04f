/*
 * Builds the JSON body of a card transaction request as a chained builder. The constructor seeds
 * the payload with app, platform and location data. Setters add amount, currency, EMV state,
 * reader data buffers, conversation context and installment details. Transaction reference, local
 * id and gratuity go into a separate references object instead. build nests that object under
 * REFERENCES and serialises the payload.
 */
package com.zalsavel.payments.android.payment.network;

import com.zalsavel.android.commons.util.PlatformInfo;
import com.zalsavel.payments.android.core.AppInfo;
import com.zalsavel.payments.android.core.LocationData;
import com.zalsavel.payments.android.payment.CardType;
import com.zalsavel.payments.android.payment.TransactionReference;
import com.zalsavel.payments.android.readers.core.network.JsonKt;

import java.util.Currency;
import java.util.List;
import java.util.UUID;

import kotlin.collections.ArraysKt;

import org.json.JSONException;
import org.json.JSONObject;

final class TransactionRequestJson implements TransactionRequest {
    private final JSONObject payload;
    private final JSONObject references;

    public TransactionRequestJson(AppInfo appInfo, PlatformInfo platformInfo, LocationData location) {
        JSONObject json = new JSONObject();
        JsonKt.putSdkInfo(json, appInfo);
        JsonKt.putPlatformInfo(json, platformInfo);
        JsonKt.putLastLocation(json, location);
        payload = json;

        references = new JSONObject();
    }

    @Override
    public TransactionRequest reference(TransactionReference reference) {
        //noinspection KotlinInternalInJava
        reference.packToObject(references);
        return this;
    }

    @Override
    public TransactionRequest localId(UUID localId) {
        try {
            references.put("localUUID", localId.toString());
        } catch (JSONException e) {
            throw rethrow(e);
        }
        return this;
    }

    @Override
    public TransactionRequest gratuityAmount(long gratuityAmount) {
        try {
            // The long is boxed, so putOpt always stores it. The gratuity ends up inside
            // REFERENCES, not at the top level.
            references.putOpt("gratuityAmount", gratuityAmount);
        } catch (JSONException e) {
            throw rethrow(e);
        }
        return this;
    }

    @Override
    public TransactionRequest protocolState(String protocolState) {
        try {
            payload.putOpt("EMV_PROTOCOL_STATE", protocolState);
        } catch (JSONException e) {
            throw rethrow(e);
        }
        return this;
    }

    @Override
    public TransactionRequest descriptors(List<byte[]> descriptors) {
        // Concatenates all descriptors into a single buffer.
        byte[] buffer = new byte[0];
        for (byte[] descriptor : descriptors) {
            // Each step copies into a new array, so descriptors {1, 2} and {3} give {1, 2, 3}. An
            // empty list yields an empty buffer.
            buffer = ArraysKt.plus(buffer, descriptor);
        }
        JsonKt.putBuffer(payload, "DESCRIPTORS_RESPONSE", buffer);
        return this;
    }

    @Override
    public TransactionRequest responses(List<byte[]> responses) {
        // Unlike descriptors, the list of responses is not concatenated here; it is handed to
        // putBuffer as a list.
        JsonKt.putBuffer(payload, "RESPONSE_PAYLOADS", responses);
        return this;
    }

    @Override
    public TransactionRequest swipeData(byte[] swipeData) {
        JsonKt.putBuffer(payload, "SWIPE_DATA", swipeData);
        return this;
    }

    @Override
    public TransactionRequest amount(long amount) {
        try {
            // The boxed long is never null, so AMOUNT is always set.
            payload.putOpt("AMOUNT", amount);
        } catch (JSONException e) {
            throw rethrow(e);
        }
        return this;
    }

    @Override
    public TransactionRequest currency(Currency currency) {
        try {
            // Stores the ISO 4217 code, for example EUR for the euro.
            payload.putOpt("currency", currency.getCurrencyCode());
        } catch (JSONException e) {
            throw rethrow(e);
        }
        return this;
    }

    @Override
    public TransactionRequest context(String context) {
        try {
            // put with a null context removes any earlier CONVERSATION_CONTEXT.
            payload.put("CONVERSATION_CONTEXT", context);
        } catch (JSONException e) {
            throw rethrow(e);
        }
        return this;
    }

    @Override
    public TransactionRequest identifier(String identifier) {
        try {
            payload.put("READER_IDENTIFIER", identifier);
        } catch (JSONException e) {
            throw rethrow(e);
        }
        return this;
    }

    @Override
    public TransactionRequest installments(int installments, CardType cardType) {
        try {
            // Only counts above one are sent. A count of 3 stores NR_INSTALLMENTS 3, while 1 or 0
            // leaves the key unset.
            if (installments > 1) {
                payload.putOpt("NR_INSTALLMENTS", installments);
            }

            // A null cardType makes this switch throw NullPointerException. Values other than
            // Debit and Credit leave ACCOUNT_TYPE unchanged.
            switch (cardType) {
                case Debit:
                    payload.put("ACCOUNT_TYPE", "DEBIT");
                    break;

                case Credit:
                    payload.put("ACCOUNT_TYPE", "CREDIT");
                    break;

                default:
                    break;
            }
        } catch (JSONException e) {
            throw rethrow(e);
        }

        return this;
    }

    @Override
    public String build() {
        try {
            payload.put("REFERENCES", references);
        } catch (JSONException e) {
            throw rethrow(e);
        }
        return payload.toString();
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
