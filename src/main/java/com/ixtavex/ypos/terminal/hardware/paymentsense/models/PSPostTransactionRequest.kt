/*
 * Request body for a transaction: its type, integer amount and currency string.
 */
package com.ixtavex.ypos.terminal.hardware.paymentsense.models

class PSPostTransactionRequest(@JvmField val transactionType: PSTransactionType, @JvmField val amount: Int, @JvmField val currency: String)
