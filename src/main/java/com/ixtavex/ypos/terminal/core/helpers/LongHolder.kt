/*
 * Holds one process-wide mutable Long, starting at 0, with static accessors for Java callers.
 */
package com.ixtavex.ypos.terminal.core.helpers

object LongHolder {
    @JvmField
    var storedValue: Long = 0

    @JvmStatic
    fun getStoredValue(): Long = storedValue

    @JvmStatic
    fun setStoredValue(value: Long) {
        storedValue = value
    }
}
