package com.ixtavex.ypos.terminal.hardware.tyro

import com.g.a.a_2
import com.google.gson.annotations.SerializedName

/**
 * SerializedName keeps stored names fixed, and map yields the matching a_2 value.
 */
@Suppress("unused")
enum class TyroClientSource(val map: () -> a_2) {
    @SerializedName("PRODUCTION")
    PRODUCTION({ a_2.PRODUCTION }),

    @SerializedName("TEST")
    TEST({ a_2.TEST }),

    @SerializedName("SIMULATOR")
    SIMULATOR({ a_2.SIMULATOR })
}
