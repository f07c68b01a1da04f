/*
 * Holds one pin pad's connection and tip options and persists them as JSON in per-user data, one
 * entry per pin pad id. load reads and parses the entry, falling back to defaults, then stamps the
 * id so a later save writes back to the same key.
 */
package com.taldetra.terminal.hardware.pax

import com.google.gson.reflect.TypeToken
import com.ixtavex.ypos.terminal.auth.PosAccount
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.JsonUtils

class PAXPinPadSettings {
    @JvmField
    var canRequestTips = false
    @JvmField
    var connectType = PaxConnectionType.USB_OR_AIDL
    @JvmField
    var ip = "192.168.0.1"
    @JvmField
    var port = "10009"
    @JvmField
    var baudRate = "9600"
    @JvmField
    var deviceName: String? = null
    @JvmField
    var autoDetectDeviceName = false
    @JvmField
    var delayAmongRequests = 3000

    @JvmField
    var paxPinPadId = ""

    fun save() {
        val key = getLoadKey(paxPinPadId)
        val serialized = JsonUtils.toJson(this)
        PosAccount.setUserData2(key, serialized)
    }

    /**
     * Called by load so the id always matches the key the settings were read from, whatever id the
     * stored JSON carried.
     */
    fun fixAfterLoad(id: String) {
        paxPinPadId = id
    }

    companion object {
        private const val LOG_TAG = "PAXPinPad"

        private var udSettingsKey = "pax_pinpad_settings"

        fun load(id: String): PAXPinPadSettings {
            val key = getLoadKey(id)
            // A missing or blank entry yields default settings, and so does a failing read or
            // parse, which is also logged.
            val settings = runCatching {
                PosAccount.getUserData2(key)?.let {
                    if (it.isBlank()) {
                        null
                    } else {
                        JsonUtils.getGson(false).fromJson<PAXPinPadSettings>(
                            it, object : TypeToken<PAXPinPadSettings>() {}.type)
                    }
                }
            }.onFailure(AppLogger::logException).getOrNull() ?: PAXPinPadSettings()
            settings.fixAfterLoad(id)
            return settings
        }

        private fun getLoadKey(id: String): String {
            // The pin pad whose id equals ID_PREFIX keeps the bare key; any other id is appended,
            // so id "2" maps to pax_pinpad_settings2.
            return if (PAXPinPad.ID_PREFIX == id) {
                udSettingsKey
            } else {
                "$udSettingsKey$id"
            }
        }
    }
}
