/*
 * Holds the transaction responses that ECPinPadLocalData serializes as additional info.
 */
package com.ixtavex.ypos.terminal.hardware.econduit.models

class ECAdditionalInfo {
    @JvmField
    var transactions: List<ECTransactionResponse>? = null
}
