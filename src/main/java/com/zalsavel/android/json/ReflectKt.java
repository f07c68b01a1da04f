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

/**
 * Reflection helpers. Every method throws on a null receiver through the Intrinsics checks.
 */
public final class ReflectKt {
    /**
     * Returns this class's declared fields, including private ones, followed by each superclass's
     * in turn. For interfaces and Object, only the class's own fields come back, because
     * getSuperclass is null.
     */
    public static final Field[] getAllFields(Class<?> $receiver) {
        Intrinsics.checkParameterIsNotNull($receiver, "$this$allFields");
        Field[] declaredFields = $receiver.getDeclaredFields();
        Intrinsics.checkExpressionValueIsNotNull(declaredFields, "this.declaredFields");
        Field[] fieldArr;
        if ($receiver.getSuperclass() != null) {
            Class superclass = $receiver.getSuperclass();
            Intrinsics.checkExpressionValueIsNotNull(superclass, "this.superclass");
            // Recursion stops at the first class whose superclass is null.
            fieldArr = getAllFields(superclass);
        } else {
            fieldArr = new Field[0];
        }
        return ArraysKt.plus(declaredFields, fieldArr);
    }

    /**
     * Same walk as getAllFields. A method overridden in a subclass appears once for each class
     * that declares it.
     */
    public static final Method[] getAllMethods(Class<?> $receiver) {
        Intrinsics.checkParameterIsNotNull($receiver, "$this$allMethods");
        Method[] declaredMethods = $receiver.getDeclaredMethods();
        Intrinsics.checkExpressionValueIsNotNull(declaredMethods, "this.declaredMethods");
        Method[] methodArr;
        if ($receiver.getSuperclass() != null) {
            Class superclass = $receiver.getSuperclass();
            Intrinsics.checkExpressionValueIsNotNull(superclass, "this.superclass");
            methodArr = getAllMethods(superclass);
        } else {
            methodArr = new Method[0];
        }
        return ArraysKt.plus(declaredMethods, methodArr);
    }

    /**
     * Searches subclass fields before superclass ones, so a field hiding a superclass field of the
     * same name wins. Returns null when no field matches.
     */
    public static final Field findField(Class<?> $receiver, String name) {
        Intrinsics.checkParameterIsNotNull($receiver, "$this$findField");
        Intrinsics.checkParameterIsNotNull(name, "name");
        Field[] $receiver2 = getAllFields($receiver);
        int length = $receiver2.length;
        for (int i = 0; i < length; i++) {
            Object element = $receiver2[i];
            if (Intrinsics.areEqual(((Field) element).getName(), (Object) name)) {
                return (Field) element;
            }
        }
        return null;
    }

    /**
     * List<String> gives [String]. A raw class or any other non-parameterized Type gives an empty
     * array, never null.
     */
    public static final Type[] getGenericTypeArguments(Type $receiver) {
        Type[] typeArr;
        Intrinsics.checkParameterIsNotNull($receiver, "$this$genericTypeArguments");
        ParameterizedType it = $receiver instanceof ParameterizedType ? (ParameterizedType) $receiver : null;
        if (it == null) {
            return new Type[0];
        }
        Type[] it2 = it.getActualTypeArguments();
        if (it2 != null) {
            typeArr = it2;
        } else {
            typeArr = new Type[0];
        }
        return typeArr;
    }

    /**
     * Also true for subclasses of BigDecimal.
     */
    public static final boolean isBigDecimal(Class<?> $receiver) {
        Intrinsics.checkParameterIsNotNull($receiver, "$this$isBigDecimal");
        return BigDecimal.class.isAssignableFrom($receiver);
    }

    /**
     * A primitive class is assignable only from itself, so this is true only for boolean.class and
     * Boolean.class.
     */
    public static final boolean isBoolean(Class<?> $receiver) {
        Intrinsics.checkParameterIsNotNull($receiver, "$this$isBoolean");
        return (boolean.class.isAssignableFrom($receiver) || Boolean.class.isAssignableFrom($receiver)) || boolean.class.isAssignableFrom($receiver);
    }

    /**
     * True for int.class and Integer.class, but not for long or short types.
     */
    public static final boolean isInt(Class<?> $receiver) {
        Intrinsics.checkParameterIsNotNull($receiver, "$this$isInt");
        return (int.class.isAssignableFrom($receiver) || Integer.class.isAssignableFrom($receiver)) || int.class.isAssignableFrom($receiver);
    }

    public static final boolean isLong(Class<?> $receiver) {
        Intrinsics.checkParameterIsNotNull($receiver, "$this$isLong");
        return (long.class.isAssignableFrom($receiver) || Long.class.isAssignableFrom($receiver)) || long.class.isAssignableFrom($receiver);
    }

    public static final boolean isShort(Class<?> $receiver) {
        Intrinsics.checkParameterIsNotNull($receiver, "$this$isShort");
        return (short.class.isAssignableFrom($receiver) || Short.class.isAssignableFrom($receiver)) || short.class.isAssignableFrom($receiver);
    }

    public static final boolean isDouble(Class<?> $receiver) {
        Intrinsics.checkParameterIsNotNull($receiver, "$this$isDouble");
        return (double.class.isAssignableFrom($receiver) || Double.class.isAssignableFrom($receiver)) || double.class.isAssignableFrom($receiver);
    }

    public static final boolean isFloat(Class<?> $receiver) {
        Intrinsics.checkParameterIsNotNull($receiver, "$this$isFloat");
        return (float.class.isAssignableFrom($receiver) || Float.class.isAssignableFrom($receiver)) || float.class.isAssignableFrom($receiver);
    }

    public static final boolean isString(Class<?> $receiver) {
        Intrinsics.checkParameterIsNotNull($receiver, "$this$isString");
        return String.class.isAssignableFrom($receiver);
    }

    /**
     * True for any List implementation. Checks the same type as isMutableList.
     */
    public static final boolean isList(Class<?> $receiver) {
        Intrinsics.checkParameterIsNotNull($receiver, "$this$isList");
        return List.class.isAssignableFrom($receiver);
    }

    public static final boolean isLinkedList(Class<?> $receiver) {
        Intrinsics.checkParameterIsNotNull($receiver, "$this$isLinkedList");
        return LinkedList.class.isAssignableFrom($receiver);
    }

    public static final boolean isArrayList(Class<?> $receiver) {
        Intrinsics.checkParameterIsNotNull($receiver, "$this$isArrayList");
        return ArrayList.class.isAssignableFrom($receiver);
    }

    public static final boolean isMutableList(Class<?> $receiver) {
        Intrinsics.checkParameterIsNotNull($receiver, "$this$isMutableList");
        return List.class.isAssignableFrom($receiver);
    }

    public static final boolean isSet(Class<?> $receiver) {
        Intrinsics.checkParameterIsNotNull($receiver, "$this$isSet");
        return Set.class.isAssignableFrom($receiver);
    }

    public static final boolean isHashSet(Class<?> $receiver) {
        Intrinsics.checkParameterIsNotNull($receiver, "$this$isHashSet");
        return HashSet.class.isAssignableFrom($receiver);
    }

    public static final boolean isLinkedHashSet(Class<?> $receiver) {
        Intrinsics.checkParameterIsNotNull($receiver, "$this$isLinkedHashSet");
        return LinkedHashSet.class.isAssignableFrom($receiver);
    }

    public static final boolean isMutableSet(Class<?> $receiver) {
        Intrinsics.checkParameterIsNotNull($receiver, "$this$isMutableSet");
        return Set.class.isAssignableFrom($receiver);
    }

    /**
     * Any Collection passes here, and every Collection also passes isIterable.
     */
    public static final boolean isCollection(Class<?> $receiver) {
        Intrinsics.checkParameterIsNotNull($receiver, "$this$isCollection");
        return Collection.class.isAssignableFrom($receiver);
    }

    public static final boolean isIterable(Class<?> $receiver) {
        Intrinsics.checkParameterIsNotNull($receiver, "$this$isIterable");
        return Iterable.class.isAssignableFrom($receiver);
    }

    public static final boolean isMap(Class<?> $receiver) {
        Intrinsics.checkParameterIsNotNull($receiver, "$this$isMap");
        return Map.class.isAssignableFrom($receiver);
    }

    public static final boolean isHashMap(Class<?> $receiver) {
        Intrinsics.checkParameterIsNotNull($receiver, "$this$isHashMap");
        return HashMap.class.isAssignableFrom($receiver);
    }

    public static final boolean isTreeMap(Class<?> $receiver) {
        Intrinsics.checkParameterIsNotNull($receiver, "$this$isTreeMap");
        return TreeMap.class.isAssignableFrom($receiver);
    }

    public static final boolean isMutableMap(Class<?> $receiver) {
        Intrinsics.checkParameterIsNotNull($receiver, "$this$isMutableMap");
        return Map.class.isAssignableFrom($receiver);
    }
}
