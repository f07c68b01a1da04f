/*
 * Holds three optional version ids: for an item, its recipe items language and its price list
 * item.
 */
package com.ixtavex.ypos.terminal.core.models

class VersionIds(
        @JvmField var itemVersionId: String? = null,
        @JvmField var recipeItemsLanguageVersionId: String? = null,
        @JvmField var priceListItemVersionId: String? = null
) {
    /**
     * Prints shortened labels, so logs show itemVerId and not the field name itemVersionId.
     */
    override fun toString(): String {
        return "VersionIds(itemVerId=$itemVersionId, recipeItemsLanguageVerId=$recipeItemsLanguageVersionId, priceListItemVerId=$priceListItemVersionId)"
    }
}
