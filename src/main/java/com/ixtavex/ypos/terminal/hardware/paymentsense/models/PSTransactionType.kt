/*
 * Transaction types; @SerializedName fixes the JSON string Gson uses for each.
 */
package com.ixtavex.ypos.terminal.hardware.paymentsense.models

import com.google.gson.annotations.SerializedName

enum class PSTransactionType {
    @SerializedName("SALE")
    SALE,

    @SerializedName("REFUND")
    REFUND
}
