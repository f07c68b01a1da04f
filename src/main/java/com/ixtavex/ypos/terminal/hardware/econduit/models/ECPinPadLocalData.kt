/*
 * Extends the shared pin pad data so that several card results can be merged into one. collect
 * adds amounts and tips and joins codes and print lines into the accumulating object,
 * applyToTarget writes the merged values and the JSON of the collected transactions onto a target,
 * and recalculate resets an object so that its amount is what remains of the target after the
 * collected amount, excluding extra tips.
 */
package com.ixtavex.ypos.terminal.hardware.econduit.models

import com.ixtavex.ypos.terminal.common.ui.isNullOrEmpty
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.JsonUtils
import com.ixtavex.ypos.terminal.core.models.PinPadLocalData
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt
import java.math.BigDecimal

/**
 * Separates merged auth codes and reference numbers, e.g. "A1" then "B2" gives "A1|B2".
 */
private const val DELIMETER = "|"

class ECPinPadLocalData : PinPadLocalData {
    constructor() : super()
    constructor(receiptTender: RestaurantOrderReceipt.ReceiptTender) : super(receiptTender)

    var additionalInfoTransactions: MutableList<ECTransactionResponse> = mutableListOf()
    @JvmField
    var extraTips: BigDecimal = BigDecimal.ZERO

    /**
     * Mutates this object as the accumulator; next is only read.
     */
    fun collect(next: ECPinPadLocalData) {
        // A null tip on either side counts as zero.
        tipAmount = (tipAmount ?: BigDecimal.ZERO) + (next.tipAmount ?: BigDecimal.ZERO)
        amount += next.amount
        extraTips += next.extraTips

        // The separator is added only when something is already present, so the first merge gives
        // no leading "|".
        if (!authCode.isNullOrEmpty()) authCode += DELIMETER
        if (!referenceNumber.isNullOrEmpty()) referenceNumber += DELIMETER

        authCode += next.authCode
        referenceNumber += next.referenceNumber

        additionalInfoTransactions.addAll(next.additionalInfoTransactions)

        // Created lazily so that the first merge can add lines.
        if (linesForPrintN == null) linesForPrintN = mutableListOf()

        if (!next.linesForPrintN.isNullOrEmpty()) {
            linesForPrintN.addAll(next.linesForPrintN)
        }

        // The single print values of next are appended as one entry each after its list.
        next.linesForPrint?.takeIf { it.isNotEmpty() }?.let {
            linesForPrintN.add(it)
        }

        next.linesForPrint2?.takeIf { it.isNotEmpty() }?.let {
            linesForPrintN.add(it)
        }
    }

    fun applyToTarget(targetPinPadData: PinPadLocalData) {
        with(targetPinPadData) {
            amount = this@ECPinPadLocalData.amount
            authCode = this@ECPinPadLocalData.authCode
            referenceNumber = this@ECPinPadLocalData.referenceNumber
            linesForPrintN = this@ECPinPadLocalData.linesForPrintN
            tipAmount = this@ECPinPadLocalData.tipAmount

            // If serialization throws, the error is logged and additionalInfo still receives JSON,
            // holding an "error" entry instead of transactions.
            try {
                val info = ECAdditionalInfo()
                info.transactions = this@ECPinPadLocalData.additionalInfoTransactions
                additionalInfo = JsonUtils.toJson(info)
            } catch (th: Throwable) {
                AppLogger.logException(th)
                additionalInfo = JsonUtils.toJson(mapOf("error" to th.toString()))
            }
        }
    }

    /**
     * Returns this so the call can be chained; only amount is computed, while references, codes,
     * tips and transactions are cleared.
     */
    fun recalculate(collectorPinPadData: ECPinPadLocalData, targetPinPadData: PinPadLocalData): ECPinPadLocalData {
        referenceNumber = ""
        authCode = ""
        extraTips = BigDecimal.ZERO
        tipAmount = BigDecimal.ZERO
        additionalInfoTransactions.clear()

        // For example, a target of 50.00 and a collector amount of 32.00 with 2.00 extra tips
        // gives 50.00 - 30.00 = 20.00.
        amount = targetPinPadData.amount -
                (collectorPinPadData.amount - collectorPinPadData.extraTips)

        return this
    }
}
