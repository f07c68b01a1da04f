/*
 * Finds the entry matching kApiKey in a lookup response, decrypts its value and stores the result
 * in the account under pinPad.udApiKey. Any path that does not store a key ends in a thrown
 * PosFailThrowable.
 */
package com.ixtavex.ypos.terminal.hardware.tyro

import com.ixtavex.ypos.terminal.auth.PosAccount
import com.ixtavex.ypos.terminal.common.ui.ContentUtils
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.errors.PosFailType
import com.ixtavex.ypos.terminal.core.models.LookupDto
import com.ixtavex.ypos.terminal.core.responses.BaseResponse

object TyroResponseHandler {
fun applyApiKeyLookup(
        response: BaseResponse<List<LookupDto>>?,
        kApiKey: String,
        pinPad: TyroPinPad) {
    // Applies only while the source is PRODUCTION; any other source throws before the response is
    // read.
    if (pinPad.settings.iClientSource != TyroClientSource.PRODUCTION) {
        throw PosFailThrowable("Tyro failed due change of iClientSource in the middle")
    }

    // A null response or list skips the loop and reaches the tenant-not-set-up failure.
    response?.value?.forEach {
        if (it.name == kApiKey) {
            if (!it.value.isNullOrEmpty()) {
                // A null decrypt result does not stop the scan; later entries with the same name
                // can still succeed.
                ContentUtils.decrypt(it.value)?.let { decrypted ->
                    PosAccount.setUserData(pinPad.udApiKey, decrypted)
                    return
                }
            }
        } else {
            // Entries with other names are logged, and the scan goes on.
            AppLogger.logException(
                    PosFailThrowable("Unknown and unwanted name " + it.name + " "))
        }
    }

    // Reached when no entry produced a decrypted key.
    throw PosFailThrowable(PosFailType.TENANT_DID_NOT_SET_UP_TYRO)
}
}
