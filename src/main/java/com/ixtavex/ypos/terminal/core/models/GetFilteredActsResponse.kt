package com.ixtavex.ypos.terminal.core.models

/**
 * One page of the act list (GetPagedActs).
 */
class GetFilteredActsResponse {
    var acts: List<InventoryAct>? = null
}
