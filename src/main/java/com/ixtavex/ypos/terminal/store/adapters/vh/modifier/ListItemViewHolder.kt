/*
 * Base holder for modifier list rows: it stores itself as its view's tag, binds annotated views
 * through ButterKnife while being built, and keeps the ListItem last passed to bindListItem. The
 * companion factory picks both the holder class and the layout from the view type, and only type 1
 * gets a specialized holder and layout.
 */
package com.ixtavex.ypos.terminal.store.adapters.vh.modifier

import android.view.View
import butterknife.ButterKnife
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.store.adapters.GroupAdapter
import com.ixtavex.ypos.terminal.store.adapters.vh.ModifierItemViewHolder
import com.ixtavex.ypos.terminal.store.cart.ListItem

open class ListItemViewHolder(@JvmField val adapter: GroupAdapter, @JvmField val itemView: View, @JvmField val viewType: Int) {
    @JvmField var listItem: ListItem? = null

    init {
        // Storing the holder as the tag lets code that has only the View get back to its holder.
        itemView.tag = this
        ButterKnife.bind(this, itemView)
    }

    open fun bindListItem(listItem: ListItem) {
        this.listItem = listItem
    }

    companion object  Factory {

        // View type 1 is shown with the sub-modifier holder
        @JvmStatic
        fun create(adapter: GroupAdapter, itemView: View, viewType: Int): ListItemViewHolder {
            return if (viewType == 1) {
               // The view type is passed on as the holder's viewType argument.
               ModifierItemViewHolder(adapter, itemView, viewType)
            } else ListItemViewHolder(adapter, itemView, viewType)
        }

        @JvmStatic
        fun getLayoutRes(viewType: Int): Int {

            if (viewType == 1) {
                return R.layout.ordermaker_li_sub_modifier
            }

            // Every other type gets 0, the value Android uses for no resource, so callers must not
            // inflate it.
            return 0
        }
    }

}
