/*
 * Holds sales for one menu category with its per-item breakdown. nameSafe substitutes the
 * localized no_name string when the name is null or empty.
 */
package com.ixtavex.ypos.terminal.core.models

import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.util.DeviceUtils

class MenuCategoriesSalesDetails {

    @JvmField
    var categoryId: String? = null

    @JvmField
    var name: String? = null
    val nameSafe get() : String = if (name.isNullOrEmpty()) DeviceUtils.getString(R.string.no_name) else name!!

    @JvmField
    var menuItemSales: List<MenuItemSalesDetails>? = null
}
