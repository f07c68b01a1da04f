/*
 * Lists the row types of the picker list, each with its layout, and builds the matching view
 * holder for a type.
 */
package com.ixtavex.ypos.terminal.store.adapters.vh.modifier

import android.view.View
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.store.adapters.ModifierListAdapter
import com.ixtavex.ypos.terminal.store.adapters.vh.NextViewHolder
import com.ixtavex.ypos.terminal.store.adapters.vh.StoreItemViewHolder

enum class ListPickerItemType constructor(val layoutRes: Int) {
    // Each entry creates the view holder for its own layout

    MODIFIER(R.layout.store_li_menu_item_tablet_swidth) {
        override fun getViewHolder(view: View, adapter: ModifierListAdapter): BaseListViewHolder {
            return create(view, adapter)
        }

        // MODIFIER rows get a StoreItemViewHolder.
        fun create(itemView: View, adapter: ModifierListAdapter): StoreItemViewHolder {
            return StoreItemViewHolder(itemView, adapter)
        }
    },

    NEXT(R.layout.modifiers_li_next) {
        override fun getViewHolder(view: View, adapter: ModifierListAdapter): BaseListViewHolder {
            return create(view, adapter)
        }

        // NEXT rows get a NextViewHolder.
        fun create(itemView: View, adapter: ModifierListAdapter): NextViewHolder {
            return NextViewHolder(itemView, adapter)
        }
    };

    abstract fun getViewHolder(view: View, adapter: ModifierListAdapter): BaseListViewHolder

    companion object {
        /**
         * values() returns a new array on each call, so it is cached once here.
         */
        private val cValues = ListPickerItemType.values()

        /**
         * Every caller gets the same array, so a change made to it is seen by all later callers.
         */
        fun getValues() = cValues
        /**
         * The index is the declaration position, so 0 is MODIFIER and 1 is NEXT; any other value
         * throws ArrayIndexOutOfBoundsException.
         */
        fun getByIndex(index: Int) = getValues()[index]
    }
}
