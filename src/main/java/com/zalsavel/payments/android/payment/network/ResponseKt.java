package com.zalsavel.payments.android.payment.network;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers of the payment parsers.
 */
public final class ResponseKt {
    private ResponseKt() {
    }

    /**
     * The value under key as text, or null when the key is absent or null.
     */
    public static String getStringOrNull(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getString(key);
    }

    /**
     * Reads an RFC 3339 time stamp, with or without fractions of a second; null when it is none.
     */
    public static Date toDateRFC3339(String value) {
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(value);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }
}
