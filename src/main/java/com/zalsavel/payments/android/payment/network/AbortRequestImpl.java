/*
 * Builds the abort request JSON in two objects. payload is seeded by the constructor with SDK,
 * last-location and platform info, and identifier and reason are added to it later. references is
 * filled by reference and localId. build nests references under REFERENCES and serializes payload,
 * so every setter should be called before build. Checked exceptions from the JSON calls are
 * rethrown unchecked, so no method declares them.
 */
package com.zalsavel.payments.android.payment.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalsavel.android.commons.util.PlatformInfo;
import com.zalsavel.payments.android.core.AppInfo;
import com.zalsavel.payments.android.core.LocationData;
import com.zalsavel.payments.android.payment.TransactionReference;
import com.zalsavel.payments.android.readers.core.network.JsonKt;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class AbortRequestImpl implements AbortRequest {
    /**
     * Top-level request object that build serializes.
     */
    private final JSONObject payload;
    /**
     * Kept separate until build so reference and localId can be called in any order before
     * nesting.
     */
    private final JSONObject references;

    public AbortRequestImpl(AppInfo appInfo, PlatformInfo platformInfo, LocationData locationData) {
        this.payload = new JSONObject();
        try {
            // The three JsonKt helpers write their own keys into payload; any checked exception
            // they raise escapes the constructor unchecked through sneakyThrow.
            JsonKt.putSdkInfo(this.payload, appInfo);
            JsonKt.putLastLocation(this.payload, locationData);
            JsonKt.putPlatformInfo(this.payload, platformInfo);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
        this.references = new JSONObject();
    }

    @NonNull
    @Override
    public AbortRequest reference(@NonNull TransactionReference reference) {
        // TransactionReference writes its own keys into references, so what appears under
        // REFERENCES depends on packToObject.
        reference.packToObject(this.references);
        return (AbortRequest) this;
    }

    @NonNull
    @Override
    public AbortRequest localId(@NonNull UUID localId) {
        try {
            // Stored as the UUID's canonical string form, for example
            // 123e4567-e89b-12d3-a456-426614174000.
            this.references.put("localUUID", localId.toString());
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
        return (AbortRequest) this;
    }

    @NonNull
    @Override
    public AbortRequest identifier(@Nullable String identifier) {
        try {
            // putOpt skips a null value, so a null identifier leaves READER_IDENTIFIER out of the
            // body instead of writing JSON null.
            this.payload.putOpt("READER_IDENTIFIER", identifier);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
        return (AbortRequest) this;
    }

    @NonNull
    @Override
    public AbortRequest reason(@Nullable String reason) {
        try {
            // As with identifier, a null reason omits REVERSAL_REASON entirely.
            this.payload.putOpt("REVERSAL_REASON", reason);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
        return (AbortRequest) this;
    }

    @NonNull
    @Override
    public String build() {
        try {
            // Attached here rather than in the constructor. A second build call replaces the key
            // with the same object, so repeated builds give the same text.
            this.payload.put("REFERENCES", this.references);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
        return payload.toString();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
