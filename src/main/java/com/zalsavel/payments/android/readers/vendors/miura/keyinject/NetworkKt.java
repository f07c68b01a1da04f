/*
 * Lenient JSON lookups that return null instead of throwing when the field is missing;
 * optJSONArray also gives null when the value is not an array.
 */
package com.zalsavel.payments.android.readers.vendors.miura.keyinject;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NetworkKt {
    static final String getStringOrNull(JSONObject json, String name) {
        return json.optString(name, null);
    }

    static final JSONArray getArrayOrNull(JSONObject json, String name) {
        return json.optJSONArray(name);
    }
}
