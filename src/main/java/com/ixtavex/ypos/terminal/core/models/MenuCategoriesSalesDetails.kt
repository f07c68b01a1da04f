package com.ixtavex.ypos.terminal.core.models

import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.util.AndroidUtilities

class MenuCategoriesSalesDetails {

    @JvmField
    var categoryId: String? = null

    @JvmField
    var name: String? = null
    /**
     * A null or empty name falls back to the localized no_name string.
     */
    val nameSafe get() : String = if (name.isNullOrEmpty()) AndroidUtilities.getString(R.string.no_name) else name!!

    @JvmField
    var menuItemSales: List<MenuItemSalesDetails>? = null
}
