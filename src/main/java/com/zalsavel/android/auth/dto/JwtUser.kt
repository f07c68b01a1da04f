/*
 * Describes the user nested under the token's user claim, each field tagged with its key and
 * nullable, so any key may be absent.
 */
package com.zalsavel.android.auth.dto

import androidx.annotation.Keep
import com.zalsavel.android.annotations.ParameterName

@Keep
data class JwtUser(
    @ParameterName(name = "userType")
    val type: String?,

    @ParameterName(name = "uuid")
    val userId: String?,

    @ParameterName(name = "orgUuid")
    val organizationId: String?,

    @ParameterName(name = "userRole")
    val role: String?
)
