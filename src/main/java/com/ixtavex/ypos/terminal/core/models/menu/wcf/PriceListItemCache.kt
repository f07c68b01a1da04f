/*
 * Holds one price list entry as mutable JVM fields: version ids, a recipe item id and a nullable
 * price.
 */
package com.ixtavex.ypos.terminal.core.models.menu.wcf

import java.math.BigDecimal

class PriceListItemCache {
    @JvmField var priceListItemVersionId: String? = null
    @JvmField var recipeItemVersionId: String? = null
    @JvmField var recipeItemId: String? = null
    @JvmField var price: BigDecimal? = null
}
