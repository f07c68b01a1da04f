/*
 * Base holder that gives each row the owning adapter, and through it the presenter, and records
 * the bound item.
 */
package com.ixtavex.ypos.terminal.inventory.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class ItemViewHolder(itemView: View, val adapter: InventoryPositionAdapter) : RecyclerView.ViewHolder(itemView) {

    private var currentItem: InventoryListItem? = null

    open fun setItem(item: InventoryListItem) {
        currentItem = item
    }
}
