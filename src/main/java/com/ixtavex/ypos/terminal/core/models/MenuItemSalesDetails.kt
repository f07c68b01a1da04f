/*
 * Holds one menu item's sales line: price, quantity, unit of measure and nested related items of
 * the same type.
 */
package com.ixtavex.ypos.terminal.core.models

import com.google.gson.annotations.SerializedName
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.util.Formatter
import com.ixtavex.ypos.terminal.core.models.menu.wcf.UOM
import java.math.BigDecimal

class MenuItemSalesDetails {

    @JvmField
    var name: String? = null

    val nameSafe get() : String = if (name.isNullOrEmpty()) DeviceUtils.getString(R.string.no_name) else name!!

    @JvmField
    var price: BigDecimal? = null
    @JvmField
    var quantity: BigDecimal? = null

    /**
     * Gson reads the value from either the RecipeItemVersionId or the RecipieItemVersionId key,
     * and writes it as RecipeItemVersionId.
     */
    @SerializedName(value = "RecipeItemVersionId", alternate = ["RecipieItemVersionId"])
    @JvmField
    var recipeItemVersionId: String? = null

    @SerializedName("UOM")
    @JvmField
    var uom: UOM? = null

    @JvmField
    var relatedItems: List<MenuItemSalesDetails>? = null

    /**
     * Adds the formatted price in parentheses after the name, or adds nothing when the price is
     * null.
     */
    val fancyName get() : String = "$nameSafe${if (price == null) "" else " (${Formatter.formatAmount(price!!)})"}"
    /**
     * Shows "-" for a null quantity, otherwise the compact quantity, followed by the unit name in
     * parentheses when uom is set.
     */
    val fancyPrice get() : String = "${if (quantity == null) "-" else Formatter.formatAmountCompact(quantity!!)}${if (uom == null) "" else " (${uom!!.name})"}"
}
