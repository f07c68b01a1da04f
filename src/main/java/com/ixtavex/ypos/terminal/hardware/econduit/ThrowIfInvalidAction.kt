/*
 * Wraps the response's format check as an Action1, so a throw inside doOnSuccess reaches
 * subscribers as onError.
 */
package com.ixtavex.ypos.terminal.hardware.econduit

import com.ixtavex.ypos.terminal.hardware.econduit.models.ECTransactionResponse
import rx.functions.Action1

internal object ThrowIfInvalidAction : Action1<ECTransactionResponse> {
    override fun call(response: ECTransactionResponse) {
        response.throwErrorIfInvalidFormat()
    }
}
