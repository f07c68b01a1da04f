/*
 * Holds the number of receipt copies for the card reader and keeps it as JSON in app settings
 * under a fixed key. Values enter and leave storage through load and save.
 */
package com.ixtavex.ypos.terminal.hardware.sb

import com.google.gson.reflect.TypeToken
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.AppSettings
import com.ixtavex.ypos.terminal.common.util.JsonUtils

class SBSettings {

    /**
     * getLinesForPrint returns null for a negative count and an empty list for 0.
     */
    @JvmField
    var printReceiptCount = 2

    fun save() {
        AppSettings.setStringSetting(spSettingsKey, JsonUtils.toJson(this))
    }

    companion object {

        private val spSettingsKey = "sb_settings"

        /**
         * A missing value or any parse error gives default settings with 2 copies. Blank text goes
         * to Gson as null, which yields null and so the defaults.
         */
        fun load(): SBSettings {
            return try {
                with(AppSettings.getStringSetting(spSettingsKey, null)) {
                    if (this != null)
                        JsonUtils.getGson(false).fromJson<SBSettings>(if (isBlank()) null else this, object : TypeToken<SBSettings>(){}.type)
                    else
                        null
                } ?: SBSettings()
            } catch (e: Throwable) {
                AppLogger.logException(e)
                SBSettings()
            }
        }
    }
}
