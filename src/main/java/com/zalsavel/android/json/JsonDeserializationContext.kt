/*
 * Turns the parser's callbacks into a plain tree of maps, lists and strings, then converts that
 * tree into the requested class. Each object or array start pushes a new container, each name is
 * queued, and each finished value is added to the innermost open container, or becomes the root
 * when none is open. Reading deserializedObject runs convert on the root, which recurses with the
 * generic type of each slot, using rawClass and typeArgument to find the target class and
 * construct to build objects. The property should only be read after the parser has delivered all
 * callbacks for the input.
 */
package com.zalsavel.android.json

import com.zalsavel.android.annotations.ParameterName
import java.lang.reflect.Constructor
import java.lang.reflect.GenericArrayType
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.math.BigDecimal

/**
 * Collects the parser's events into maps, lists and strings, then builds [type] from them: an
 * object through the constructor whose parameters carry [ParameterName], a class with a single
 * String constructor from a string, and lists, sets, maps, arrays and enums by their generic types.
 */
class JsonDeserializationContext(private val type: Class<*>) : JsonParser.Callbacks {
    /**
     * Open containers with the innermost last; a closing event pops it and hands it to add as a
     * finished value.
     */
    private val stack = ArrayDeque<Any>()
    /**
     * Names waiting for their value; a value takes the newest name, which pairs correctly because
     * a nested object uses up all of its own names before it closes.
     */
    private val names = ArrayDeque<String>()
    /**
     * Outermost finished value; it stays null if no value was ever reported.
     */
    private var root: Any? = null

    /**
     * Runs the conversion again on every read, so each read builds new objects.
     */
    val deserializedObject: Any?
        get() = convert(root, type)

    override fun onName(str: String) {
        names.addLast(str)
    }

    override fun onObjectStart() {
        stack.addLast(LinkedHashMap<String, Any?>())
    }

    override fun onArrayStart() {
        stack.addLast(ArrayList<Any?>())
    }

    override fun onValue(str: String?) = add(str)

    override fun onObjectEnd() = add(stack.removeLast())

    override fun onArrayEnd() = add(stack.removeLast())

    @Suppress("UNCHECKED_CAST")
    private fun add(value: Any?) {
        // No open container means this value is the whole document; in a list it is appended, and
        // in a map it is stored under the newest pending name.
        when (val container = stack.lastOrNull()) {
            null -> root = value
            is MutableList<*> -> (container as MutableList<Any?>).add(value)
            else -> (container as MutableMap<String, Any?>)[names.removeLast()] = value
        }
    }

    /**
     * A generic array type such as List<String>[] is mapped to its runtime array class by making a
     * zero-length array of the raw component; any other kind of type falls back to Any.
     */
    private fun rawClass(type: Type): Class<*> = when (type) {
        is Class<*> -> type
        is ParameterizedType -> rawClass(type.rawType)
        is WildcardType -> rawClass(type.upperBounds[0])
        is GenericArrayType -> java.lang.reflect.Array.newInstance(rawClass(type.genericComponentType), 0).javaClass
        else -> Any::class.java
    }

    /**
     * Index 0 is the element type of a list or set, 1 the value type of a map; a raw or missing
     * argument becomes Any, which convert returns unchanged.
     */
    private fun typeArgument(type: Type, index: Int): Type = when (type) {
        is WildcardType -> typeArgument(type.upperBounds[0], index)
        is ParameterizedType -> type.actualTypeArguments.getOrNull(index) ?: Any::class.java
        else -> Any::class.java
    }

    @Suppress("UNCHECKED_CAST")
    private fun convert(value: Any?, type: Type): Any? {
        val cls = rawClass(type)
        // A missing or null value becomes false for a boolean primitive and is converted from "0"
        // for the listed numeric primitives, so a constructor parameter of such a type gets zero
        // instead of null.
        if (value == null) {
            return when (cls) {
                Boolean::class.javaPrimitiveType -> false
                Int::class.javaPrimitiveType, Long::class.javaPrimitiveType, Short::class.javaPrimitiveType,
                Double::class.javaPrimitiveType, Float::class.javaPrimitiveType -> convert("0", cls)
                else -> null
            }
        }
        return when {
            cls == Any::class.java || value is String && cls == String::class.java -> value
            ReflectKt.isBoolean(cls) -> value.toString().toBoolean()
            // Integers go through BigDecimal so "1e3" reads as 1000 and "2.7" as 2, with the
            // fraction dropped.
            ReflectKt.isInt(cls) -> BigDecimal(value.toString()).toInt()
            ReflectKt.isLong(cls) -> BigDecimal(value.toString()).toLong()
            ReflectKt.isShort(cls) -> BigDecimal(value.toString()).toShort()
            ReflectKt.isDouble(cls) -> value.toString().toDouble()
            ReflectKt.isFloat(cls) -> value.toString().toFloat()
            ReflectKt.isBigDecimal(cls) -> BigDecimal(value.toString())
            // Matches by constant name; a name with no constant throws NoSuchElementException.
            cls.isEnum -> cls.enumConstants.first { (it as Enum<*>).name == value }
            cls == kotlin.reflect.KClass::class.java -> Class.forName(value.toString(), true, javaClass.classLoader).kotlin
            // Each element is converted with the generic component type if there is one, while the
            // array itself is created from the raw component class.
            cls.isArray -> (value as List<*>).let { list ->
                val componentType = (type as? GenericArrayType)?.genericComponentType ?: cls.componentType
                val array = java.lang.reflect.Array.newInstance(cls.componentType, list.size)
                list.forEachIndexed { i, item -> java.lang.reflect.Array.set(array, i, convert(item, componentType)) }
                array
            }
            // Keys stay the JSON strings; only values are converted, and the map keeps the
            // document's order.
            ReflectKt.isMap(cls) -> (value as Map<String, Any?>).entries.associateTo(LinkedHashMap()) {
                it.key to convert(it.value, typeArgument(type, 1))
            }
            // Elements are converted before insertion, so two that convert to equal values
            // collapse into one; the first-seen order is kept.
            ReflectKt.isSet(cls) -> (value as List<*>).mapTo(LinkedHashSet()) { convert(it, typeArgument(type, 0)) }
            ReflectKt.isIterable(cls) -> (value as List<*>).mapTo(ArrayList()) { convert(it, typeArgument(type, 0)) }
            // A string aimed at any other class goes through that class's single-String
            // constructor, even a private one; without such a constructor the lookup throws.
            value is String -> cls.getDeclaredConstructor(String::class.java).also { it.isAccessible = true }.newInstance(value)
            value is Map<*, *> -> construct(cls, value as Map<String, Any?>)
            else -> throw JsonException("Cannot read ${value.javaClass.simpleName} as ${cls.name}", null)
        }
    }

    /**
     * Only constructors whose every parameter carries ParameterName qualify, and among those the
     * one with most parameters wins; for example with annotated (a) and (a, b), (a, b) is used.
     * JSON members with no matching parameter are ignored, and absent ones go through the null
     * rules of convert.
     */
    private fun construct(cls: Class<*>, members: Map<String, Any?>): Any {
        val constructor: Constructor<*> = cls.declaredConstructors
            .filter { c -> c.parameterAnnotations.all { a -> a.any { it is ParameterName } } }
            .maxByOrNull { it.parameterCount }
            ?: throw JsonException("No constructor with named parameters in ${cls.name}", null)
        constructor.isAccessible = true
        val arguments = constructor.parameterAnnotations.mapIndexed { i, annotations ->
            val name = annotations.filterIsInstance<ParameterName>().first().name
            convert(members[name], constructor.genericParameterTypes[i])
        }
        return constructor.newInstance(*arguments.toTypedArray())
    }
}
