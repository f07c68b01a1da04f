package com.ixtavex.ypos.terminal.hardware.paymentsense.models

/**
 * Both fields stay null unless the payload supplies them; check before use.
 */
class PSErrorResponse {
    var location: List<String>? = null
    var messages: Map<String, List<String>>? = null
}
