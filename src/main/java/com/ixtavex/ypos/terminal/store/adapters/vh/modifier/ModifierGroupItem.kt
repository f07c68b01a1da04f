/*
 * Wraps a CartTotals and fixes its group view type once, at construction: taxable gives
 * GROUP_COMMON, otherwise discounted gives GROUP_PLURAL, otherwise GROUP_SINGLE, so a total that
 * is both taxable and discounted is GROUP_COMMON.
 */
package com.ixtavex.ypos.terminal.store.adapters.vh.modifier

import com.ixtavex.ypos.terminal.store.cart.CartTotals

class ModifierGroupItem(@JvmField val modifierGroup: CartTotals) {
    @JvmField var groupType: ModifierGroupViewType =
            when {
                modifierGroup.taxable -> ModifierGroupViewType.GROUP_COMMON
                modifierGroup.discounted -> ModifierGroupViewType.GROUP_PLURAL
                else -> ModifierGroupViewType.GROUP_SINGLE
            }
}
