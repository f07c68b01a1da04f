/*
 * Holds a service-URL response: a nullable result code, a message, and a payload that maps string
 * keys to lists of strings.
 */
package com.zalsavel.android.auth.dto

import androidx.annotation.Keep
import com.zalsavel.android.annotations.ParameterName

@Keep
internal data class ServiceUrlsResponsePayload(
    @ParameterName(name = "RESPONSE_CODE") val operationResultCode: Int?,
    @ParameterName(name = "RESPONSE_MESSAGE") val responseMessage: String?,
    @ParameterName(name = "PAYLOAD") val payload: Map<String, List<String>>?,
)
