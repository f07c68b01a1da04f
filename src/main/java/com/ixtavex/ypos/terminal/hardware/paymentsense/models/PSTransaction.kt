package com.ixtavex.ypos.terminal.hardware.paymentsense.models

class PSTransaction {
    var requestId: String? = null
    var notifications: List<String>? = null
    var transactionResult: String? = null
    var authCode: String? = null
    var currency: String? = null
    /**
     * Amount fields are nullable Ints; check for null before summing or comparing.
     */
    var amountTotal: Int? = null
    var transactionType: String? = null
    var paymentMethod: String? = null
    var cardHolderVerificationMethod: String? = null
    var cardSchemeName: String? = null
    var primaryAccountNumber: String? = null
    var primaryAccountNumberSequence: String? = null
    var applicationLabel: String? = null
    var applicationId: String? = null
    var dateOfStart: String? = null
    var dateOfExpiry: String? = null
    var transactionTime: String? = null
    var transactionNumber: String? = null
    var transactionId: String? = null
    var location: String? = null
    var amountBase: Int? = null
    var amountCashback: Int? = null
    var amountGratuity: Int? = null
    /**
     * Receipt lines are grouped under string keys; a key may be missing or map to an empty list.
     */
    var receiptLines: Map<String, List<PSReceiptLine>>? = null
}
