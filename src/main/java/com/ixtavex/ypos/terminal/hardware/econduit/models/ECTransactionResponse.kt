/*
 * Models one transaction reply from the terminal: the result code, card details, amounts as
 * numbers and strings, gift card balance, processor extra data and EMV fields. The annotated
 * fields map JSON keys that differ from the Kotlin names, such as "RefID" and the upper-case EMV
 * keys. ECPinPadLocalData gathers these objects and serializes them as additional info, and
 * throwErrorIfInvalidFormat rejects a reply without a usable result code.
 */
package com.ixtavex.ypos.terminal.hardware.econduit.models

import com.google.gson.annotations.SerializedName
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.errors.PosFailType
import java.math.BigDecimal

class ECTransactionResponse {
    @JvmField
    var resultCode: String? = null
    @JvmField
    var signatureData: String? = null
    @JvmField
    var transType: String? = null
    @JvmField
    var resultFinal: Boolean? = null
    @JvmField
    var authCode: String? = null
    /**
     * Gson reads and writes this field under the key "RefID" rather than "refID".
     */
    @JvmField
    @SerializedName("RefID")
    var refID: String? = null
    @JvmField
    var terminalID: String? = null
    @JvmField
    var message: String? = null
    @JvmField
    var name: String? = null
    @JvmField
    var cardType: String? = null
    @JvmField
    var last4: String? = null
    @JvmField
    var cardBin: String? = null
    @JvmField
    var amount: BigDecimal? = null
    @JvmField
    var cashBack: BigDecimal? = null
    /**
     * The annotation names the same key as the field.
     */
    @JvmField
    @SerializedName("receiptTerminal")
    var receiptTerminal: String? = null
    @JvmField
    var amountString: String? = null
    @JvmField
    var cashBackString: String? = null
    @JvmField
    var expDate: String? = null
    /**
     * Typed as Any, so the track data is kept in whatever shape the JSON parser produces.
     */
    @JvmField
    var track1: Any? = null
    @JvmField
    var track2: Any? = null
    @JvmField
    var entryMethod: String? = null
    @JvmField
    var cardToken: String? = null
    @JvmField
    var giftCardBalance: BigDecimal? = null
    @JvmField
    var giftCardBalanceString: String? = null

    @JvmField
    var transactionDateUtc: String? = null
    @JvmField
    var processorExtraData1: String? = null
    @JvmField
    var processorExtraData2: String? = null
    @JvmField
    var processorExtraData3: String? = null

    /**
     * Each EMV field keeps its exact JSON key through its annotation.
     */
    @JvmField
    @SerializedName("EMV_TC")
    var eMV_TC: String? = null

    @JvmField
    @SerializedName("EMV_TVR")
    var eMV_TVR: String? = null

    @JvmField
    @SerializedName("EMV_TSI")
    var eMV_TSI: String? = null

    @JvmField
    @SerializedName("EMV_AID")
    var eMV_AID: String? = null

    @JvmField
    @SerializedName("EMV_App_Name")
    var eMV_App_Name: String? = null

    @JvmField
    @SerializedName("EMV_App_Label")
    var eMV_App_Label: String? = null

    @JvmField
    @SerializedName("EMV_ATC")
    var eMV_ATC: String? = null

    // A response without a result code is not a valid transaction response
    fun throwErrorIfInvalidFormat() {
        // A blank code counts as missing, and the failure carries a fixed error type rather than
        // the response message.
        if (resultCode.isNullOrBlank())
            throw PosFailThrowable(PosFailType.E_CONDUIT_INVALID_TRANSACTION_RESPONSE)
    }
}
