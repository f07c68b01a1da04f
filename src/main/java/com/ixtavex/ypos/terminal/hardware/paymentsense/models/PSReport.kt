package com.ixtavex.ypos.terminal.hardware.paymentsense.models

class PSReport {
    var notifications: List<String>? = null
    var tpi: String? = null
    var requestId: String? = null
    var reportTime: String? = null
    var location: String? = null
    var reportResult: String? = null
    var reportType: String? = null
    /**
     * Values are untyped (Any), so readers must cast each entry and handle unexpected types.
     */
    var balances: Map<String, Any>? = null
    var banking: Map<String, Any>? = null
    var reportLines: List<PSReceiptLine>? = null
}
