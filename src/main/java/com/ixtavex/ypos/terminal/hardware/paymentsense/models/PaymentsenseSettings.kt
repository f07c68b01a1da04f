package com.ixtavex.ypos.terminal.hardware.paymentsense.models

import com.ixtavex.ypos.terminal.common.util.AppSettings

class PaymentsenseSettings {
    companion object {
        private var SP_KEY = "Paymentsense_Settings"

        /**
         * Never returns null; with nothing stored it falls back to a fresh default instance.
         */
        fun load(): PaymentsenseSettings {
            return AppSettings.getObjectSetting(SP_KEY, PaymentsenseSettings::class.java)
                ?: PaymentsenseSettings()
        }
    }

    var terminalId: String? = null
    var terminalCurrency: String? = null
    var terminalCastleReports = false
    var printPaymentReceipts = false
    var overrideCredentials = false
    var overrideHostUrl = "https://pos-test.connect.example"
    var overrideApiKey = "YOUR_API_KEY"

    /**
     * Saves the whole object under SP_KEY, overwriting any earlier copy.
     */
    fun save() {
        AppSettings.setObjectSetting(SP_KEY, this)
    }
}
