/*
 * Turns an object graph into a JsonElement tree by recursion in toElement, and serialize renders
 * that tree as text. Nulls become JsonNull; classes and enums become name strings; strings,
 * BigDecimal and boxed numbers and booleans become primitives; iterables and arrays become arrays;
 * maps become objects. Any other object becomes an object built from its instance fields, with
 * names taken from FieldName annotations.
 */
package com.zalsavel.android.json;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.zalsavel.android.annotations.FieldName;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.reflect.KClass;
import kotlin.text.StringsKt;

public final class ReflectiveSerializer implements ObjectSerializer {
    /**
     * The type checks run in order and the first match wins, so a class that is both Iterable and
     * a Map becomes an array.
     */
    private final JsonElement toElement(Object obj) throws IllegalAccessException {
        Class<?> cls;
        // obj.getClass() never returns null, so only a null obj takes this branch.
        if (obj == null || (cls = obj.getClass()) == null) {
            return new JsonNull();
        }
        // Java Class objects and Kotlin KClass objects both become their binary class name, e.g.
        // "java.lang.String".
        if (obj instanceof Class) {
            return new JsonPrimitive(((Class)obj).getName());
        }
        if (obj instanceof KClass) {
            return new JsonPrimitive(JvmClassMappingKt.getJavaClass((KClass)obj).getName());
        }
        if (ReflectKt.isBigDecimal(cls)) {
            return new JsonPrimitive((BigDecimal)obj);
        }
        if (cls.isEnum()) {
            return new JsonPrimitive(((Enum)obj).name());
        }
        if (ReflectKt.isBoolean(cls)) {
            return new JsonPrimitive((Boolean)obj);
        }
        if (ReflectKt.isInt(cls)) {
            return new JsonPrimitive((Integer)obj);
        }
        if (ReflectKt.isLong(cls)) {
            return new JsonPrimitive((Long)obj);
        }
        if (ReflectKt.isShort(cls)) {
            return new JsonPrimitive((Short)obj);
        }
        if (ReflectKt.isFloat(cls)) {
            return new JsonPrimitive((Float)obj);
        }
        if (ReflectKt.isDouble(cls)) {
            return new JsonPrimitive((Double)obj);
        }
        if (ReflectKt.isString(cls)) {
            return new JsonPrimitive((String)obj);
        }
        if (ReflectKt.isIterable(cls)) {
            JsonArray array = new JsonArray();
            // Elements are converted recursively in iteration order, and null items become
            // JsonNull.
            for (Object item : (Iterable) obj) {
                array.add(this.toElement(item));
            }

            return (JsonElement) array;
        } else if (cls.isArray()) {
            JsonArray array = new JsonArray();
            // Array.getLength and Array.get also work on primitive arrays, boxing each element (an
            // int becomes an Integer) before the recursion.
            int length = Array.getLength(obj);
            for (int i = 0; i < length; i++) {
                array.add(this.toElement(Array.get(obj, i)));
            }
            return (JsonElement)array;
        } else {
            if (ReflectKt.isMap(cls)) {
                JsonObject ans = new JsonObject();
                for (Map.Entry entry : (Set<Map.Entry>) ((Map) obj).entrySet()) {
                    Object key = entry.getKey();
                    Object value = entry.getValue();
                    // Keys go through String.valueOf, so a null key becomes "null" and the keys 1
                    // and "1" produce the same name.
                    ans.put(String.valueOf(key), this.toElement(value));
                }

                return (JsonElement) ans;
            }
            // Any other object becomes a JSON object of its instance fields, each under the name
            // its FieldName annotation gives, or else under its own name.
            JsonObject object = new JsonObject();

            Field[] elements = ReflectKt.getAllFields(cls);

            Collection annotated = new ArrayList();

            for (Field field : elements) {
                // Static fields and synthetic fields, such as the outer-instance reference of an
                // inner class, are left out of the output.
                if (!java.lang.reflect.Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    annotated.add(field);
                }
            }

            Iterable matches = (List) annotated;

            // The capacity is sized so that every field fits without a rehash, with 16 as the
            // floor; the LinkedHashMap keeps the fields in the order they were listed.
            int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(matches, 10));
            byte minCapacity = 16;

            Map fieldMap = new LinkedHashMap(RangesKt.coerceAtLeast(capacity, minCapacity));
            Iterator fieldIterator = matches.iterator();

            while (fieldIterator.hasNext()) {
                Object element = fieldIterator.next();
                Field field = (Field)element;
                // The value is null when the field has no FieldName annotation, and LinkedHashMap
                // accepts null values.
                Pair pair = TuplesKt.to(element, field.getAnnotation(FieldName.class));
                fieldMap.put(pair.getFirst(), pair.getSecond());
            }

            annotated = new ArrayList();

            // Methods carrying FieldName add names for fields; the method name is reduced to the
            // part before "$annotations" and looked up as a field.
            for (Method method : ReflectKt.getAllMethods(cls)) {
                if (method.isAnnotationPresent(FieldName.class)) {
                    annotated.add(method);
                }
            }

            matches = (List) annotated;
            capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(matches, 10));
            minCapacity = 16;

            Map methodMap = new LinkedHashMap(RangesKt.coerceAtLeast(capacity, minCapacity));
            Iterator methodIterator = matches.iterator();

            while (methodIterator.hasNext()) {
                Object element = methodIterator.next();
                Method method = (Method)element;

                Intrinsics.checkExpressionValueIsNotNull(method.getName(), "method.name");
                // an annotated method is mapped to the field named by the part before "$annotations"
                Pair pair = TuplesKt.to(ReflectKt.findField(cls,
                        StringsKt.split(method.getName(), new String[]{"$annotations"}, false, 0).get(0)), method.getAnnotation(FieldName.class));
                // When findField finds nothing the key can be null, and such entries are dropped
                // at the null check below.
                methodMap.put(pair.getFirst(), pair.getSecond());
            }

            // MapsKt.plus copies fieldMap and then adds methodMap, so for the same Field the
            // method's annotation replaces the field's own. A replaced entry keeps its position,
            // and fields found only through methods are placed last.
            Iterator entries = MapsKt.plus(fieldMap, methodMap).entrySet().iterator();

            while (entries.hasNext()) {
                Map.Entry entry = (Map.Entry) entries.next();
                Field field = (Field) entry.getKey();
                FieldName name = (FieldName) entry.getValue();
                // Skips the null key left by a failed field lookup.
                if (field != null) {
                    boolean prevAccess = field.isAccessible();
                    // Setting accessible lets private fields be read, and the old flag is put back
                    // afterwards.
                    field.setAccessible(true);
                    // The value is converted recursively and stored under the annotation's name, or
                    // the field's name when it has none.
                    object.put(name != null ? name.name() : field.getName(), this.toElement(field.get(obj)));
                    field.setAccessible(prevAccess);
                }
            }

            return (JsonElement)object;
        }
    }

    @Override
    public String serialize(Object obj) throws IllegalAccessException {
        // The top-level object must not be null, while nested nulls still become JsonNull through
        // toElement.
        Intrinsics.checkParameterIsNotNull(obj, "obj");
        return this.toElement(obj).toString();
    }
}
