/*
 * Holds the one caller-ID option and stores the whole object in AppSettings under a fixed key.
 */
package com.ixtavex.ypos.terminal.hardware.cideasy

import com.ixtavex.ypos.terminal.common.util.AppSettings

class CidEasyCallerIdSettings {

    companion object {

        private var spKey = "CidEasyCallerIdSettings"

        fun load(): CidEasyCallerIdSettings {
            // A read failure or a missing entry gives a default instance with periodic reconnects
            // off.
            val result: CidEasyCallerIdSettings? = try {
                AppSettings.getObjectSetting(spKey, CidEasyCallerIdSettings::class.java)
            } catch (ignored: Throwable) {
                null
            }
            return result ?: CidEasyCallerIdSettings()
        }
    }

    @JvmField
    var doPeriodicReconnects: Boolean = false

    fun save() {
        AppSettings.setObjectSetting(spKey, this)
    }
}
