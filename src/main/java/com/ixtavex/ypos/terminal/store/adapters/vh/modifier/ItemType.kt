/*
 * Maps each row kind of the modifiers list to its layout, its span and its view holder. The
 * adapter turns a view type back into a constant with getById and asks that constant for a holder.
 * The layout is a Func0, so its value comes from calling it rather than being fixed in the enum.
 */
package com.ixtavex.ypos.terminal.store.adapters.vh.modifier

import android.view.View
import com.ixtavex.ypos.terminal.store.adapters.ModifiersAdapter
import com.ixtavex.ypos.terminal.store.adapters.vh.CommonModifierViewHolder
import com.ixtavex.ypos.terminal.store.adapters.vh.MinHeightViewHolder
import com.ixtavex.ypos.terminal.store.adapters.vh.ModifierGroupViewHolder
import com.ixtavex.ypos.terminal.store.adapters.vh.ModifierViewHolder
import com.ixtavex.ypos.terminal.store.adapters.vh.ModifiersTitleViewHolder
import com.ixtavex.ypos.terminal.store.adapters.vh.QuantityModifierViewHolder
import com.ixtavex.ypos.terminal.store.adapters.vh.SelectableModifierViewHolder
import rx.functions.Func0

/**
 * Row kinds of the modifiers list: each gives the layout it inflates, whether it spans the whole
 * grid row, and the view holder that binds it. ModifiersAdapter uses the ordinal as view type.
 */
enum class ItemType(@JvmField val layoutId: Func0<Int>, @JvmField val fullSpan: Boolean) {
    /**
     * Constants with fullSpan true take a whole grid row: group, section and list end. The four
     * modifier kinds share rows.
     */
    ITEM_MODIFIER_GROUP(ModifierGroupLayout, true) {
        override fun getViewHolder(view: View, adapter: ModifiersAdapter): ModifierBaseViewHolder = ModifierGroupViewHolder(view, adapter)
    },
    ITEM_SECTION(ModifierTitleLayout, true) {
        override fun getViewHolder(view: View, adapter: ModifiersAdapter): ModifierBaseViewHolder = ModifiersTitleViewHolder(view, adapter)
    },
    ITEM_RELATED_MODIFIER(NonPluralModifierLayout, false) {
        override fun getViewHolder(view: View, adapter: ModifiersAdapter): ModifierBaseViewHolder = SelectableModifierViewHolder(view, adapter)
    },
    ITEM_RELATED_MODIFIER_PLURAL(ModifierLayoutPicker, false) {
        override fun getViewHolder(view: View, adapter: ModifiersAdapter): ModifierBaseViewHolder = QuantityModifierViewHolder(view, adapter)
    },
    ITEM_COMMON_MODIFIER(NonPluralModifierLayoutPicker, false) {
        override fun getViewHolder(view: View, adapter: ModifiersAdapter): ModifierBaseViewHolder = ModifierViewHolder(view, adapter)
    },
    ITEM_COMMON_MODIFIER_PLURAL(ModifierLayoutResolver, false) {
        override fun getViewHolder(view: View, adapter: ModifiersAdapter): ModifierBaseViewHolder = CommonModifierViewHolder(view, adapter)
    },
    ITEM_LIST_END(RestaurantEndLayout, true) {
        override fun getViewHolder(view: View, adapter: ModifiersAdapter): ModifierBaseViewHolder = MinHeightViewHolder(view, adapter)
    };

    /**
     * Each constant overrides this, so a new constant must name its own holder, which is bound to
     * the given adapter.
     */
    abstract fun getViewHolder(view: View, adapter: ModifiersAdapter): ModifierBaseViewHolder

    companion object {
        /**
         * values() returns a fresh array on every call, so it is taken once here. The order is the
         * declaration order, so moving a constant changes its id.
         */
        private val cValues = values()

        /**
         * There is no range check. With seven constants, ids 0..6 are valid, and getById(7) throws
         * ArrayIndexOutOfBoundsException.
         */
        @JvmStatic
        fun getById(id: Int): ItemType = cValues[id]
    }
}
