/*
 * Reflection helpers over classes and types. getAllFields and getAllMethods walk the superclass
 * chain and list a class's own declared members ahead of the inherited ones, and findField
 * searches that combined list by name. getGenericTypeArguments reads type parameters from a
 * parameterized type. Each is* predicate asks whether a class is a given type or a subtype of it;
 * the int, long, short, double, float and boolean checks also accept the primitive class.
 */
package com.zalsavel.android.json;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

public final class ReflectKt {
    /**
     * Recurses once per superclass until getSuperclass returns null, which happens at Object and
     * for interfaces, so superinterfaces are never visited. For B extends A, the array holds B's
     * declared fields followed by A's. Private and static fields are included because
     * getDeclaredFields returns them.
     */
    public static final Field[] getAllFields(Class<?> type) {
        Intrinsics.checkParameterIsNotNull(type, "$this$allFields");
        Field[] declaredFields = type.getDeclaredFields();
        Intrinsics.checkExpressionValueIsNotNull(declaredFields, "this.declaredFields");
        Field[] fieldArr;
        if (type.getSuperclass() != null) {
            Class superclass = type.getSuperclass();
            Intrinsics.checkExpressionValueIsNotNull(superclass, "this.superclass");
            fieldArr = getAllFields(superclass);
        } else {
            fieldArr = new Field[0];
        }
        return ArraysKt.plus(declaredFields, fieldArr);
    }

    /**
     * Same walk as getAllFields. An overriding method and the method it overrides both appear, the
     * subclass one first. Methods inherited only from interfaces are not collected.
     */
    public static final Method[] getAllMethods(Class<?> type) {
        Intrinsics.checkParameterIsNotNull(type, "$this$allMethods");
        Method[] declaredMethods = type.getDeclaredMethods();
        Intrinsics.checkExpressionValueIsNotNull(declaredMethods, "this.declaredMethods");
        Method[] methodArr;
        if (type.getSuperclass() != null) {
            Class superclass = type.getSuperclass();
            Intrinsics.checkExpressionValueIsNotNull(superclass, "this.superclass");
            methodArr = getAllMethods(superclass);
        } else {
            methodArr = new Method[0];
        }
        return ArraysKt.plus(declaredMethods, methodArr);
    }

    /**
     * Linear scan of getAllFields that returns the first name match, so a field in the class hides
     * a same-named field in a superclass. Returns null when no class in the chain declares the
     * name.
     */
    public static final Field findField(Class<?> type, String name) {
        Intrinsics.checkParameterIsNotNull(type, "$this$findField");
        Intrinsics.checkParameterIsNotNull(name, "name");
        Field[] fields = getAllFields(type);
        int length = fields.length;
        for (int i = 0; i < length; i++) {
            Object element = fields[i];
            if (Intrinsics.areEqual(((Field) element).getName(), name)) {
                return (Field) element;
            }
        }
        return null;
    }

    /**
     * A raw Class or any other non-parameterized Type yields an empty array. The type of a
     * List<String> field yields [String.class], and Map<String, Integer> yields two entries in
     * declaration order.
     */
    public static final Type[] getGenericTypeArguments(Type type) {
        Type[] typeArr;
        Intrinsics.checkParameterIsNotNull(type, "$this$genericTypeArguments");
        ParameterizedType parameterized = type instanceof ParameterizedType ? (ParameterizedType) type : null;
        if (parameterized == null) {
            return new Type[0];
        }
        Type[] arguments = parameterized.getActualTypeArguments();
        if (arguments != null) {
            typeArr = arguments;
        } else {
            typeArr = new Type[0];
        }
        return typeArr;
    }

    /**
     * True for BigDecimal and for any subclass of it.
     */
    public static final boolean isBigDecimal(Class<?> type) {
        Intrinsics.checkParameterIsNotNull(type, "$this$isBigDecimal");
        return BigDecimal.class.isAssignableFrom(type);
    }

    /**
     * The primitive test is true only for boolean.class itself and the wrapper test only for
     * Boolean.class, since neither type can have a subtype.
     */
    public static final boolean isBoolean(Class<?> type) {
        Intrinsics.checkParameterIsNotNull(type, "$this$isBoolean");
        return (boolean.class.isAssignableFrom(type) || Boolean.class.isAssignableFrom(type)) || boolean.class.isAssignableFrom(type);
    }

    /**
     * As with isBoolean, this matches exactly int.class and Integer.class. isLong, isShort,
     * isDouble and isFloat behave the same way with their own primitive and wrapper pair.
     */
    public static final boolean isInt(Class<?> type) {
        Intrinsics.checkParameterIsNotNull(type, "$this$isInt");
        return (int.class.isAssignableFrom(type) || Integer.class.isAssignableFrom(type)) || int.class.isAssignableFrom(type);
    }

    public static final boolean isLong(Class<?> type) {
        Intrinsics.checkParameterIsNotNull(type, "$this$isLong");
        return (long.class.isAssignableFrom(type) || Long.class.isAssignableFrom(type)) || long.class.isAssignableFrom(type);
    }

    public static final boolean isShort(Class<?> type) {
        Intrinsics.checkParameterIsNotNull(type, "$this$isShort");
        return (short.class.isAssignableFrom(type) || Short.class.isAssignableFrom(type)) || short.class.isAssignableFrom(type);
    }

    public static final boolean isDouble(Class<?> type) {
        Intrinsics.checkParameterIsNotNull(type, "$this$isDouble");
        return (double.class.isAssignableFrom(type) || Double.class.isAssignableFrom(type)) || double.class.isAssignableFrom(type);
    }

    public static final boolean isFloat(Class<?> type) {
        Intrinsics.checkParameterIsNotNull(type, "$this$isFloat");
        return (float.class.isAssignableFrom(type) || Float.class.isAssignableFrom(type)) || float.class.isAssignableFrom(type);
    }

    /**
     * String is final, so only String.class itself passes.
     */
    public static final boolean isString(Class<?> type) {
        Intrinsics.checkParameterIsNotNull(type, "$this$isString");
        return String.class.isAssignableFrom(type);
    }

    /**
     * The direction matters: ArrayList.class and List.class pass, but Collection.class does not,
     * since it is a supertype of List.
     */
    public static final boolean isList(Class<?> type) {
        Intrinsics.checkParameterIsNotNull(type, "$this$isList");
        return List.class.isAssignableFrom(type);
    }

    /**
     * Passing List.class returns false; only LinkedList or a subclass of it passes.
     */
    public static final boolean isLinkedList(Class<?> type) {
        Intrinsics.checkParameterIsNotNull(type, "$this$isLinkedList");
        return LinkedList.class.isAssignableFrom(type);
    }

    public static final boolean isArrayList(Class<?> type) {
        Intrinsics.checkParameterIsNotNull(type, "$this$isArrayList");
        return ArrayList.class.isAssignableFrom(type);
    }

    /**
     * Same test as isList: any List type passes.
     */
    public static final boolean isMutableList(Class<?> type) {
        Intrinsics.checkParameterIsNotNull(type, "$this$isMutableList");
        return List.class.isAssignableFrom(type);
    }

    public static final boolean isSet(Class<?> type) {
        Intrinsics.checkParameterIsNotNull(type, "$this$isSet");
        return Set.class.isAssignableFrom(type);
    }

    /**
     * LinkedHashSet extends HashSet, so it passes here as well as in isLinkedHashSet.
     */
    public static final boolean isHashSet(Class<?> type) {
        Intrinsics.checkParameterIsNotNull(type, "$this$isHashSet");
        return HashSet.class.isAssignableFrom(type);
    }

    public static final boolean isLinkedHashSet(Class<?> type) {
        Intrinsics.checkParameterIsNotNull(type, "$this$isLinkedHashSet");
        return LinkedHashSet.class.isAssignableFrom(type);
    }

    public static final boolean isMutableSet(Class<?> type) {
        Intrinsics.checkParameterIsNotNull(type, "$this$isMutableSet");
        return Set.class.isAssignableFrom(type);
    }

    /**
     * Lists and sets pass and maps do not, since Map does not extend Collection.
     */
    public static final boolean isCollection(Class<?> type) {
        Intrinsics.checkParameterIsNotNull(type, "$this$isCollection");
        return Collection.class.isAssignableFrom(type);
    }

    /**
     * Wider than isCollection: any Collection type passes, and so does any other Iterable
     * implementation.
     */
    public static final boolean isIterable(Class<?> type) {
        Intrinsics.checkParameterIsNotNull(type, "$this$isIterable");
        return Iterable.class.isAssignableFrom(type);
    }

    public static final boolean isMap(Class<?> type) {
        Intrinsics.checkParameterIsNotNull(type, "$this$isMap");
        return Map.class.isAssignableFrom(type);
    }

    /**
     * LinkedHashMap extends HashMap, so it passes here; TreeMap does not.
     */
    public static final boolean isHashMap(Class<?> type) {
        Intrinsics.checkParameterIsNotNull(type, "$this$isHashMap");
        return HashMap.class.isAssignableFrom(type);
    }

    public static final boolean isTreeMap(Class<?> type) {
        Intrinsics.checkParameterIsNotNull(type, "$this$isTreeMap");
        return TreeMap.class.isAssignableFrom(type);
    }

    public static final boolean isMutableMap(Class<?> type) {
        Intrinsics.checkParameterIsNotNull(type, "$this$isMutableMap");
        return Map.class.isAssignableFrom(type);
    }
}
