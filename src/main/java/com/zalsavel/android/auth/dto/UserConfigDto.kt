package com.zalsavel.android.auth.dto

import androidx.annotation.Keep
import com.zalsavel.android.annotations.ParameterName

/** The merchant's config as the API sends it and as it is kept on the device. */
@Keep
data class UserConfigDto(
    @ParameterName(name = "userInfo") val userInfo: UserInfoDto,
    @ParameterName(name = "userInfoHash") val userInfoHash: String,
    @ParameterName(name = "transactionConfigHash") val transactionConfigHash: String,
    @ParameterName(name = "transactionConfig") val transactionConfig: Map<String, Map<String, TransactionConfigEntryDto>>?,
    @ParameterName(name = "paymentSessionMaxIdleTimeMs") val paymentSessionMaxIdleTimeMs: Long?,
    @ParameterName(name = "supportedReaders") val supportedReaders: Set<String>?
)

/** Limits of one payment method in one currency, in minor units. */
@Keep
data class TransactionConfigEntryDto(
    @ParameterName(name = "minTransactionAmount") val minTransactionAmount: Long?,
    @ParameterName(name = "maxTransactionAmount") val maxTransactionAmount: Long?,
    @ParameterName(name = "cardHolderEntryPanRegex") val cardHolderEntryPanRegex: String?
)

@Keep
data class UserConfigResponsePayload(
    @ParameterName(name = "RESPONSE_CODE") val operationResultCode: Int?,
    @ParameterName(name = "RESPONSE_MESSAGE") val responseMessage: String?,
    @ParameterName(name = "PAYLOAD") val payload: UserConfigDto?
)

/** The hashes of the server's current config; a change means the device's copy is stale. */
@Keep
data class RevisitDto(
    @ParameterName(name = "userInfoHash") val userInfoHash: String?,
    @ParameterName(name = "transactionConfigHash") val transactionConfigHash: String?
)

@Keep
data class TaxCodeDto(
    @ParameterName(name = "code") val code: String,
    @ParameterName(name = "label") val label: String
)

@Keep
data class AccessDto(@ParameterName(name = "grants") val grants: Map<String, Boolean>?)

@Keep
data class OrganizationSettingsDto(@ParameterName(name = "settings") val settings: Map<String, String>?)
