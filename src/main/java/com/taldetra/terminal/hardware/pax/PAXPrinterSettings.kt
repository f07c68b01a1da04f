/*
 * Stores the PAX printer's line length as one app-wide object setting; load returns defaults, a
 * 60-character line, when the setting is missing or reading it fails, without logging.
 */
package com.taldetra.terminal.hardware.pax

import com.ixtavex.ypos.terminal.common.util.AppSettings

class PAXPrinterSettings {
    companion object {
        private var spKey = "PAX_PRINTER_SETTINGS"

        @JvmStatic
        fun load(): PAXPrinterSettings {
            return runCatching {
                AppSettings.getObjectSetting(spKey, PAXPrinterSettings::class.java)
            }.getOrNull() ?: PAXPrinterSettings()
        }
    }

    @JvmField
    var lineLength = 60

    fun save() {
        AppSettings.setObjectSetting(spKey, this)
    }
}
