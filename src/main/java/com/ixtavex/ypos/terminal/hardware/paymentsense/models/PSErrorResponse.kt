/*
 * Error reply body: location strings, plus message lists grouped by key.
 */
package com.ixtavex.ypos.terminal.hardware.paymentsense.models

class PSErrorResponse {
    @JvmField var location: List<String>? = null
    @JvmField var messages: Map<String, List<String>>? = null
}
