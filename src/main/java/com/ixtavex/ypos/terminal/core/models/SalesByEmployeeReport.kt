/*
 * Wraps the employee sales rows with store, user and terminal names, the report date, business day
 * start and synchronization time.
 */
package com.ixtavex.ypos.terminal.core.models

import org.joda.time.DateTime

class SalesByEmployeeReport {
    @JvmField var sales: List<SalesByEmployee>? = null
    @JvmField var storeName: String? = null
    @JvmField var date: DateTime? = null
    @JvmField var userName: String? = null
    @JvmField var terminalName: String? = null
    @JvmField var businessDayStart: DateTime? = null
    @JvmField var synchronizationDate: DateTime? = null
}
