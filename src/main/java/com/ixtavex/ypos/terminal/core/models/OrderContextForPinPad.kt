/*
 * Copies an order's number, offline flag and id for pin pad use. A null order gives number 1, not
 * offline, and a null id.
 */
package com.ixtavex.ypos.terminal.core.models

class OrderContextForPinPad (order: Order?) {

    var number: Int? = null
    var isOffline: Boolean = false
    var orderId: String? = null

    init {
        number = order?.number ?: 1
        isOffline = order?.isOffline ?: false
        orderId = order?.orderId
    }
}
