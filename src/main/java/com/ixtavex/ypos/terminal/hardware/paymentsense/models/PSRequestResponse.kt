/*
 * Reply to a posted request: its requestId and location.
 */
package com.ixtavex.ypos.terminal.hardware.paymentsense.models

class PSRequestResponse {
    @JvmField var requestId: String? = null
    @JvmField var location: String? = null
}
