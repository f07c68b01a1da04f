/*
 * Holds the pin pad print mode, NORMAL unless changed, as a plain field.
 */
package com.ixtavex.ypos.terminal.mspos.skytech

import com.ixtavex.ypos.terminal.hardware.PrintMode

class SkyTechPinPadSettings {
    @JvmField
    var printType = PrintMode.NORMAL
}
