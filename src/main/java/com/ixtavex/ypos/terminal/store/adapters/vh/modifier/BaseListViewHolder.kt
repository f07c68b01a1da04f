/*
 * Base holder for ListPickerItem rows that keeps the adapter and the bound item. ButterKnife binds
 * views at construction, and bind stores the item for subclasses to read.
 */
package com.ixtavex.ypos.terminal.store.adapters.vh.modifier

import android.view.View
import butterknife.ButterKnife
import com.ixtavex.ypos.terminal.common.adapters.BaseViewHolder
import com.ixtavex.ypos.terminal.store.adapters.ModifierListAdapter

abstract class BaseListViewHolder(itemView: View, val adapter: ModifierListAdapter)
    : BaseViewHolder(itemView) {
    /**
     * Reading this before the first bind throws UninitializedPropertyAccessException.
     */
    open lateinit var item: ListPickerItem

    init {
        ButterKnife.bind(this, itemView)
    }

    open fun bind(item: ListPickerItem) {
        this.item = item
    }
}
