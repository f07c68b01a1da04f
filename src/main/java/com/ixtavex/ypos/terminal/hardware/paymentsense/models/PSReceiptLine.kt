package com.ixtavex.ypos.terminal.hardware.paymentsense.models

/**
 * All fields are nullable; format may be null or empty for a plain line.
 */
class PSReceiptLine {
    var format: List<String>? = null
    var type: String? = null
    var value: String? = null
}
