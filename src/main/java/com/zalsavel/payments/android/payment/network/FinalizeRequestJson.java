/*
 * Builds the JSON body of a finalize request as a chained builder. The constructor seeds the
 * payload with app, location and platform data, and the setters add fields. The transaction
 * reference and local id collect in a separate references object, which build nests under
 * REFERENCES, so they reach the output only through build.
 */
package com.zalsavel.payments.android.payment.network;

import com.zalsavel.android.commons.util.PlatformInfo;
import com.zalsavel.payments.android.core.AppInfo;
import com.zalsavel.payments.android.core.LocationData;
import com.zalsavel.payments.android.payment.TransactionReference;
import com.zalsavel.payments.android.readers.core.network.JsonKt;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class FinalizeRequestJson implements FinalizeRequest {
    private final JSONObject payload;
    private final JSONObject references;

    public FinalizeRequestJson(AppInfo appInfo, PlatformInfo platformInfo, LocationData location) {
        JSONObject json = new JSONObject();
        JsonKt.putSdkInfo(json, appInfo);
        JsonKt.putLastLocation(json, location);
        JsonKt.putPlatformInfo(json, platformInfo);
        payload = json;

        references = new JSONObject();
    }

    @Override
    public FinalizeRequest reference(TransactionReference reference) {
        //noinspection KotlinInternalInJava
        reference.packToObject(references);
        return this;
    }

    @Override
    public FinalizeRequest localId(UUID localId) {
        try {
            references.put("localUUID", localId.toString());
        } catch (JSONException e) {
            throw rethrow(e);
        }
        return this;
    }

    @Override
    public FinalizeRequest identifier(String identifier) {
        try {
            // putOpt skips a null identifier, so READER_IDENTIFIER stays absent instead of being
            // null.
            payload.putOpt("READER_IDENTIFIER", identifier);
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
        // The unchecked cast lets T be inferred as RuntimeException, so a checked JSONException
        // escapes without being declared. The return type only lets callers write throw
        // rethrow(e), because the method never returns.
        throw (T) thrown;
    }
}
