/*
 * Defines a serialize contract that turns an object into a JSON string, plus a singleton Companion
 * exposed as DEFAULT. Its serialize rejects null and delegates to a new ReflectiveSerializer on
 * every call.
 */
package com.zalsavel.android.json;

import kotlin.jvm.internal.Intrinsics;

public interface ObjectSerializer {
    final Companion DEFAULT = Companion.INSTANCE;

    public String serialize(Object obj) throws IllegalAccessException;

    public final static class Companion {
        static final Companion INSTANCE = new Companion();

        private Companion() {
        }

        public final String serialize(Object obj) throws IllegalAccessException {
            Intrinsics.checkParameterIsNotNull(obj, "obj");
            return this.createSerializer().serialize(obj);
        }


        public final ObjectSerializer createSerializer() {
            return new ReflectiveSerializer();
        }
    }
}
