package com.ixtavex.ypos.terminal.core.models

import kotlin.jvm.Transient

/**
 *  transient field is not serialized
 *
 *  id holds menu item id.
 *  qty holds quantity.
 *  */
class ProductSetMenuItem {
    @JvmField
    var id: String? = null
    @JvmField
    var qty: Int? = null

    /**
     * Marked transient, so it is not serialized. Assign it after loading and before reading, or
     * the lateinit access throws.
     */
    @Transient
    lateinit var actualMenuItem: MenuItem
}
