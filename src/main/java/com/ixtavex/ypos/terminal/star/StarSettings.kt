/*
 * Holds the Star printer options, which are persisted as a single object; the defaults are
 * 52-character lines, paper cutting on and six feed lines.
 */
package com.ixtavex.ypos.terminal.star

class StarSettings {
    @JvmField internal var lineLength: Int = 52
    @JvmField var cutPaper: Boolean = true
    @JvmField var feedLines: Int = 6

    companion object {
        /**
         * Resets only the line length and cutting; feedLines is left unchanged.
         */
        internal var defaultModifier: SettingsModifier = object : SettingsModifier() {
            override fun apply(settings: StarSettings) {
                settings.lineLength = 52
                settings.cutPaper = true
            }
        }

        internal fun create(): StarSettings {
            return StarSettings()
        }
    }

    internal abstract class SettingsModifier {
        abstract fun apply(settings: StarSettings)
    }
}
