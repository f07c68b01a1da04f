/*
 * Carries a sales-by-category report: the category tree plus store, user, terminal and time
 * fields, all nullable.
 */
package com.ixtavex.ypos.terminal.core.models

import org.joda.time.DateTime

class SalesByCategoryWithModifiersReport {
    /**
     * Top-level nodes; deeper levels hang off each node's categories list.
     */
    @JvmField var sales: List<SalesByCategoryWithModifiersDetails>? = null
    @JvmField var storeName: String? = null
    @JvmField var date: DateTime? = null
    @JvmField var userName: String? = null
    @JvmField var terminalName: String? = null
    @JvmField var businessDayStart: DateTime? = null
    @JvmField var synchronizationDate: DateTime? = null
}
