package com.ixtavex.ypos.terminal.common.util

/**
 * JvmStatic lets Java call sneakyThrow as a plain static method.
 */
object ThrowableUtils {

    /** Rethrows [t] as is, without declaring it as a checked exception. */
    @JvmStatic
    fun sneakyThrow(t: Throwable): Nothing { throw t }

}
