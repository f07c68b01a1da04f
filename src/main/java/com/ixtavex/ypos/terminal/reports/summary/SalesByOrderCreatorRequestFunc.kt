/*
 * Rx map step that turns a PosSession into the Retrofit call for the sales-by-order-creator
 * report, taken from the session's core service.
 */
package com.ixtavex.ypos.terminal.reports.summary

import com.ixtavex.ypos.terminal.core.PosSession
import com.ixtavex.ypos.terminal.core.models.SalesByOrderCreatorReport
import com.ixtavex.ypos.terminal.core.responses.BaseResponse
import retrofit2.Call
import rx.functions.Func1

object SalesByOrderCreatorRequestFunc : Func1<Any?, Any?> {
    override fun call(t: Any?): Any {
        // A null or non-PosSession input fails this cast before any call is built.
        return getSalesByOrderCreatorCall(t as PosSession)
    }

    /**
     * Served by the salesByTrackerReport endpoint; returns an unexecuted call and needs
     * coreModule non-null.
     */
    fun getSalesByOrderCreatorCall(s: PosSession): Call<BaseResponse<SalesByOrderCreatorReport>> =
        s.coreModule.service.salesByOrderCreatorReport
}
