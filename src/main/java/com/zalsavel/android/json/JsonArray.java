/*
 * An ordered list of JSON elements that renders itself as a bracketed, comma-separated array.
 */
package com.zalsavel.android.json;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class JsonArray extends JsonElement {
    private final List<JsonElement> items;
    private final List<JsonElement> values = new ArrayList();

    public JsonArray() {
        // items is the same list object as values, so elements added through add show up in both.
        this.items = this.values;
    }

    public final JsonArray add(JsonElement value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        this.values.add(value);
        return this;
    }

    public final String toString() {
        // A limit of -1 means no truncation, so every element is printed; two elements rendering
        // as 1 and true give [1,true].
        return CollectionsKt.joinToString((Iterable) this.values, ",", "[", "]", -1, "...", null);
    }
}
