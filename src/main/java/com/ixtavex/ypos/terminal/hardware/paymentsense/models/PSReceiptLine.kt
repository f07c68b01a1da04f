/*
 * One receipt line: a value with its type and format tags.
 */
package com.ixtavex.ypos.terminal.hardware.paymentsense.models

class PSReceiptLine {
    @JvmField var format: List<String>? = null
    @JvmField var type: String? = null
    @JvmField var value: String? = null
}
