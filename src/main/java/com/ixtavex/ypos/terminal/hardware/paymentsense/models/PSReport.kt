/*
 * Report reply as nullable fields that stay null until filled; balances and banking are untyped
 * maps, so readers must cast values.
 */
package com.ixtavex.ypos.terminal.hardware.paymentsense.models

class PSReport {
    @JvmField var notifications: List<String>? = null
    @JvmField var tpi: String? = null
    @JvmField var requestId: String? = null
    @JvmField var reportTime: String? = null
    @JvmField var location: String? = null
    @JvmField var reportResult: String? = null
    @JvmField var reportType: String? = null
    @JvmField var balances: Map<String, Any>? = null
    @JvmField var banking: Map<String, Any>? = null
    /**
     * Report lines reuse the receipt line shape from PSReceiptLine.
     */
    @JvmField var reportLines: List<PSReceiptLine>? = null
}
