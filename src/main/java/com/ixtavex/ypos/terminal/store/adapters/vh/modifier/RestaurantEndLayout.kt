/*
 * Supplies the end-of-list row layout, either directly or as a Func0 through call.
 */
package com.ixtavex.ypos.terminal.store.adapters.vh.modifier

import com.ixtavex.ypos.terminal.R
import rx.functions.Func0

object RestaurantEndLayout : Func0<Int> {
    override fun call(): Int {
        return layoutRes()
    }

    fun layoutRes(): Int {
        return R.layout.restaurant_li_end
    }
}
