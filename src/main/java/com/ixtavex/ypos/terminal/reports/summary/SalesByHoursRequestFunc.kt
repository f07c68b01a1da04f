package com.ixtavex.ypos.terminal.reports.summary

import com.ixtavex.ypos.terminal.core.PosSession
import com.ixtavex.ypos.terminal.core.models.SalesByHoursReport
import com.ixtavex.ypos.terminal.core.responses.BaseResponse
import retrofit2.Call
import rx.functions.Func1

object SalesByHoursRequestFunc : Func1<Any?, Any?> {
    override fun call(t: Any?): Any {
        return getSalesByHoursCall(t as PosSession)
    }

    /**
     * Only builds the Retrofit call; the caller runs it. coreModule must be non-null or this
     * throws.
     */
    fun getSalesByHoursCall(s: PosSession): Call<BaseResponse<SalesByHoursReport>> =
        s.coreModule.service.salesByHoursReport
}
