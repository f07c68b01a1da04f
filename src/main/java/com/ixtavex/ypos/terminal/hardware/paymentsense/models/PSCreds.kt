package com.ixtavex.ypos.terminal.hardware.paymentsense.models

/**
 * Paymentsense credentials (payment integrator api keys)
 */
class PSCreds(var host: String?, var apiKey: String?) {
    /**
     * Both values must be non-empty. Whitespace-only strings still pass.
     */
    fun isValid(): Boolean {
        return !host.isNullOrEmpty() && !apiKey.isNullOrEmpty()
    }
}
