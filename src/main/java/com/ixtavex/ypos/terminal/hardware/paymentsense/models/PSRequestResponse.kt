package com.ixtavex.ypos.terminal.hardware.paymentsense.models

/**
 * Either field may be null if absent from the response.
 */
class PSRequestResponse {
    var requestId: String? = null
    var location: String? = null
}
