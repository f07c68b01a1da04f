package com.ixtavex.ypos.terminal.core.models

import com.google.gson.annotations.SerializedName

/**
 * One page of the act list (GetPagedActs).
 */
class GetFilteredActsResponse {
    @SerializedName("Results") @JvmField var acts: List<InventoryAct>? = null
}
