package com.ixtavex.ypos.terminal.atol

import com.google.gson.annotations.SerializedName

/**
 * The app's own settings of the Atol printer, beside the driver's device settings.
 */
class AtolSettings {
    enum class CutMode {
        @SerializedName("NONE") NONE,
        @SerializedName("PARTIAL") PARTIAL,
        @SerializedName("FULL") FULL
    }

    @JvmField
    var cutMode = CutMode.PARTIAL

    companion object {
        @JvmStatic
        fun newInstance() = AtolSettings()
    }
}
