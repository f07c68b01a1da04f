package com.ixtavex.ypos.terminal.reports.summary

import com.ixtavex.ypos.terminal.core.PosSession
import com.ixtavex.ypos.terminal.core.models.SalesByEmployeeReport
import com.ixtavex.ypos.terminal.core.responses.BaseResponse
import retrofit2.Call
import rx.functions.Func1

object SalesByEmployeeRequestFunc : Func1<Any?, Any?> {
    override fun call(t: Any?): Any {
        return getSalesByEmployeeCall(t as PosSession)
    }

    /**
     * Returns an unexecuted Retrofit call, which can run once; throws when coreModule is null.
     */
    fun getSalesByEmployeeCall(s: PosSession): Call<BaseResponse<SalesByEmployeeReport>> =
        s.coreModule.service.salesByEmployeeReport
}
