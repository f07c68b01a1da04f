/*
 * Chains the check result into the shift-id request. Used in flatMap, it turns each check response
 * into a Single over a SetEgaisIdCodeShiftCall, so later steps see the shift call's response, not
 * the check's.
 */
package com.ixtavex.ypos.terminal.store.misc

import com.ixtavex.ypos.terminal.core.inventory.ApiCallback
import com.ixtavex.ypos.terminal.core.models.CheckEgaisIdCodeResponse
import com.ixtavex.ypos.terminal.core.responses.BaseResponse

import rx.functions.Func1
import rx.Single

object ShiftIdRequestMapper : Func1<BaseResponse<CheckEgaisIdCodeResponse>, Single<BaseResponse<CheckEgaisIdCodeResponse>>> {
    override fun call(response: BaseResponse<CheckEgaisIdCodeResponse>): Single<BaseResponse<CheckEgaisIdCodeResponse>> = mapToShiftRequest(response)
    fun mapToShiftRequest(response: BaseResponse<CheckEgaisIdCodeResponse>): Single<BaseResponse<CheckEgaisIdCodeResponse>> =
            ApiCallback.observeForTerminal(SetEgaisIdCodeShiftCall(response))
}
