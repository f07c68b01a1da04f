/*
 * Lists the sort options for orders, each pairing an API sort field name with a display string
 * resource.
 */
package com.ixtavex.ypos.terminal.core.models

import com.ixtavex.ypos.terminal.R

enum class OrdersSortSelector (val apiValue: String, val locResId: Int) {
    CREATED("Created", R.string.created_time),

    EXPECTED("OrderDateFrom", R.string.expected_time);

    companion object {
        val cValues = OrdersSortSelector.values()

        @JvmField
        val defaultVal: OrdersSortSelector = OrdersSortSelector.CREATED

        /**
         * Scans for an exact, case-sensitive apiValue match; an unknown value such as "created"
         * returns null, and callers can then fall back to defaultVal.
         */
        @JvmStatic
        fun find(sortBy: String): OrdersSortSelector? {
            for (ev in cValues) {
                if (ev.apiValue == sortBy) {
                    return ev
                }
            }
            return null
        }
    }
}
