/*
 * Builds the JSON text of an update request on a single JSONObject. The constructor fills in SDK,
 * last location and platform details. Each setter adds one field and returns this for chaining,
 * and build serialises whatever has been set so far.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.update;

import com.zalsavel.android.commons.util.PlatformInfo;
import com.zalsavel.payments.android.core.AppInfo;
import com.zalsavel.payments.android.core.LocationData;
import com.zalsavel.payments.android.readers.core.network.JsonKt;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class JsonUpdateRequest implements UpdateRequest {
    private final JSONObject json;

    @Override
    public UpdateRequest serial(String serial) throws JSONException {
        // putOpt does nothing when the value is null, so a null serial leaves the field out, or
        // unchanged if it was set before.
        this.json.putOpt("READER_SERIAL_NUMBER", serial);
        return this;
    }

    @Override
    public UpdateRequest protocolState(String protocolState) throws JSONException {
        this.json.putOpt("EMV_PROTOCOL_STATE", protocolState);
        return this;
    }

    @Override
    public UpdateRequest responses(List<byte[]> responses) throws JSONException {
        JsonKt.putBuffer(this.json, "RESPONSE_PAYLOADS", (List<byte[]>)responses);
        return this;
    }

    @Override
    public UpdateRequest context(String context) throws JSONException {
        // Unlike the setters above, put with a null value removes the key instead of skipping it.
        this.json.put("CONVERSATION_CONTEXT", context);
        return this;
    }

    public String toString() {
        return this.json.toString();
    }

    @Override
    public String build() {
        // Gives the same text as toString. Each call serialises again, so fields set after one
        // build call appear in the next result.
        return this.json.toString();
    }

    public JsonUpdateRequest(AppInfo appInfo, PlatformInfo platformInfo, LocationData locationData) throws JSONException {
        JSONObject jSONObject = new JSONObject();
        JsonKt.putSdkInfo(jSONObject, appInfo);
        JsonKt.putLastLocation(jSONObject, locationData);
        JsonKt.putPlatformInfo(jSONObject, platformInfo);
        this.json = jSONObject;
    }
}
