/*
 * Holds mutable printer options as fields exposed directly to Java callers. The field initializers
 * and defaultUpdater use the same values, so a reset writes the defaults back into an existing
 * instance instead of replacing it.
 */
package com.ixtavex.ypos.terminal.belvino

class BelvinoPrinterSettings {
    @JvmField
    var fontSize = 25
    @JvmField
    var paperWidth = 550
    @JvmField
    var emptyLines = 5
    @JvmField
    var lineLength = 34
    @JvmField
    var autoFeed = false

    companion object {
        fun create(): BelvinoPrinterSettings {
            return BelvinoPrinterSettings()
        }

        /**
         * Changes the instance it is given in place, so anyone holding that object sees the reset
         * values.
         */
        val defaultUpdater = object : SettingsModifier() {
            @Override
            override fun apply(settings: BelvinoPrinterSettings) {
                settings.fontSize = 25
                settings.emptyLines = 5
                settings.paperWidth = 550
                settings.lineLength = 34
                settings.autoFeed = false
            }
        }
    }

    abstract class SettingsModifier {
        abstract fun apply(settings: BelvinoPrinterSettings)
    }
}
