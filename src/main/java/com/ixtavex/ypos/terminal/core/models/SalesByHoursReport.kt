/*
 * Wraps the hourly sales slots with store, user and terminal names and a date; it has no business
 * day fields.
 */
package com.ixtavex.ypos.terminal.core.models

import org.joda.time.DateTime

class SalesByHoursReport {
    @JvmField var sales: List<SalesByHours>? = null
    @JvmField var storeName: String? = null
    @JvmField var date: DateTime? = null
    @JvmField var userName: String? = null
    @JvmField var terminalName: String? = null
}
