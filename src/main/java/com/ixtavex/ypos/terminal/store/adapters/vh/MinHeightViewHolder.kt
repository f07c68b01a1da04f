/*
 * A modifier row that, after the base binding, raises its minimum height to the adapter's shared
 * itemHeight so it lines up with measured rows.
 */
package com.ixtavex.ypos.terminal.store.adapters.vh

import android.view.View
import com.ixtavex.ypos.terminal.store.adapters.ModifiersAdapter
import com.ixtavex.ypos.terminal.store.adapters.vh.modifier.ModifierBaseViewHolder
import com.ixtavex.ypos.terminal.store.cart.ListItem

class MinHeightViewHolder(v: View, adapter: ModifiersAdapter) : ModifierBaseViewHolder(v, adapter) {

    override fun bind(item: ListItem) {
        super.bind(item)
        itemView.minimumHeight = adapter.itemHeight
    }
}
