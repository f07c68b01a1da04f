/*
 * Holds a fixed set of account, cash, tax, locale, feature and organization values, each set once
 * through the constructor and read back through a plain getter. Every field and its matching
 * constructor parameter carry the same upper-case key in their annotations, so a rename must
 * change the field, the parameter and both keys together. All fields are final except the two
 * flags with setters, which can change after construction. equals compares every field, while
 * hashCode covers all but two of them, so equal objects still hash alike.
 */
package com.zalsavel.android.auth.dto;

import androidx.annotation.Keep;

import com.zalsavel.android.annotations.FieldName;
import com.zalsavel.android.annotations.ParameterName;
import com.zalsavel.android.auth.model.CurrencyId;
import com.zalsavel.android.auth.model.TimeZoneId;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

@Keep
public final class UserInfoDto {
    @FieldName(name = "PUBLIC_NAME") private final String publicName;

    @FieldName(name = "USER_FULL_NAME") private final String username;

    /**
     * This and the other Boolean fields are boxed, so null is a third state distinct from false,
     * and unboxing a null getter result into a boolean throws NullPointerException.
     */
    @FieldName(name = "IS_OWNER_ACCOUNT") private final Boolean isOwnerAccount;

    /**
     * The constructor rejects null here, so getTimeZoneId never returns null; equals compares this
     * field by identity rather than with equals.
     */
    @FieldName(name = "TIME_ZONE_ID") private final TimeZoneId timeZoneId;

    /**
     * Stored as the very list the caller passed, with no copy, so later changes to that list show
     * through the getter, equals and hashCode.
     */
    @FieldName(name = "CASH_DENOMINATORS") private final List<Long> cashDenominators;

    @FieldName(name = "CURRENCY") private final CurrencyId currency;

    @FieldName(name = "IS_CASH_REGISTER_OPEN") private final Boolean isCashRegisterOpen;

    @FieldName(name = "HAS_CASH_REGISTER") private final Boolean hasCashRegister;

    @FieldName(name = "IS_CASH_REGISTER_ADMIN") private final Boolean isCashRegisterAdmin;

    @FieldName(name = "EMAIL_ADDRESS") private final String emailAddress;

    @FieldName(name = "IMAGE_URL_TEMPLATE") private final String imageUrlTemplate;

    @FieldName(name = "USES_VAT") private final Boolean isUsesVat;

    /**
     * BigDecimal equality counts scale, so 20 and 20.00 make two otherwise identical objects
     * unequal under equals and usually give them different hash codes.
     */
    @FieldName(name = "DEFAULT_VAT_PERCENTAGE") private final BigDecimal defaultVatPercentage;

    /**
     * Declared as List<BigDecimal> although the constructor accepts any list of a BigDecimal
     * subtype; see the cast in the constructor.
     */
    @FieldName(name = "ALLOWED_VAT_PERCENTAGES") private final List<BigDecimal> allowedVATPercentages;

    @FieldName(name = "TAX_CODES") private final List<TaxCodeDto> availableTaxCodes;

    @FieldName(name = "DEFAULT_TAX_CODE") private final String defaultTaxCode;

    @FieldName(name = "VAT_NUMBER") private final String vatNumber;

    /**
     * Boxed Long, so absence is null rather than 0; callers must check before unboxing.
     */
    @FieldName(name = "CASH_DENOMINATOR_ROUNDING_HINT") private final Long cashDenominatorRoundingHint;

    @FieldName(name = "COUNTRY_CALLING_CODE") private final Integer countryCallingCode;

    @FieldName(name = "TERMINAL_LOCALE") private final String terminalLocale;

    @FieldName(name = "COUNTRY_ID") private final String countryId;

    @FieldName(name = "BETA_FEATURES") private final Set<String> betaFeatures;

    @FieldName(name = "FEATURES") private final Set<String> features;

    @FieldName(name = "ACCESS") private final AccessDto access;

    @FieldName(name = "ORGANIZATION_SETTINGS") private final OrganizationSettingsDto organizationSettings;

    /**
     * Like timeZoneId, this is null-checked in the constructor and so is never null once the
     * object exists.
     */
    @FieldName(name = "USER_UUID") private final String userUUID;

    @FieldName(name = "ORGANIZATION_UUID") private final String organizationUUID;

    /**
     * Not final, unlike the other fields, so it can be replaced through setNeedKyc after
     * construction.
     */
    @FieldName(name = "NEED_KYC") private Boolean isNeedKyc;

    @FieldName(name = "NEEDS_DOC_UPLOAD") private Boolean isNeedDocUpload;

    @FieldName(name = "SHOW_ADVANCE") private final Boolean isShowAdvance;

    @FieldName(name = "ENABLED_PAYMENT_TYPES") private final List<String> enabledPaymentTypes;

    @FieldName(name = "HAS_GET_STARTED_LIST") private final Boolean isGetStartedList;

    /**
     * Kept as text rather than a number, so any parsing into a percentage is left to the caller.
     */
    @FieldName(name = "GRATUITY_AMOUNT_MAX_PERCENTAGE") private final String gratuityAmountMaxPercentage;

    /**
     * Stored by reference like the other collections; entries added to the caller's map later
     * appear here too.
     */
    @FieldName(name = "MANUAL_APP_EVENTS") private final Map<String, String> manualAppEvents;

    /**
     * Parameters are assigned in declaration order with no defensive copies; only timeZoneId and
     * userUUID are checked for null, and both checks run before any assignment, so a null in
     * either throws before a single field is set.
     */
    public UserInfoDto(@ParameterName(name = "PUBLIC_NAME") String publicName,
                       @ParameterName(name = "USER_FULL_NAME") String username,
                       @ParameterName(name = "IS_OWNER_ACCOUNT") Boolean isOwnerAccount,
                       @ParameterName(name = "TIME_ZONE_ID") TimeZoneId timeZoneId,
                       @ParameterName(name = "CASH_DENOMINATORS") List<Long> cashDenominators,
                       @ParameterName(name = "CURRENCY") CurrencyId currency,
                       @ParameterName(name = "IS_CASH_REGISTER_OPEN") Boolean isCashRegisterOpen,
                       @ParameterName(name = "HAS_CASH_REGISTER") Boolean hasCashRegister,
                       @ParameterName(name = "IS_CASH_REGISTER_ADMIN") Boolean isCashRegisterAdmin,
                       @ParameterName(name = "EMAIL_ADDRESS") String emailAddress,
                       @ParameterName(name = "IMAGE_URL_TEMPLATE") String imageUrlTemplate,
                       @ParameterName(name = "USES_VAT") Boolean isUsesVat,
                       @ParameterName(name = "DEFAULT_VAT_PERCENTAGE") BigDecimal defaultVatPercentage,
                       @ParameterName(name = "ALLOWED_VAT_PERCENTAGES") List<? extends BigDecimal> allowedVATPercentages,
                       @ParameterName(name = "TAX_CODES") List<TaxCodeDto> availableTaxCodes,
                       @ParameterName(name = "DEFAULT_TAX_CODE") String defaultTaxCode,
                       @ParameterName(name = "VAT_NUMBER") String vatNumber,
                       @ParameterName(name = "CASH_DENOMINATOR_ROUNDING_HINT") Long cashDenominatorRoundingHint,
                       @ParameterName(name = "COUNTRY_CALLING_CODE") Integer countryCallingCode,
                       @ParameterName(name = "TERMINAL_LOCALE") String terminalLocale,
                       @ParameterName(name = "COUNTRY_ID") String countryId,
                       @ParameterName(name = "BETA_FEATURES") Set<String> betaFeatures,
                       @ParameterName(name = "FEATURES") Set<String> features,
                       @ParameterName(name = "ACCESS") AccessDto access,
                       @ParameterName(name = "ORGANIZATION_SETTINGS") OrganizationSettingsDto organizationSettings,
                       @ParameterName(name = "USER_UUID") String userUUID,
                       @ParameterName(name = "ORGANIZATION_UUID") String organizationUUID,
                       @ParameterName(name = "NEED_KYC") Boolean isNeedKyc,
                       @ParameterName(name = "NEEDS_DOC_UPLOAD") Boolean isNeedDocUpload,
                       @ParameterName(name = "SHOW_ADVANCE") Boolean isShowAdvance,
                       @ParameterName(name = "ENABLED_PAYMENT_TYPES") List<String> enabledPaymentTypes,
                       @ParameterName(name = "HAS_GET_STARTED_LIST") Boolean isGetStartedList,
                       @ParameterName(name = "GRATUITY_AMOUNT_MAX_PERCENTAGE") String gratuityAmountMaxPercentage,
                       @ParameterName(name = "MANUAL_APP_EVENTS") Map<String, String> manualAppEvents) {
        // Throws with the given parameter name in the message when the argument is null, stopping
        // construction.
        Intrinsics.checkParameterIsNotNull(timeZoneId, "timeZoneId");
        Intrinsics.checkParameterIsNotNull(userUUID, "userUUID");
        this.publicName = publicName;
        this.username = username;
        this.isOwnerAccount = isOwnerAccount;
        this.timeZoneId = timeZoneId;
        this.cashDenominators = cashDenominators;
        this.currency = currency;
        this.isCashRegisterOpen = isCashRegisterOpen;
        this.hasCashRegister = hasCashRegister;
        this.isCashRegisterAdmin = isCashRegisterAdmin;
        this.emailAddress = emailAddress;
        this.imageUrlTemplate = imageUrlTemplate;
        this.isUsesVat = isUsesVat;
        this.defaultVatPercentage = defaultVatPercentage;
        // An unchecked cast of the wildcard list: no elements are converted or copied, so the
        // field holds the caller's list object as is.
        this.allowedVATPercentages = (List<BigDecimal>) allowedVATPercentages;
        this.availableTaxCodes = availableTaxCodes;
        this.defaultTaxCode = defaultTaxCode;
        this.vatNumber = vatNumber;
        this.cashDenominatorRoundingHint = cashDenominatorRoundingHint;
        this.countryCallingCode = countryCallingCode;
        this.terminalLocale = terminalLocale;
        this.countryId = countryId;
        this.betaFeatures = betaFeatures;
        this.features = features;
        this.access = access;
        this.organizationSettings = organizationSettings;
        this.userUUID = userUUID;
        this.organizationUUID = organizationUUID;
        this.isNeedKyc = isNeedKyc;
        this.isNeedDocUpload = isNeedDocUpload;
        this.isShowAdvance = isShowAdvance;
        this.enabledPaymentTypes = enabledPaymentTypes;
        this.isGetStartedList = isGetStartedList;
        this.gratuityAmountMaxPercentage = gratuityAmountMaxPercentage;
        this.manualAppEvents = manualAppEvents;
    }

    public final String getPublicName() {
        return this.publicName;
    }

    public final String getUsername() {
        return this.username;
    }

    public final Boolean isOwnerAccount() {
        return this.isOwnerAccount;
    }

    public final TimeZoneId getTimeZoneId() {
        return this.timeZoneId;
    }

    /**
     * Returns the stored list itself, not a copy; mutating it changes this object's equals and
     * hashCode results.
     */
    public final List<Long> getCashDenominators() {
        return this.cashDenominators;
    }

    public final CurrencyId getCurrency() {
        return this.currency;
    }

    public final Boolean isCashRegisterOpen() {
        return this.isCashRegisterOpen;
    }

    /**
     * Returns the boxed value as stored; null means the value was never supplied, not false.
     */
    public final Boolean getHasCashRegister() {
        return this.hasCashRegister;
    }

    public final Boolean isCashRegisterAdmin() {
        return this.isCashRegisterAdmin;
    }

    public final String getEmailAddress() {
        return this.emailAddress;
    }

    public final String getImageUrlTemplate() {
        return this.imageUrlTemplate;
    }

    public final Boolean isUsesVat() {
        return this.isUsesVat;
    }

    public final BigDecimal getDefaultVatPercentage() {
        return this.defaultVatPercentage;
    }

    /**
     * Same list object that was passed to the constructor, exposed as List<BigDecimal> through the
     * earlier cast.
     */
    public final List<BigDecimal> getAllowedVATPercentages() {
        return this.allowedVATPercentages;
    }

    public final List<TaxCodeDto> getAvailableTaxCodes() {
        return this.availableTaxCodes;
    }

    public final String getDefaultTaxCode() {
        return this.defaultTaxCode;
    }

    public final String getVatNumber() {
        return this.vatNumber;
    }

    public final Long getCashDenominatorRoundingHint() {
        return this.cashDenominatorRoundingHint;
    }

    public final Integer getCountryCallingCode() {
        return this.countryCallingCode;
    }

    public final String getTerminalLocale() {
        return this.terminalLocale;
    }

    public final String getCountryId() {
        return this.countryId;
    }

    public final Set<String> getBetaFeatures() {
        return this.betaFeatures;
    }

    public final Set<String> getFeatures() {
        return this.features;
    }

    public final AccessDto getAccess() {
        return this.access;
    }

    public final OrganizationSettingsDto getOrganizationSettings() {
        return this.organizationSettings;
    }

    /**
     * Never null, because the constructor rejects a null userUUID.
     */
    public final String getUserUUID() {
        return this.userUUID;
    }

    public final String getOrganizationUUID() {
        return this.organizationUUID;
    }

    public final Boolean isNeedKyc() {
        return this.isNeedKyc;
    }

    /**
     * Replaces the flag in place; because isNeedKyc feeds hashCode, calling this on an object
     * already stored in a hash-based set or map key changes its hash.
     */
    public final void setNeedKyc(Boolean isNeedKyc) {
        this.isNeedKyc = isNeedKyc;
    }

    public final Boolean isNeedDocUpload() {
        return this.isNeedDocUpload;
    }

    /**
     * Same effect as setNeedKyc: the new value also takes part in equals and hashCode from this
     * point on.
     */
    public final void setNeedDocUpload(Boolean isNeedDocUpload) {
        this.isNeedDocUpload = isNeedDocUpload;
    }

    public final Boolean isShowAdvance() {
        return this.isShowAdvance;
    }

    public final List<String> getEnabledPaymentTypes() {
        return this.enabledPaymentTypes;
    }

    public final Boolean isGetStartedList() {
        return this.isGetStartedList;
    }

    public final String getGratuityAmountMaxPercentage() {
        return this.gratuityAmountMaxPercentage;
    }

    public final Map<String, String> getManualAppEvents() {
        return this.manualAppEvents;
    }


    /**
     * The instanceof test also returns false for null; because the class is final, no subclass can
     * make the comparison asymmetric.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserInfoDto)) {
            return false;
        } else {
            UserInfoDto dto = (UserInfoDto)o;
            // Intrinsics.areEqual is a null-safe equals, so two null fields count as equal;
            // timeZoneId and currency instead use ==, which relies on equal values of those types
            // being the same instance. Lists compare element by element in order, so [5, 10] and
            // [10, 5] differ, while the two sets compare without regard to order.
            return Intrinsics.areEqual(dto.publicName, this.publicName) && Intrinsics.areEqual(dto.username, this.username) && Intrinsics.areEqual(dto.isOwnerAccount, this.isOwnerAccount) && dto.timeZoneId == this.timeZoneId && Intrinsics.areEqual(dto.cashDenominators, this.cashDenominators) && dto.currency == this.currency && Intrinsics.areEqual(dto.isCashRegisterOpen, this.isCashRegisterOpen) && Intrinsics.areEqual(dto.hasCashRegister, this.hasCashRegister) && Intrinsics.areEqual(dto.isCashRegisterAdmin, this.isCashRegisterAdmin) && Intrinsics.areEqual(dto.emailAddress, this.emailAddress) && Intrinsics.areEqual(dto.imageUrlTemplate, this.imageUrlTemplate) && Intrinsics.areEqual(dto.isUsesVat, this.isUsesVat) && Intrinsics.areEqual(dto.defaultVatPercentage, this.defaultVatPercentage) && Intrinsics.areEqual(dto.allowedVATPercentages, this.allowedVATPercentages) && Intrinsics.areEqual(dto.availableTaxCodes, this.availableTaxCodes) && Intrinsics.areEqual(dto.defaultTaxCode, this.defaultTaxCode) && Intrinsics.areEqual(dto.vatNumber, this.vatNumber) && Intrinsics.areEqual(dto.cashDenominatorRoundingHint, this.cashDenominatorRoundingHint) && Intrinsics.areEqual(dto.countryCallingCode, this.countryCallingCode) && Intrinsics.areEqual(dto.terminalLocale, this.terminalLocale) && Intrinsics.areEqual(dto.countryId, this.countryId) && Intrinsics.areEqual(dto.betaFeatures, this.betaFeatures) && Intrinsics.areEqual(dto.features, this.features) && Intrinsics.areEqual(dto.access, this.access) && Intrinsics.areEqual(dto.organizationSettings, this.organizationSettings) && Intrinsics.areEqual(dto.userUUID, this.userUUID) && Intrinsics.areEqual(dto.organizationUUID, this.organizationUUID) && Intrinsics.areEqual(dto.isNeedKyc, this.isNeedKyc) && Intrinsics.areEqual(dto.isNeedDocUpload, this.isNeedDocUpload) && Intrinsics.areEqual(dto.isShowAdvance, this.isShowAdvance) && Intrinsics.areEqual(dto.enabledPaymentTypes, this.enabledPaymentTypes) && Intrinsics.areEqual(dto.isGetStartedList, this.isGetStartedList) && Intrinsics.areEqual(dto.gratuityAmountMaxPercentage, this.gratuityAmountMaxPercentage) && Intrinsics.areEqual(dto.manualAppEvents, this.manualAppEvents);
        }
    }

    /**
     * Objects.hash folds the listed fields, with null hashing as 0; username and isOwnerAccount
     * are left out, which still keeps equal objects hashing alike but makes objects that differ
     * only in those two fields share a hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.publicName, this.timeZoneId, this.cashDenominators, this.currency, this.isCashRegisterOpen, this.hasCashRegister, this.isCashRegisterAdmin, this.emailAddress, this.imageUrlTemplate, this.isUsesVat, this.defaultVatPercentage, this.allowedVATPercentages, this.availableTaxCodes, this.defaultTaxCode, this.vatNumber, this.cashDenominatorRoundingHint, this.countryCallingCode, this.terminalLocale, this.countryId, this.betaFeatures, this.features, this.access, this.organizationSettings, this.userUUID, this.organizationUUID, this.isNeedKyc, this.isNeedDocUpload, this.isShowAdvance, this.enabledPaymentTypes, this.isGetStartedList, this.gratuityAmountMaxPercentage, this.manualAppEvents);
    }

    /**
     * This and each following static method takes no arguments and has an empty body, one per
     * field, in alphabetical order by field name; calling any of them has no effect on state.
     */
    public static void access$annotations() {
    }

    public static void allowedVATPercentages$annotations() {
    }

    public static void availableTaxCodes$annotations() {
    }

    public static void betaFeatures$annotations() {
    }

    public static void cashDenominatorRoundingHint$annotations() {
    }

    public static void cashDenominators$annotations() {
    }

    public static void countryCallingCode$annotations() {
    }

    public static void countryId$annotations() {
    }

    public static void currency$annotations() {
    }

    public static void defaultTaxCode$annotations() {
    }

    public static void defaultVatPercentage$annotations() {
    }

    public static void emailAddress$annotations() {
    }

    public static void enabledPaymentTypes$annotations() {
    }

    public static void features$annotations() {
    }

    public static void gratuityAmountMaxPercentage$annotations() {
    }

    public static void hasCashRegister$annotations() {
    }

    public static void imageUrlTemplate$annotations() {
    }

    public static void isCashRegisterAdmin$annotations() {
    }

    public static void isCashRegisterOpen$annotations() {
    }

    public static void isGetStartedList$annotations() {
    }

    public static void isNeedDocUpload$annotations() {
    }

    public static void isNeedKyc$annotations() {
    }

    public static void isOwnerAccount$annotations() {
    }

    public static void isShowAdvance$annotations() {
    }

    public static void isUsesVat$annotations() {
    }

    public static void manualAppEvents$annotations() {
    }

    public static void organizationSettings$annotations() {
    }

    public static void organizationUUID$annotations() {
    }

    public static void publicName$annotations() {
    }

    public static void terminalLocale$annotations() {
    }

    public static void timeZoneId$annotations() {
    }

    public static void userUUID$annotations() {
    }

    public static void username$annotations() {
    }

    public static void vatNumber$annotations() {
    }

}
