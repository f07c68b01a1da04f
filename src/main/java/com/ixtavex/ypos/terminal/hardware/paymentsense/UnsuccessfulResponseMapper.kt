/*
 * Turns any error from a Paymentsense call into a PosFailThrowable built by
 * PosFail.fromUnsuccessfulPsResponse. It returns that as a failed Single, so the stream still ends
 * in an error. When the pin pad's terminalCastleReports setting is on, each failure is first
 * reported through CastleClient.
 */
package com.ixtavex.ypos.terminal.hardware.paymentsense

import com.ixtavex.ypos.terminal.castle.CastleClient
import com.ixtavex.ypos.terminal.core.errors.PosFail
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import rx.functions.Func1
import rx.Single

internal object UnsuccessfulResponseMapper : Func1<Throwable, Single<Nothing>> {
    override fun call(t: Throwable): Single<Nothing> {
        val error = PosFail.fromUnsuccessfulPsResponse(t)
        val throwable = PosFailThrowable(error)

        if (PaymentsensePinPad.getInstance().settings.terminalCastleReports) {
            val message = throwable.posFail.message

            message.contains("is unavailable")
            CastleClient.getInstance().reportPsFail(throwable)
        }
        return Single.error(throwable)
    }
}
