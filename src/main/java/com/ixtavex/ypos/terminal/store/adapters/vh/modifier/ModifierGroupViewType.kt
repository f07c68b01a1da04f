/*
 * Maps each modifier group kind to its row layout and to the holder that displays it. Each
 * constant overrides getViewHolder to build its holder and cast it to SelectableViewHolder, and
 * that cast throws ClassCastException if the built holder is not one. GROUP_PLURAL and
 * GROUP_COMMON build the same GroupPluralViewHolder class and differ only in layout. The companion
 * looks constants up by ordinal from a cached values() array.
 */
package com.ixtavex.ypos.terminal.store.adapters.vh.modifier

import android.view.View
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.store.adapters.GroupAdapter
import com.ixtavex.ypos.terminal.store.adapters.vh.GroupPluralViewHolder
import com.ixtavex.ypos.terminal.store.adapters.vh.GroupSingleViewHolder

enum class ModifierGroupViewType(@JvmField val layoutRes: Int) {

    GROUP_SINGLE(R.layout.ordermaker_li_single_group) {
        override fun getViewHolder(view: View, adapter: GroupAdapter): SelectableViewHolder =
                createViewHolder(view, adapter) as SelectableViewHolder
        fun createViewHolder(itemView: View, adapter: GroupAdapter): GroupSingleViewHolder {
            return GroupSingleViewHolder(itemView, adapter)
        }
    },
    GROUP_PLURAL(R.layout.ordermaker_li_plural_group) {
        override fun getViewHolder(view: View, adapter: GroupAdapter): SelectableViewHolder =
                createViewHolder(view, adapter) as SelectableViewHolder
        fun createViewHolder(itemView: View, adapter: GroupAdapter): GroupPluralViewHolder {
            return GroupPluralViewHolder(itemView, adapter)
        }
    },
    GROUP_COMMON(R.layout.ordermaker_li_common_group) {
        override fun getViewHolder(view: View, adapter: GroupAdapter): SelectableViewHolder =
                createViewHolder(view, adapter) as SelectableViewHolder
        fun createViewHolder(itemView: View, adapter: GroupAdapter): GroupPluralViewHolder {
            return GroupPluralViewHolder(itemView, adapter)
        }
    };

    abstract fun getViewHolder(view: View, adapter: GroupAdapter): SelectableViewHolder


    companion object {

        /**
         * Cached so each lookup skips the fresh array copy that values() returns on every call.
         */
        private val cValues = values()
        val values: Array<ModifierGroupViewType>
            get() = cValues

        fun getByIndex(index: Int): ModifierGroupViewType {
            return values[index]
        }

        /**
         * Ids are ordinals, so 0 is GROUP_SINGLE, 1 GROUP_PLURAL and 2 GROUP_COMMON; reordering
         * the constants changes every id, and any id outside 0 to 2 throws
         * ArrayIndexOutOfBoundsException.
         */
        @JvmStatic
        fun getById(id: Int): ModifierGroupViewType {
            return getByIndex(id)
        }
    }
}
