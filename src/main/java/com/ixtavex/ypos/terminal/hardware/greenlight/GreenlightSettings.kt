/*
 * Stores the terminal's host, port and receipt-printing flag as one object under a fixed
 * AppSettings key. If nothing is stored, load returns defaults: no host or port, and printing on.
 */
package com.ixtavex.ypos.terminal.hardware.greenlight

import com.ixtavex.ypos.terminal.common.util.AppSettings

class GreenlightSettings {

    var host: String? = null
    var port: Int? = null
    var printEnabled = true

    fun save() = AppSettings.setObjectSetting(settingsKey, this)

    companion object Factory {
        internal val settingsKey = "GREENLIGHT_SETTINGS"
        internal fun load(): GreenlightSettings {
            return AppSettings.getObjectSetting(settingsKey, GreenlightSettings::class.java) ?: GreenlightSettings()
        }
    }
}
