package com.ixtavex.ypos.terminal.reports.summary

import com.ixtavex.ypos.terminal.core.PosSession
import com.ixtavex.ypos.terminal.core.models.DriverCostsReport
import com.ixtavex.ypos.terminal.core.responses.BaseResponse
import retrofit2.Call
import rx.functions.Func1

object DriverCostsRequestFunc : Func1<Any?, Any?> {
    override fun call(t: Any?): Any {
        return getDriverCostsCall(t as PosSession)
    }

    /**
     * Only builds the Retrofit call; the caller must execute or enqueue it. coreModule must be
     * non-null.
     */
    fun getDriverCostsCall(s: PosSession): Call<BaseResponse<DriverCostsReport>> = s.coreModule.service.driverCostsReport
}
