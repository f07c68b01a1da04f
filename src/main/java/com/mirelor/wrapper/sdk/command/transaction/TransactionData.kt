/*
 * Holds an amount and type; the mutable token, extensions and uid are left out of the data-class
 * equals and hashCode.
 */
package com.mirelor.wrapper.sdk.command.transaction

import java.math.BigDecimal

data class TransactionData(val amount: BigDecimal,
                           val type: Int) {

    var token: String = ""
    var extensions: String = ""
    var uid: String = ""
}
