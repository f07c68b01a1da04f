/*
 * Converts between UserConfigDto and the UserConfigImpl model in both directions. map drops
 * currencies and payment types whose names match no enum value and turns null collections into
 * empty ones. It also turns null flags into false and null numbers into zero. inverseMap writes
 * enum values back by name. The private overloads convert the user info, which the public ones
 * call.
 */
package com.zalsavel.android.auth.model.mapper

import com.zalsavel.android.auth.dto.AccessDto
import com.zalsavel.android.auth.dto.OrganizationSettingsDto
import com.zalsavel.android.auth.dto.TaxCodeDto
import com.zalsavel.android.auth.dto.TransactionConfigEntryDto
import com.zalsavel.android.auth.dto.UserConfigDto
import com.zalsavel.android.auth.dto.UserInfoDto
import com.zalsavel.android.auth.model.AccessImpl
import com.zalsavel.android.auth.model.CountryId
import com.zalsavel.android.auth.model.CurrencyId
import com.zalsavel.android.auth.model.OrganizationSettingsImpl
import com.zalsavel.android.auth.model.PaymentType
import com.zalsavel.android.auth.model.TaxCodeImpl
import com.zalsavel.android.auth.model.TransactionConfigEntryImpl
import com.zalsavel.android.auth.model.TransactionConfigImpl
import com.zalsavel.android.auth.model.UserConfigImpl
import com.zalsavel.android.auth.model.UserInfoImpl
import java.math.BigDecimal

/**
 * Turns the config as sent and stored into the model and back. Missing flags are false, unknown
 * payment types and currencies are left out.
 */
class UserConfigMapper {
    /**
     * Every currency that survives keeps all of its method entries, copied field by field.
     */
    fun map(dto: UserConfigDto): UserConfigImpl = UserConfigImpl(
        map(dto.userInfo),
        dto.userInfoHash,
        dto.transactionConfigHash,
        TransactionConfigImpl(
            dto.transactionConfig.orEmpty().mapNotNull { (currency, methods) ->
                CurrencyId.values().firstOrNull { it.name == currency }?.let { id ->
                    id to methods.mapValues { (_, e) ->
                        TransactionConfigEntryImpl(e.minTransactionAmount, e.maxTransactionAmount, e.cardHolderEntryPanRegex)
                    }
                }
            }.toMap(),
            dto.paymentSessionMaxIdleTimeMs ?: 0L,
            dto.supportedReaders.orEmpty()
        )
    )

    /**
     * Not an exact inverse: values defaulted to zero or false go back as such, and dropped
     * currencies stay lost.
     */
    fun inverseMap(config: UserConfigImpl): UserConfigDto = UserConfigDto(
        inverseMap(config.userInfo),
        config.userInfoHash,
        config.transactionConfigHash,
        config.transactionConfig.configByCurrency.entries.associate { (currency, methods) ->
            currency.name to methods.mapValues { (_, e) ->
                TransactionConfigEntryDto(e.minTransactionAmount, e.maxTransactionAmount, e.cardHolderEntryPanRegex)
            }
        },
        config.transactionConfig.paymentSessionMaxIdleTimeMs,
        config.transactionConfig.supportedReaders
    )

    /**
     * Arguments are positional, so their order must follow UserInfoImpl's constructor.
     */
    private fun map(dto: UserInfoDto) = UserInfoImpl(
        dto.publicName, dto.username, dto.isOwnerAccount == true, dto.timeZoneId, dto.cashDenominators.orEmpty(),
        dto.currency, dto.isCashRegisterOpen == true, dto.hasCashRegister == true, dto.isCashRegisterAdmin == true,
        dto.emailAddress, dto.imageUrlTemplate, dto.isUsesVat == true, dto.defaultVatPercentage,
        dto.allowedVATPercentages.orEmpty(), dto.availableTaxCodes.orEmpty().map { TaxCodeImpl(it.code, it.label) },
        dto.defaultTaxCode, dto.vatNumber, dto.cashDenominatorRoundingHint ?: 0L, dto.countryCallingCode ?: 0,
        dto.terminalLocale, CountryId.values().firstOrNull { it.name == dto.countryId }, dto.betaFeatures.orEmpty(),
        dto.features.orEmpty(), AccessImpl(dto.access?.grants.orEmpty()),
        OrganizationSettingsImpl(dto.organizationSettings?.settings.orEmpty()), dto.userUUID, dto.organizationUUID,
        dto.isNeedKyc == true, dto.isNeedDocUpload == true, dto.isShowAdvance == true,
        dto.enabledPaymentTypes.orEmpty().mapNotNull { name -> PaymentType.values().firstOrNull { it.name == name } },
        dto.isGetStartedList == true, dto.gratuityAmountMaxPercentage, dto.manualAppEvents
    )

    /**
     * Arguments are positional, so their order must follow UserInfoDto's constructor.
     */
    private fun inverseMap(info: UserInfoImpl) = UserInfoDto(
        info.publicName, info.username, info.isOwnerAccount, info.timeZoneId, info.cashDenominators, info.currency,
        info.isCashRegisterOpen, info.hasCashRegister, info.isCashRegisterAdmin, info.emailAddress,
        info.imageUrlTemplate, info.isUsesVat, info.defaultVatPercentage, info.allowedVATPercentages,
        info.availableTaxCodes.map { TaxCodeDto(it.code, it.label) }, info.defaultTaxCode, info.vatNumber,
        info.cashDenominatorRoundingHint, info.countryCallingCode, info.terminalLocaleString, info.countryId?.name,
        info.betaFeatures, info.features, AccessDto(info.access?.grants), OrganizationSettingsDto(info.organizationSettings?.settings),
        info.userUUID, info.organizationUUID, info.isNeedKyc, info.isNeedDocUpload, info.isShowAdvance,
        info.enabledPaymentTypes.orEmpty().map { it.name }, info.isGetStartedList, info.gratuityAmountMaxPercentage,
        info.manualAppEvents
    )
}
