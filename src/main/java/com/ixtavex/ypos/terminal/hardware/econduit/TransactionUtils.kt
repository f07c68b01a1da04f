/*
 * Reads transaction reference ids from parameter maps and lowercases strings without depending on
 * the device locale.
 */
package com.ixtavex.ypos.terminal.hardware.econduit

import java.util.Locale

fun getTransactionId(parameters: Map<String, Any>?): String {

    val transactionId = parameters.readTransactionId()

    return transactionId
}

/**
 * A null map throws; a missing or non-String id gives "unknown".
 */
private fun Map<String, Any>?.readTransactionId() = this!![EConduitPinPad.TransactionKeys.refIdKey] as? String ?: "unknown"

fun String.toLowerCaseUs(): String {

    return this.lowercase(Locale.US)
}
