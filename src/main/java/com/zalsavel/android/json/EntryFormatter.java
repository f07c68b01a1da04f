/*
 * A shared Function1 that formats one map entry as a JSON member: the quoted key, a colon, then
 * the value's own toString.
 */
package com.zalsavel.android.json;

import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class EntryFormatter extends Lambda implements Function1 {
    public static final EntryFormatter instance = new EntryFormatter();

    EntryFormatter() {
        super(1);
    }

    @Override
    public Object invoke(Object o) {
        return invoke((Map.Entry) o);
    }

    public final String invoke(Map.Entry<String, JsonElement> entry) {
        Intrinsics.checkParameterIsNotNull(entry, "<name for destructuring parameter 0>");
        String key = entry.getKey();
        // For key a and an empty JsonArray value this yields "a":[]. The key text goes in as is.
        return "\"" + key + "\":" + entry.getValue();
    }
}
