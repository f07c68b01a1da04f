/*
 * Wraps a response envelope holding a numeric result code, a message and a RevisitDto payload,
 * each nullable, so any may be missing.
 */
package com.zalsavel.android.auth.dto

import androidx.annotation.Keep
import com.zalsavel.android.annotations.ParameterName

@Keep
data class RevisitResponsePayload(
    @ParameterName(name = "RESPONSE_CODE") val operationResultCode: Int?,
    @ParameterName(name = "RESPONSE_MESSAGE") val responseMessage: String?,
    @ParameterName(name = "PAYLOAD") val payload: RevisitDto?
)
