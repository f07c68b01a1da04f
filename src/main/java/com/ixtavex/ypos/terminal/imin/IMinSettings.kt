/*
 * Holds the iMin printer's layout and paper-cut options as public mutable fields, plus one default
 * preset that writes known values onto an instance.
 */
package com.ixtavex.ypos.terminal.imin

class IMinSettings {

    companion object {

        /**
         * Returns the field defaults; the preset is not applied.
         */
        fun create(): IMinSettings {
            return IMinSettings()
        }

        fun getDefaultPreset(): SettingsPreset {
            return PRESET_DEFAULT
        }

        /**
         * Matches the field defaults except cutPaper, which this preset sets to true; deepDebug is
         * left untouched.
         */
        private var PRESET_DEFAULT: SettingsPreset = object : SettingsPreset() {
            override fun applyTo(settings: IMinSettings) {
                settings.fontSize = 22
                settings.lineLength = 44
                settings.cutPaper = true
                settings.emptySpaceAtEnd = 100
            }
        }
    }

    @JvmField
    var emptySpaceAtEnd: Int = 100
    @JvmField
    var fontSize = 22
    @JvmField
    var cutPaper = false // whether the paper roll is cut after printing
    @JvmField
    var deepDebug = false
    @JvmField
    var lineLength = 44

    abstract class SettingsPreset {
        abstract fun applyTo(settings: IMinSettings)
    }

}
