package com.ixtavex.ypos.terminal.store.adapters.vh.modifier

import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags
import rx.functions.Func0

/**
 * Chooses the modifier row layout, either directly or as a Func0 through call.
 */
object ModifierLayoutPicker : Func0<Int> {
    override fun call(): Int {
        return layoutRes()
    }

    fun layoutRes(): Int {
        // Tablets and kiosk builds get the phone layout; every other device gets the tablet
        // layout.
        return if (DeviceUtils.isTablet() || BuildFlags.isKiosk())
            R.layout.store_li_modifier_phone
        else
            R.layout.store_li_modifier_tablet
    }
}
