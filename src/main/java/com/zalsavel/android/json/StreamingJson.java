/*
 * Deserializes a JSON string by streaming it through a JsonParser into a new
 * JsonDeserializationContext built for the target class. It then casts the object that context
 * produced to the requested type.
 */
package com.zalsavel.android.json;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KClass;

public final class StreamingJson implements Json {
    private final JsonParser parser = new JsonParser();

    public final <T> T fromJson(String json, KClass<T> type) {
        Intrinsics.checkParameterIsNotNull(json, "json");
        Intrinsics.checkParameterIsNotNull(type, "type");
        JsonDeserializationContext jsonDeserializationContext = new JsonDeserializationContext(JvmClassMappingKt.getJavaClass(type));
        this.parser.parse(json, (JsonParser.Callbacks) jsonDeserializationContext);
        // Class.cast throws ClassCastException when the built object is not an instance of the
        // target class, and a null result fails the not-null check that follows.
        Object cast = JvmClassMappingKt.getJavaClass(type).cast(jsonDeserializationContext.getDeserializedObject());
        Intrinsics.checkExpressionValueIsNotNull(cast, "type.java.cast(jsonDeser\u2026ntext.deserializedObject)");
        return (T) cast;
    }
}
