/*
 * Transaction reply held as mutable nullable fields, so any field may be absent after parsing and
 * readers must null-check each one. Amounts are boxed Int? rather than Int, so a missing amount
 * stays null instead of reading as 0.
 */
package com.ixtavex.ypos.terminal.hardware.paymentsense.models

class PSTransaction {
    @JvmField var requestId: String? = null
    @JvmField var notifications: List<String>? = null
    @JvmField var transactionResult: String? = null
    @JvmField var authCode: String? = null
    @JvmField var currency: String? = null
    @JvmField var amountTotal: Int? = null
    @JvmField var transactionType: String? = null
    @JvmField var paymentMethod: String? = null
    @JvmField var cardHolderVerificationMethod: String? = null
    @JvmField var cardSchemeName: String? = null
    @JvmField var primaryAccountNumber: String? = null
    @JvmField var primaryAccountNumberSequence: String? = null
    @JvmField var applicationLabel: String? = null
    @JvmField var applicationId: String? = null
    @JvmField var dateOfStart: String? = null
    @JvmField var dateOfExpiry: String? = null
    @JvmField var transactionTime: String? = null
    @JvmField var transactionNumber: String? = null
    @JvmField var transactionId: String? = null
    @JvmField var location: String? = null
    /**
     * Base, cashback and gratuity sit beside amountTotal; nothing here checks that they add up.
     */
    @JvmField var amountBase: Int? = null
    @JvmField var amountCashback: Int? = null
    @JvmField var amountGratuity: Int? = null
    /**
     * Receipt lines grouped under string keys, each key holding its own ordered list.
     */
    @JvmField var receiptLines: Map<String, List<PSReceiptLine>>? = null
}
