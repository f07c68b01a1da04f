package com.ixtavex.ypos.terminal.hardware.paymentsense.models

/**
 * amount is an Int, so it must be converted to a whole number before construction.
 */
class PSPostTransactionRequest(val transactionType: PSTransactionType, val amount: Int, val currency: String)
