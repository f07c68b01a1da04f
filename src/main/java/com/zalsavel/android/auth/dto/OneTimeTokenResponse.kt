/*
 * Wraps the one_time_token value of a response; the field is non-null.
 */
package com.zalsavel.android.auth.dto

import androidx.annotation.Keep
import com.zalsavel.android.annotations.ParameterName

@Keep
data class OneTimeTokenResponse(
    @ParameterName(name = "one_time_token") val oneTimeToken: String
)
