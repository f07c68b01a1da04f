/*
 * Carries the outcome of closing a batch, with separate result codes, messages, counts, amounts
 * and batch numbers for credit and gift cards, plus totals and identifiers. Callers fill the
 * fields and then call throwErrorIfAny, which returns normally only when the credit result code is
 * "1" and otherwise throws a PosFailThrowable carrying a message built from messageCredit.
 */
package com.ixtavex.ypos.terminal.hardware.econduit.models

import com.ixtavex.ypos.terminal.core.errors.PosFail
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import java.math.BigDecimal

class ECCloseBatchResponse {
    @JvmField
    var resultCodeCredit: String? = null       // "-1" for Not Supported, "0" for Failure, "1" for Success
    @JvmField
    var messageCredit: String? = null
    @JvmField
    var transCntCredit: Int? = null            // Response to Credit Card
    @JvmField
    var amtCredit: BigDecimal? = null
    @JvmField
    var amtCreditString: String? = null
    @JvmField
    var batchNumCredit: String? = null

    @JvmField
    var resultCodeGift: String? = null
    @JvmField
    var messageGift: String? = null
    @JvmField
    var transCntGift: Int? = null              // Response to Gift Card
    @JvmField
    var amtGift: BigDecimal? = null
    @JvmField
    var amtGiftString: String? = null
    @JvmField
    var batchNumGift: String? = null

    @JvmField
    var amtTotal: BigDecimal? = null
    @JvmField
    var amtTotalString: String? = null
    @JvmField
    var transCntTotal: Int? = null

    @JvmField
    var refID: String? = null
    @JvmField
    var terminalID: Int? = null                 // Terminal ID

    /**
     * Only resultCodeCredit and messageCredit decide the outcome; the gift fields are not checked
     * here. A null messageCredit appears as "-" in every thrown message.
     */
    fun throwErrorIfAny() {
        val hardcodedMessage = "Batch closed failed."
        // Used only for the "0" branch; the other failure branches build their own text.
        val debugMessage = ("$hardcodedMessage Message: ${messageCredit ?: "-"}")

        // A null code or any value other than "-1", "0" or "1" falls to the else branch and is
        // reported as unknown.
        when (resultCodeCredit) {
            "-1" -> throw PosFailThrowable(PosFail.fromString("Batch close is not supported on the terminal. Message: ${messageCredit ?: "-"}"))
            "0" -> throw PosFailThrowable(PosFail.fromString(debugMessage))
            "1" -> return
            else -> throw PosFailThrowable(PosFail.fromString("Unknown result code. Message: ${messageCredit ?: "-"}"))
        }
    }
}
