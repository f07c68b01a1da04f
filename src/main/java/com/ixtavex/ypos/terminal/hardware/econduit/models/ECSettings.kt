/*
 * Stores the terminal credentials, the client reference id and the mock and receipt flags,
 * persisted as JSON under one user data key. load never returns null: missing, blank or unparsable
 * data yields default settings. Pairing fills the credentials through applyPairTerminal, and
 * appendParams and toUnpairParams turn the settings into request parameters.
 */
package com.ixtavex.ypos.terminal.hardware.econduit.models

import com.google.gson.reflect.TypeToken
import com.ixtavex.ypos.terminal.auth.PosAccount
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.JsonUtils
import com.ixtavex.ypos.terminal.hardware.econduit.EConduitPinPad
import java.util.UUID

/**
 * Terminal settings for requests
 */

class ECSettings {
    @JvmField
    var clientRefId: String? = null
    @JvmField
    var apiKey: String? = null
    @JvmField
    var apiPassword: String? = null
    @JvmField
    var terminalId: Int? = null
    @JvmField
    var mockPairTerminalParams: Boolean = false
    @JvmField
    var mockApi: Boolean = false
    @JvmField
    var mockClientRefId: Boolean = false
    @JvmField
    var printReceipt: Boolean = false

    companion object {
        /**
         * The storage key that both load and save use, so the two stay in step.
         */
        private var udSettingsKey = "e_conduit_settings"

        fun load(): ECSettings {
            var settings: ECSettings? = null
            try {
                val data = PosAccount.getUserData2(udSettingsKey)
                settings = data?.let {
                    val gson = JsonUtils.getGson(false)
                    // A blank stored value is treated like missing data.
                    if (it.isBlank()) null
                    else gson.fromJson<ECSettings>(
                            it,
                            object : TypeToken<ECSettings>() {
                            }.type
                    )
                }
            } catch (th: Throwable) {
                // Parse or read failures are only logged; the caller still gets defaults.
                AppLogger.logException(th)
            }
            return settings ?: ECSettings()
        }
    }

    fun save() {
        val data = JsonUtils.toJson(this)
        PosAccount.setUserData2(udSettingsKey, data)
    }

    /**
     * All four values must be non-null; blank strings are not rejected here.
     */
    fun isReadyToPaymentRequests(): Boolean {
        return terminalId != null && apiKey != null && apiPassword != null && clientRefId != null
    }

    /**
     * Can have side effects: with mockClientRefId on and no usable id, it creates a random UUID,
     * saves it immediately and reports true.
     */
    fun isClientRefIdSet(): Boolean {
        val result = !clientRefId.isNullOrBlank()
        if (!result && mockClientRefId) {
            clientRefId = UUID.randomUUID().toString()
            save()
            return true
        } else {
            return result
        }
    }

    fun applyPairTerminal(resp: ECPairTerminalResponse) {
        terminalId = resp.terminalID
        apiKey = resp.apiKey
        apiPassword = resp.apiPassword
    }

    /**
     * Same parameters as appendParams but without the reference id entry.
     */
    fun toUnpairParams(): MutableMap<String, Any> {
        val result = appendParams()
        result.remove(EConduitPinPad.TransactionKeys.refIdKey)
        return result
    }

    /**
     * Writes into the given map, replacing entries under these keys, and returns that same map.
     * Null values become "", so all four keys are always present.
     */
    fun appendParams(map: MutableMap<String, Any> = mutableMapOf()): MutableMap<String, Any> {
        map["key"] = apiKey ?: ""
        map["password"] = apiPassword ?: ""
        // The value is the Int id when set, otherwise an empty string.
        map["terminalId"] = terminalId ?: ""
        map[EConduitPinPad.TransactionKeys.refIdKey] = clientRefId ?: ""
        return map
    }
}
