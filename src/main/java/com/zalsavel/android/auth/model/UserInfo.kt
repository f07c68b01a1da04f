/*
 * Declares the read view of a signed-in user's profile, tax, currency, cash-register and feature
 * settings, and extends Parcelable so implementations can be passed in parcels. Only
 * terminalLocale has a body: it builds a Locale from terminalLocaleString and falls back to the
 * device default when that string is null. isNeedDocUpload and isNeedKyc are the only mutable
 * members.
 */
package com.zalsavel.android.auth.model

import android.os.Parcelable
import java.math.BigDecimal
import java.util.Locale

interface UserInfo : Parcelable {
    val userUUID: String
    val username: String
    val publicName: String
    val emailAddress: String?
    val countryId: CountryId?
    val isUsesVat: Boolean
    val vatNumber: String?
    val defaultTaxCode: String?
    val availableTaxCodes: List<@JvmWildcard TaxCode>
    val currency: CurrencyId
    val terminalLocaleString: String?
    val terminalLocale: Locale
        get() {
            // Expects language and country joined by an underscore, so "sv_SE" gives Locale("sv",
            // "SE") and any extra parts are ignored. A string lacking the country part gives a
            // language-only locale.
            val localeString = terminalLocaleString
            return if (localeString != null) {
                // Trailing empty parts are dropped, so "sv_" yields just ["sv"] and then
                // Locale("sv", "").
                val localeParts = localeString.split("_".toRegex())
                        .dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                Locale(localeParts[0], localeParts.getOrElse(1) { "" })
            } else {
                Locale.getDefault()
            }
        }
    val defaultVatPercentage: BigDecimal
    val allowedVATPercentages: List<BigDecimal>
    val gratuityAmountMaxPercentage: String?
    val timeZoneId: TimeZoneId
    val cashDenominators: List<Long>?
    val cashDenominatorRoundingHint: Long
    val countryCallingCode: Int
    val enabledPaymentTypes: List<PaymentType>?
    val organizationUUID: String?
    val hasCashRegister: Boolean
    val isCashRegisterAdmin: Boolean
    val isCashRegisterOpen: Boolean
    val manualAppEvents: Map<String, String>?
    val betaFeatures: Set<String>?
    val imageUrlTemplate: String?
    val features: Set<String>?
    val organizationSettings: OrganizationSettings
    val isOwnerAccount: Boolean
    val access: Access
    var isNeedDocUpload: Boolean
    var isNeedKyc: Boolean
    val isShowAdvance: Boolean
    val isGetStartedList: Boolean
}
