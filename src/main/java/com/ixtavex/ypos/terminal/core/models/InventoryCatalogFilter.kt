/*
 * Data class holding one optional location id; equality compares that id.
 */
package com.ixtavex.ypos.terminal.core.models

data class InventoryCatalogFilter(
    @JvmField var locationId: String? = null
)
