/*
 * Holds one node of a sales-by-category tree, with child categories nested under it, and offers a
 * name and an amount for display that never come back null.
 */
package com.ixtavex.ypos.terminal.core.models

import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.util.formatAmount
import com.ixtavex.ypos.terminal.common.util.getString
import java.math.BigDecimal

class SalesByCategoryWithModifiersDetails {
    @JvmField var categoryId: String? = null
    @JvmField var categoryName: String? = null
    @JvmField var totalSales: BigDecimal? = null
    @JvmField var rootCategory = false
    @JvmField var categories: List<SalesByCategoryWithModifiersDetails>? = null
    val nameSafe: String
        get() {
            // Null and empty names both fall back to the localized no-name string.
            return if (categoryName.isNullOrEmpty()) R.string.no_name.getString()
            else categoryName!!
        }

    val fancyPrice: String
        get() {
            // A null total shows as "-" instead of a formatted amount.
            return totalSales?.let { formatAmount(it) } ?: "-"
        }
}
