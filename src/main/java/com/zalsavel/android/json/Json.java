/*
 * Entry point for turning JSON text into an instance of a given Kotlin class. Factory.create
 * returns a new StreamingJson on every call.
 */
package com.zalsavel.android.json;

import kotlin.reflect.KClass;

public interface Json {
    public static final Factory factory = Factory.instance;

    public static final class Factory {
        static final Factory instance = new Factory();

        private Factory() {
        }

        public final Json create() {
            return new StreamingJson();
        }
    }

    <T> T fromJson(String json, KClass<T> type);
}
