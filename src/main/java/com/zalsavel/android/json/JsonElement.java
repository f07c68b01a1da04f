package com.zalsavel.android.json;

/**
 * A node of the JSON tree that the serializer builds; toString gives its JSON text.
 */
public abstract class JsonElement {
    @Override
    public abstract String toString();
}
