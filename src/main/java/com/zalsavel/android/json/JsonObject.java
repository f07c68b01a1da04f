/*
 * JSON object backed by a LinkedHashMap, so members keep their first-insertion order and toString
 * emits them in that order through EntryFormatter.
 */
package com.zalsavel.android.json;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class JsonObject extends JsonElement {
    private final Set<Map.Entry<String, JsonElement>> entries;
    private final Set<String> keys;
    private final Map<String, JsonElement> members = new LinkedHashMap();
    private final Collection<JsonElement> valueCollection;

    public JsonObject() {
        // keys, valueCollection and entries are live views of members, so later put calls show up
        // in them without a rebuild.
        this.keys = this.members.keySet();
        this.valueCollection = this.members.values();
        this.entries = this.members.entrySet();
    }

    public final JsonObject put(String key, JsonElement value) {
        Intrinsics.checkParameterIsNotNull(key, "key");
        Intrinsics.checkParameterIsNotNull(value, "value");
        // Putting an existing key replaces its value but keeps the key's original position in the
        // output.
        this.members.put(key, value);
        return this;
    }

    public final String toString() {
        // Putting a, then b, gives {"a":…,"b":…}, where each value is written by its own toString.
        return CollectionsKt.joinToString((Iterable) this.members.entrySet(), ",", "{", "}", -1, "...", (Function1) EntryFormatter.instance);
    }
}
