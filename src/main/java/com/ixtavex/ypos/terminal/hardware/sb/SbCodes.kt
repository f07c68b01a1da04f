/*
 * Holds two string codes, both set to the same value.
 */
package com.ixtavex.ypos.terminal.hardware.sb

object SbCodes {
val firstCode = "643"
val secondCode = "643"
}
