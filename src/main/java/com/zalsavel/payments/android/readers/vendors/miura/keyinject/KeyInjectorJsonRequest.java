/*
 * Builds the JSON body of a key-injection request. The constructor fills in SDK, last-location and
 * platform details, and the fluent setters then add reader and conversation fields. Each setter
 * writes into the one shared JSONObject and returns this, so calls chain in any order, and setting
 * a key twice keeps the last value.
 */
package com.zalsavel.payments.android.readers.vendors.miura.keyinject;

import com.zalsavel.android.commons.util.PlatformInfo;
import com.zalsavel.payments.android.core.AppInfo;
import com.zalsavel.payments.android.core.LocationData;
import com.zalsavel.payments.android.readers.core.network.JsonKt;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class KeyInjectorJsonRequest implements KeyInjectorRequest {
    /**
     * Collects every field; build() and toString() serialize whatever it holds at the moment of
     * the call, so setters called afterwards change later output.
     */
    private final JSONObject json;

    public KeyInjectorJsonRequest(AppInfo appInfo, PlatformInfo platformInfo, LocationData lastKnownLocation) {
        json = new JSONObject();
        JsonKt.putSdkInfo(json, appInfo);
        JsonKt.putLastLocation(json, lastKnownLocation);
        JsonKt.putPlatformInfo(json, platformInfo);
    }

    @Override
    public KeyInjectorRequest serial(String serial) {
        try {
            json.put("READER_SERIAL_NUMBER", serial);
            return this;
        } catch (JSONException e) {
            // JSONObject.put declares the checked JSONException, which is rethrown here unchecked;
            // sneakyThrow never returns, and the throw keyword only satisfies the compiler that
            // this branch ends.
            throw sneakyThrow(e);
        }
    }

    @Override
    public KeyInjectorRequest identifier(String identifier) {
        try {
            json.put("READER_IDENTIFIER", identifier);
            return this;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public KeyInjectorRequest protocolState(String state) {
        try {
            json.put("EMV_PROTOCOL_STATE", state);
            return this;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public KeyInjectorRequest responses(List<byte[]> responses) {
        // Byte payloads go through the shared helper under RESPONSE_PAYLOADS instead of a direct
        // put, so no JSONException is handled here.
        JsonKt.putBuffer(json, "RESPONSE_PAYLOADS", responses);
        return this;
    }

    @Override
    public KeyInjectorRequest context(String context) {
        try {
            json.put("CONVERSATION_CONTEXT", context);
            return this;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }

    @Override
    public String build() {
        return json.toString();
    }

    // Rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, and the RuntimeException return
        // type lets callers write throw sneakyThrow(e) so every branch ends in a throw.
        throw (T) thrown;
    }
}
