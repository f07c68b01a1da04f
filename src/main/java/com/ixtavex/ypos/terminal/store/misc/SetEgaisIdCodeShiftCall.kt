/*
 * Builds the second request of the check. Given a PosSession, it asks the session's service to set
 * the shift id for the codeId in the check response's value. The cast throws if that value is
 * null.
 */
package com.ixtavex.ypos.terminal.store.misc

import com.ixtavex.ypos.terminal.core.PosSession
import com.ixtavex.ypos.terminal.core.models.CheckEgaisIdCodeResponse
import com.ixtavex.ypos.terminal.core.models.SetEgaisIdCodeShiftIdRequest
import com.ixtavex.ypos.terminal.core.responses.BaseResponse

import retrofit2.Call

import rx.functions.Func1

class SetEgaisIdCodeShiftCall(private val response: BaseResponse<CheckEgaisIdCodeResponse>) : Func1<PosSession, Call<BaseResponse<CheckEgaisIdCodeResponse>>> {
    override fun call(session: PosSession): Call<BaseResponse<CheckEgaisIdCodeResponse>> = setShiftId(session)
    fun setShiftId(session: PosSession): Call<BaseResponse<CheckEgaisIdCodeResponse>> =
            session.coreModule.service.setEgaisIdCodeShiftId(SetEgaisIdCodeShiftIdRequest((response.value as CheckEgaisIdCodeResponse).codeId))
}
