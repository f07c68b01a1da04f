/*
 * Holds the Elo print and connection options, stored as one object under a fixed AppSettings key.
 * load returns defaults when nothing has been stored.
 */
package com.taldetra.terminal.hardware.elo

import com.ixtavex.ypos.terminal.common.util.AppSettings

class EloSettings {
    @JvmField var lineLength = 52
    @JvmField var cutPaper = true
    /**
     * Number of blank lines added after each printLines job, before any cut.
     */
    @JvmField var emptyLinesAtEnd = 6
    @JvmField var keepConnection = true
    @JvmField var keepConnectionCashDrawer = true


    companion object {
        private var SP_KEY = "EloSettings"

        fun load() : EloSettings {
            return AppSettings.getObjectSetting(SP_KEY, EloSettings::class.java) ?: EloSettings()
        }
    }

    fun save() {
        AppSettings.setObjectSetting(SP_KEY, this)
    }

}
