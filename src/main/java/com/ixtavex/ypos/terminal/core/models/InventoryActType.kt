/*
 * Lists the inventory act kinds, each with a display string resource and a numeric wcfVal.
 */
package com.ixtavex.ypos.terminal.core.models

import com.google.gson.annotations.SerializedName
import com.ixtavex.ypos.terminal.R

/**
 * SerializedName makes Gson write and read each constant as its digit string, "1" to "9", instead
 * of the constant name. Keep each digit equal to the constant's wcfVal.
 */
enum class InventoryActType(val locNameResId: Int, val wcfVal: Int) {
    @SerializedName("1")
    Assembly(R.string.act_type_assembly, 1),

    @SerializedName("2")
    Receiving(R.string.act_type_receiving, 2),

    @SerializedName("3")
    Return(R.string.act_type_return, 3),

    @SerializedName("4")
    Audit(R.string.act_type_audit, 4),

    @SerializedName("5")
    Sales(R.string.act_type_sales, 5),

    @SerializedName("6")
    Transfer(R.string.act_type_transfer, 6),

    @SerializedName("7")
    WriteOff(R.string.act_type_write_off, 7),

    @SerializedName("8")
    Disassembly(R.string.act_type_disassembly, 8),

    @SerializedName("9")
    Refactor(R.string.act_type_refactor, 9);
}
