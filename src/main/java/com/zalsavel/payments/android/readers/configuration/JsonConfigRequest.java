/*
 * Builds the JSON body of a reader configuration request: the constructor seeds one JSONObject
 * with SDK, last-location and platform data, and chained setters add reader and protocol fields to
 * it before build serializes it. Every method sends any throwable through rethrow, so checked JSON
 * errors escape without being declared.
 */
package com.zalsavel.payments.android.readers.configuration;

import com.zalsavel.android.commons.util.PlatformInfo;
import com.zalsavel.payments.android.core.AppInfo;
import com.zalsavel.payments.android.core.LocationData;
import com.zalsavel.payments.android.readers.core.network.JsonKt;

import java.util.List;

import org.json.JSONObject;

final class JsonConfigRequest implements ConfigRequest {
    private final JSONObject json;

    /**
     * The three helper calls fill the object before any setter can run; if one throws, the
     * exception propagates and no instance is created.
     */
    public JsonConfigRequest(AppInfo appInfo, PlatformInfo platformInfo, LocationData locationData) {
        try {
            JSONObject jsonObject = new JSONObject();
            JsonKt.putSdkInfo(jsonObject, appInfo);
            JsonKt.putLastLocation(jsonObject, locationData);
            JsonKt.putPlatformInfo(jsonObject, platformInfo);
            this.json = jsonObject;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public ConfigRequest serial(String serial) {
        try {
            // putOpt stores nothing when the value is null, so a null serial leaves any earlier
            // value in place; the other putOpt setters behave the same way.
            this.json.putOpt("READER_SERIAL_NUMBER", serial);
            return this;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public ConfigRequest identifier(String identifier) {
        try {
            this.json.putOpt("READER_IDENTIFIER", identifier);
            return this;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public ConfigRequest protocolState(String protocolState) {
        try {
            this.json.putOpt("EMV_PROTOCOL_STATE", protocolState);
            return this;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public ConfigRequest responses(List<byte[]> buffers) {
        try {
            JsonKt.putBuffer(this.json, "RESPONSE_PAYLOADS", buffers);
            return this;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public ConfigRequest context(String conversationContext) {
        try {
            // Unlike the other setters this uses put, which removes the key when the value is
            // null, so a null context clears an earlier one.
            this.json.put("CONVERSATION_CONTEXT", conversationContext);
            return this;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public ConfigRequest currency(String currency) {
        try {
            this.json.putOpt("currency", currency);
            return this;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public String toString() {
        String jsonStr = this.json.toString();
        return jsonStr.toString();
    }

    @Override
    public String build() {
        // Serializes the current object on each call; because setters mutate this same instance
        // and return this, later setter calls show up in later builds.
        return this.json.toString();
    }

    // Rethrows checked exceptions unchanged, without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so the cast is unchecked and the original throwable is thrown as is;
        // callers write throw rethrow(...) only so the compiler sees that branch end.
        throw (T) thrown;
    }
}
