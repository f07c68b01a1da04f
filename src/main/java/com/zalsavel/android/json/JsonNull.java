/*
 * The JSON null literal as a tree node; it prints as null.
 */
package com.zalsavel.android.json;

public final class JsonNull extends JsonElement {
    @Override
    public String toString() {
        return "null";
    }
}
