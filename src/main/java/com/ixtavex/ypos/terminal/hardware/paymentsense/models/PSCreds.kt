package com.ixtavex.ypos.terminal.hardware.paymentsense.models

/**
 * Paymentsense credentials (payment integrator api keys)
 */
class PSCreds(@JvmField var host: String?, @JvmField var apiKey: String?) {
    /**
     * Both values must be non-empty. Whitespace-only strings still pass.
     */
    fun isValid(): Boolean {
        return !host.isNullOrEmpty() && !apiKey.isNullOrEmpty()
    }
}
