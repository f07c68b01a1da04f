/*
 * A list row with no bound data of its own; tapping it makes the adapter's fragment navigate back.
 */
package com.ixtavex.ypos.terminal.store.adapters.vh

import android.view.View
import com.ixtavex.ypos.terminal.store.adapters.ModifierListAdapter
import com.ixtavex.ypos.terminal.store.adapters.vh.modifier.BaseListViewHolder

class NextViewHolder(itemView: View, adapter: ModifierListAdapter)
    : BaseListViewHolder(itemView, adapter) {
    init {
        itemView.setOnClickListener {
            adapter.fragment.navigateBack()
        }
    }
}
