/*
 * Provides the log tag that OrderNumberPrinter passes to AppLogger warnings.
 */
package com.ixtavex.ypos.terminal.core

object HardwareManagerTag {
    val tag = "HardwareManagerCompanion"
}
