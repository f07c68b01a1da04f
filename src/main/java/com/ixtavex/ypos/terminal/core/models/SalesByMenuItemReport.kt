/*
 * Wraps menu category sales details with store, user and terminal names, a creation time and a
 * report id, all starting null.
 */
package com.ixtavex.ypos.terminal.core.models

import org.joda.time.DateTime

class SalesByMenuItemReport {
    @JvmField var sales: List<MenuCategoriesSalesDetails>? = null
    @JvmField var storeName: String? = null
    @JvmField var created: DateTime? = null
    @JvmField var userName: String? = null
    @JvmField var terminalName: String? = null
    @JvmField var reportId: String? = null
}
