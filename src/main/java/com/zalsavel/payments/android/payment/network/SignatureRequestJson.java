/*
 * Builds the JSON body for submitting a captured signature. The constructor seeds the payload with
 * app, location and platform data. Chained setters add signature points, EMV protocol state and
 * reader identifier, while reference fields collect in a separate object. build nests that object
 * under REFERENCES and serialises everything. toJsonArray turns signature points held as Kotlin
 * lists and triples into nested JSON arrays.
 */
package com.zalsavel.payments.android.payment.network;

import com.zalsavel.android.commons.util.PlatformInfo;
import com.zalsavel.payments.android.core.AppInfo;
import com.zalsavel.payments.android.core.LocationData;
import com.zalsavel.payments.android.payment.Signature;
import com.zalsavel.payments.android.payment.TransactionReference;
import com.zalsavel.payments.android.readers.core.network.JsonKt;

import java.util.List;
import java.util.UUID;

import kotlin.Triple;
import kotlin.TuplesKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SignatureRequestJson implements SignatureRequest {
    private final JSONObject payload;
    private final JSONObject references;

    public SignatureRequestJson(AppInfo appInfo, PlatformInfo platformInfo, LocationData location) {
        JSONObject json = new JSONObject();
        JsonKt.putSdkInfo(json, appInfo);
        JsonKt.putLastLocation(json, location);
        JsonKt.putPlatformInfo(json, platformInfo);
        payload = json;
        references = new JSONObject();
    }

    @Override
    public SignatureRequest reference(TransactionReference reference) {
        //noinspection KotlinInternalInJava
        reference.packToObject(references);
        return this;
    }

    @Override
    public SignatureRequest localId(UUID localId) {
        try {
            references.put("localUUID", localId.toString());
        } catch (JSONException e) {
            throw rethrow(e);
        }
        return this;
    }

    @Override
    public SignatureRequest signature(Signature signature) {
        try {
            //noinspection KotlinInternalInJava
            payload.putOpt("SIGNATURE_POINTS", toJsonArray(signature.getPoints()));
        } catch (JSONException e) {
            throw rethrow(e);
        }
        return this;
    }

    @Override
    public SignatureRequest protocolState(String protocolState) {
        try {
            // putOpt skips a null protocol state, so the key is left absent.
            payload.putOpt("EMV_PROTOCOL_STATE", protocolState);
        } catch (JSONException e) {
            throw rethrow(e);
        }
        return this;
    }

    @Override
    public SignatureRequest identifier(String identifier) {
        try {
            // Unlike putOpt, put with a null identifier removes any earlier READER_IDENTIFIER.
            payload.put("READER_IDENTIFIER", identifier);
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

    // Converts nested lists and tuples into nested JSON arrays.
    private <T> JSONArray toJsonArray(List<? extends T> objects) {
        JSONArray array = new JSONArray();

        // Elements are walked in order, so the output keeps the input's point order. For example,
        // a list [[1, 2], [3, 4]] becomes [[1,2],[3,4]] and a Triple (1, 2, 3) becomes [1,2,3].
        for (Object object : objects) {
            if (object instanceof List) {
                array.put(toJsonArray((List<?>) object));
            } else if (object instanceof Triple) {
                // Triples are first turned into a list by TuplesKt.toList, then converted like any
                // other nested list.
                array.put(toJsonArray(TuplesKt.toList((Triple) object)));
            } else {
                // Anything that is neither a list nor a triple, such as a number or a string, is
                // stored as a leaf value.
                array.put(object);
            }
        }

        return array;
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
