@file:JvmName("SystemPropsKt")

package kotlinx.coroutines.a

private val AVAILABLE_PROCESSORS = Runtime.getRuntime().availableProcessors()

/**
 * Null covers both an unset property and denied access.
 */
internal fun systemProp(propertyName: String): String? {
    return try {
        System.getProperty(propertyName)
    } catch (e: SecurityException) {
        // Property access may be denied by a security manager
        null
    }
}

internal fun systemProp(
    propertyName: String,
    defaultValue: Boolean
): Boolean {
    // An unset or unreadable property keeps defaultValue; any value other than "true" (any case)
    // gives false.
    var value = defaultValue
    try {
        val property = System.getProperty(propertyName)
        if (property != null) {
            value = java.lang.Boolean.parseBoolean(property)
        }
    } catch (e: SecurityException) {
        // Property access may be denied by a security manager
    }
    return value
}
