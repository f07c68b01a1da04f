/*
 * Maps the printer's numeric status codes to named states with readable messages.
 */
package com.ixtavex.ypos.terminal.imin

enum class PrinterStatus constructor(var id: Int, var message: String) {
    NOT_CONNECTED(-1, "The printer is not connected or powered on"),
    CONNECTED(0, "The printer is normal"),
    LIBRARY_NOT_MATCH(2, "Printer and call library do not match"),
    PRINT_HEAD_OPEN(3, "Print head open"),
    CUTTER_NOT_RESET(4, "Cutter is not reset"),
    PRINT_HEAD_HOT(5, "The print head is too hot"),
    BLACK_MARK_ERROR(6, "Black mark error"),
    NO_PAPER_FEED(7, "No Paper Feed"),
    PAPER_RUNNING_OUT(8, "Paper Running Out");


    companion object {
        /**
         * values() builds a new array on each call, so it is copied once here.
         */
        private val VALUES = PrinterStatus.values()
        /**
         * Searches the entries in order, and an id with no entry, such as 1, returns null.
         */
        fun fromId(id: Int): PrinterStatus? {
            for (status in VALUES) {
                if (status.id == id) {
                    return status
                }
            }

            return null
        }
    }
}
