/*
 * Models the reply to pairing and unpairing a terminal. Pairing must return Success along with a
 * terminal id, an API key and a password, which ECSettings.applyPairTerminal then copies;
 * unpairing only needs Success. Both checks first surface any non-blank server error message
 * before falling back to a generic failure.
 */
package com.ixtavex.ypos.terminal.hardware.econduit.models

import com.ixtavex.ypos.terminal.core.errors.PosFail
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable

class ECPairTerminalResponse {
    @JvmField
    var apiKey: String? = null
    @JvmField
    var apiPassword: String? = null
    @JvmField
    var status: String? = null
    @JvmField
    var terminalID: Int? = null
    @JvmField
    var errorMessage: String? = null

    /**
     * For example, status "Success" with a null apiKey skips the error-message check and then
     * fails here with the generic pair message.
     */
    fun throwErrorIfAnyPair() {
        throwErrorIfGotErrorMessage()
        if (status != "Success" || terminalID == null || apiKey == null || apiPassword == null)
            throw PosFailThrowable(PosFail.fromECError("Received invalid response for pair request"))
    }

    /**
     * Unlike pairing, the credentials and terminal id may be missing on success.
     */
    fun throwErrorIfAnyUnpair() {
        throwErrorIfGotErrorMessage()
        if (status != "Success")
            throw PosFailThrowable(PosFail.fromECError("Received invalid response for unpair request"))
    }

    /**
     * Only a non-Success status with a non-blank errorMessage throws here; otherwise control
     * returns to the caller's own status check.
     */
    private fun throwErrorIfGotErrorMessage() {
        if (status != "Success") {
            errorMessage?.takeIf { it.isNotBlank() }?.let {
                throw PosFailThrowable(PosFail.fromECError(it))
            }
        }
    }
}
