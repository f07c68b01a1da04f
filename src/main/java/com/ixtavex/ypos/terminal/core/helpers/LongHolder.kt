package com.ixtavex.ypos.terminal.core.helpers

/**
 * One process-wide mutable value shared by all callers, starting at zero.
 */
var storedValue: Long = 0
