/*
 * Reads a raw back-end body into a Response: a JSON object with a required response code, an
 * optional message and an optional payload object. Every JSON problem surfaces as an IOException,
 * so callers handle a single exception type.
 */
package com.zalsavel.payments.android.readers.core.network

import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * Reads the back-end envelope: RESPONSE_CODE, RESPONSE_MESSAGE and the PAYLOAD object.
 */
interface ResponseParser {
    @Throws(IOException::class)
    fun parse(body: String): Response

    companion object {
        fun create(): ResponseParser = object : ResponseParser {
            override fun parse(body: String): Response = try {
                val json = JSONObject(body)
                // Checking first turns a missing code into a descriptive IOException instead of a
                // generic JSON error from getInt.
                if (!json.has(KEY_RESPONSE_CODE)) throw IOException("$KEY_RESPONSE_CODE field is missed")
                // The payload is null when absent, JSON null, or not an object, since
                // optJSONObject gives null for other values.
                Response(
                    json.getInt(KEY_RESPONSE_CODE),
                    json.optString("RESPONSE_MESSAGE", null),
                    if (json.isNull(KEY_PAYLOAD)) null else json.optJSONObject(KEY_PAYLOAD)
                )
            } catch (e: JSONException) {
                // A malformed body or a non-integer code ends here, with the JSONException kept as
                // the cause.
                throw IOException("Syntax error", e)
            }
        }
    }
}
