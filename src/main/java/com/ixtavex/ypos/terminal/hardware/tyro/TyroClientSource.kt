package com.ixtavex.ypos.terminal.hardware.tyro

import com.tyro.iclient.Environment
import com.google.gson.annotations.SerializedName

/**
 * SerializedName keeps stored names fixed, and map yields the matching Environment value.
 */
@Suppress("unused")
enum class TyroClientSource(val map: () -> Environment) {
    @SerializedName("PRODUCTION")
    PRODUCTION({ Environment.PRODUCTION }),

    @SerializedName("TEST")
    TEST({ Environment.TEST }),

    @SerializedName("SIMULATOR")
    SIMULATOR({ Environment.SIMULATOR })
}
