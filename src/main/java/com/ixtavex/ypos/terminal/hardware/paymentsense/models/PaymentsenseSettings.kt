/*
 * Keeps terminal settings as one object under a fixed key in AppSettings. load() returns a fresh
 * default object when nothing is stored, and save() writes the whole object back.
 */
package com.ixtavex.ypos.terminal.hardware.paymentsense.models

import com.ixtavex.ypos.terminal.common.util.AppSettings

class PaymentsenseSettings {
    companion object {
        private var SP_KEY = "Paymentsense_Settings"

        /**
         * Never returns null, but a default object is not persisted until save() is called.
         */
        fun load(): PaymentsenseSettings {
            return AppSettings.getObjectSetting(SP_KEY, PaymentsenseSettings::class.java)
                ?: PaymentsenseSettings()
        }
    }

    @JvmField var terminalId: String? = null
    @JvmField var terminalCurrency: String? = null
    @JvmField var terminalCastleReports = false
    @JvmField var printPaymentReceipts = false
    @JvmField var overrideCredentials = false
    @JvmField var overrideHostUrl = "https://pos-test.connect.example"
    @JvmField var overrideApiKey = "YOUR_API_KEY"

    fun save() {
        AppSettings.setObjectSetting(SP_KEY, this)
    }
}
