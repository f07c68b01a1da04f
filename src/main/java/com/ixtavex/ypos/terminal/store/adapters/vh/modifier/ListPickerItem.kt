/*
 * Pairs a row type with its list item, which may be null.
 */
package com.ixtavex.ypos.terminal.store.adapters.vh.modifier

import com.ixtavex.ypos.terminal.store.cart.ListItem

data class ListPickerItem(
    @JvmField val type: ListPickerItemType,
    @JvmField val phoneLi: ListItem?
)
