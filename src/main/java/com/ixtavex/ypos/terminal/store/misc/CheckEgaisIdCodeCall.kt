/*
 * Wraps one code as a function from a PosSession to a Retrofit Call. When invoked with a session,
 * it builds a CheckEgaisIdCodeRequest around the stored code and gets the call from that session's
 * service.
 */
package com.ixtavex.ypos.terminal.store.misc

import com.ixtavex.ypos.terminal.core.PosSession
import com.ixtavex.ypos.terminal.core.models.CheckEgaisIdCodeRequest
import com.ixtavex.ypos.terminal.core.models.CheckEgaisIdCodeResponse
import com.ixtavex.ypos.terminal.core.responses.BaseResponse

import retrofit2.Call

import rx.functions.Func1

class CheckEgaisIdCodeCall(private val code: String) : Func1<PosSession, Call<BaseResponse<CheckEgaisIdCodeResponse>>> {
    override fun call(session: PosSession): Call<BaseResponse<CheckEgaisIdCodeResponse>> = checkEgaisId(session)
    fun checkEgaisId(session: PosSession): Call<BaseResponse<CheckEgaisIdCodeResponse>> =
            session.coreModule.service.checkEgaisIdCode(CheckEgaisIdCodeRequest(code))
}
