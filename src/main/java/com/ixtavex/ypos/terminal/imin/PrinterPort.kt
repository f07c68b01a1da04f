package com.ixtavex.ypos.terminal.imin

/**
 * The port the iMin printer library opens; id is the value initPrinter takes.
 */
enum class PrinterPort(val id: Int) {
    USB(0)
}
