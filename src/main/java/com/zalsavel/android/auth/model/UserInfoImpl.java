/*
 * Holds one signed-in user's account, cash register, VAT, tax, feature and organization data as an
 * immutable value (apart from the two KYC/document flags), and moves it across Android process or
 * component boundaries as a Parcelable. writeToParcel writes the fields in a fixed order, and
 * fromParcel reads them back in exactly that order. Enum values travel as strings and are matched
 * back to constants. Collections travel as arrays or lists and are rebuilt as lists or sets. The
 * Parcel constructor and the CREATOR both rebuild through fromParcel, then copy the result into a
 * new instance, so any field added must be handled in the constructor, both parcel methods, equals
 * and hashCode together.
 */
package com.zalsavel.android.auth.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Implementation class of {@link UserInfo}
 *
 * @param publicName Public name for user
 * @param username   Username of the user
 *
 * @param isOwnerAccount    True if user account is the owner account.
 * @param timeZoneId        Timezone for the user.
 * @param cashDenominators  List of cash denominators.
 * @param currency          Currency id.
 * @param isCashRegisterOpen True if user account has open cash register.
 * @param hasCashRegister    Return if cash register is supported
 * @param isCashRegisterAdmin True if user account is cash register admin.
 * @param emailAddress       Users email address
 * @param imageUrlTemplate   Template for the image url
 * @param isUsesVat          true if VAT is used else false.
 * @param defaultVatPercentage default VAT percentage
 * @param allowedVATPercentages List of allowed VAT percentages
 * @param availableTaxCodes available TaxCodes
 * @param defaultTaxCode default TaxCode id
 * @param vatNumber          current VatNumber
 * @param cashDenominatorRoundingHint  rounding hint for cash denominators
 * @param countryCallingCode country calling code
 * @param terminalLocaleString string representation of Locale.
 * @param betaFeatures  beta features
 * @param features available features
 * @param access users access
 * @param organizationSettings organization settings
 * @param isNeedKyc true if KYC is needed
 * @param isNeedDocUpload true if document upload is needed
 * @param isShowAdvance need to show advance
 * @param enabledPaymentTypes list of payment types available for the user
 * @param isGetStartedList need to show get started list
 * @param gratuityAmountMaxPercentage users gratuity setting
 * @param manualAppEvents manual app events
 *
 */
public final class UserInfoImpl implements UserInfo {

    /**
     * Android looks up a public static field named CREATOR to rebuild parcelled instances, so this
     * field must keep that exact name. The marker constructor is used only to reach the private
     * no-argument constructor.
     */
    public static final CREATOR CREATOR = new CREATOR(null);
    private final String publicName;
    private final String username;
    private final boolean isOwnerAccount;
    private final TimeZoneId timeZoneId;
    private final List<Long> cashDenominators;
    private final CurrencyId currency;
    private final boolean isCashRegisterOpen;
    private final boolean hasCashRegister;
    private final boolean isCashRegisterAdmin;
    private final String emailAddress;
    private final String imageUrlTemplate;
    private final boolean isUsesVat;
    private final BigDecimal defaultVatPercentage;
    private final List<BigDecimal> allowedVATPercentages;
    private final List<TaxCodeImpl> availableTaxCodes;
    private final String defaultTaxCode;
    private final String vatNumber;
    private final long cashDenominatorRoundingHint;
    private final int countryCallingCode;
    private final String terminalLocaleString;
    private final CountryId countryId;
    private final AccessImpl access;
    private final Set<String> betaFeatures;
    private final Set<String> features;
    private final String userUUID;
    private final String organizationUUID;
    /**
     * Only this field and isNeedDocUpload are not final; their setters change them after
     * construction, which also changes equals and hashCode results for the same instance.
     */
    private boolean isNeedKyc;
    private boolean isNeedDocUpload;
    private final boolean isShowAdvance;
    private final List<PaymentType> enabledPaymentTypes;
    private final boolean isGetStartedList;
    private final String gratuityAmountMaxPercentage;
    private final OrganizationSettingsImpl organizationSettings;
    private final Map<String, String> manualAppEvents;

    /**
     * Stores every argument as given, without copying. Lists, sets and the map stay shared with
     * the caller, so a later change to them through the caller's reference is visible here.
     */
    public UserInfoImpl(String publicName, String username, boolean isOwnerAccount, TimeZoneId timeZoneId, List<Long> cashDenominators, CurrencyId currency, boolean isCashRegisterOpen, boolean hasCashRegister, boolean isCashRegisterAdmin, String emailAddress, String imageUrlTemplate,
                        boolean isUsesVat, BigDecimal defaultVatPercentage, List<? extends BigDecimal> allowedVATPercentages,
                        List<TaxCodeImpl> availableTaxCodes, String defaultTaxCode, String vatNumber, long cashDenominatorRoundingHint,
                        int countryCallingCode, String terminalLocaleString, CountryId countryId, Set<String> betaFeatures, Set<String> features, AccessImpl access, OrganizationSettingsImpl organizationSettings, String userUUID, String organizationUUID,
                        boolean isNeedKyc, boolean isNeedDocUpload, boolean isShowAdvance, List<? extends PaymentType> enabledPaymentTypes,
                        boolean isGetStartedList, String gratuityAmountMaxPercentage, Map<String, String> manualAppEvents) {
        // Throws at once if any of these non-nullable references is null. The nullable ones, such
        // as publicName, countryId, access or manualAppEvents, pass through unchecked, and
        // writeToParcel and fromParcel handle them as possibly null.
        Intrinsics.checkParameterIsNotNull(timeZoneId, "timeZoneId");
        Intrinsics.checkParameterIsNotNull(cashDenominators, "cashDenominators");
        Intrinsics.checkParameterIsNotNull(currency, "currency");
        Intrinsics.checkParameterIsNotNull(allowedVATPercentages, "allowedVATPercentages");
        Intrinsics.checkParameterIsNotNull(availableTaxCodes, "availableTaxCodes");
        Intrinsics.checkParameterIsNotNull(betaFeatures, "betaFeatures");
        Intrinsics.checkParameterIsNotNull(features, "features");
        Intrinsics.checkParameterIsNotNull(userUUID, "userUUID");
        Intrinsics.checkParameterIsNotNull(enabledPaymentTypes, "enabledPaymentTypes");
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
        // Narrows the wildcard type with an unchecked cast so it can be stored as
        // List<BigDecimal>; the list object itself is kept.
        this.allowedVATPercentages = (List<BigDecimal>) allowedVATPercentages;
        this.availableTaxCodes = availableTaxCodes;
        this.defaultTaxCode = defaultTaxCode;
        this.vatNumber = vatNumber;
        this.cashDenominatorRoundingHint = cashDenominatorRoundingHint;
        this.countryCallingCode = countryCallingCode;
        this.terminalLocaleString = terminalLocaleString;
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
        this.enabledPaymentTypes = (List<PaymentType>) enabledPaymentTypes;
        this.isGetStartedList = isGetStartedList;
        this.gratuityAmountMaxPercentage = gratuityAmountMaxPercentage;
        this.manualAppEvents = manualAppEvents;
    }

    /**
     * A Java constructor must call this(...) as its first statement, so all fields are read by the
     * static helper and then copied through the private copy constructor.
     */
    public UserInfoImpl(Parcel parcel) {
        this(fromParcel(parcel));
    }

    // Copies every value of an instance read from a parcel
    private UserInfoImpl(UserInfoImpl source) {
        this(source.publicName, source.username, source.isOwnerAccount, source.timeZoneId, source.cashDenominators,
                source.currency, source.isCashRegisterOpen, source.hasCashRegister, source.isCashRegisterAdmin,
                source.emailAddress, source.imageUrlTemplate, source.isUsesVat, source.defaultVatPercentage,
                source.allowedVATPercentages, source.availableTaxCodes, source.defaultTaxCode, source.vatNumber,
                source.cashDenominatorRoundingHint, source.countryCallingCode, source.terminalLocaleString,
                source.countryId, source.betaFeatures, source.features, source.access, source.organizationSettings,
                source.userUUID, source.organizationUUID, source.isNeedKyc, source.isNeedDocUpload,
                source.isShowAdvance, source.enabledPaymentTypes, source.isGetStartedList,
                source.gratuityAmountMaxPercentage, source.manualAppEvents);
    }

    /**
     * Delegates to the interface's default implementation and passes this instance, so the result
     * depends on this object's own getters.
     */
    @Override public Locale getTerminalLocale() {
        return UserInfo.DefaultImpls.getTerminalLocale(this);
    }

    @Override public String getPublicName() {
        return publicName;
    }

    @Override public String getUsername() {
        return username;
    }

    @Override public boolean isOwnerAccount() {
        return isOwnerAccount;
    }

    @Override public TimeZoneId getTimeZoneId() {
        return timeZoneId;
    }

    @Override public List<Long> getCashDenominators() {
        return cashDenominators;
    }

    @Override public CurrencyId getCurrency() {
        return currency;
    }

    @Override public boolean isCashRegisterOpen() {
        return isCashRegisterOpen;
    }

    @Override public boolean getHasCashRegister() {
        return hasCashRegister;
    }

    @Override public boolean isCashRegisterAdmin() {
        return isCashRegisterAdmin;
    }

    @Override public String getEmailAddress() {
        return emailAddress;
    }

    @Override public String getImageUrlTemplate() {
        return imageUrlTemplate;
    }

    @Override public boolean isUsesVat() {
        return isUsesVat;
    }

    @Override public BigDecimal getDefaultVatPercentage() {
        return defaultVatPercentage;
    }

    @Override public List<BigDecimal> getAllowedVATPercentages() {
        return allowedVATPercentages;
    }

    @Override public List<TaxCodeImpl> getAvailableTaxCodes() {
        return availableTaxCodes;
    }

    @Override public String getDefaultTaxCode() {
        return defaultTaxCode;
    }

    @Override public String getVatNumber() {
        return vatNumber;
    }

    @Override public long getCashDenominatorRoundingHint() {
        return cashDenominatorRoundingHint;
    }

    @Override public int getCountryCallingCode() {
        return countryCallingCode;
    }

    @Override public String getTerminalLocaleString() {
        return terminalLocaleString;
    }

    @Override public CountryId getCountryId() {
        return countryId;
    }

    @Override public Set<String> getBetaFeatures() {
        return betaFeatures;
    }

    @Override public Set<String> getFeatures() {
        return features;
    }

    @Override public AccessImpl getAccess() {
        return access;
    }

    @Override public OrganizationSettingsImpl getOrganizationSettings() {
        return organizationSettings;
    }

    @Override public String getUserUUID() {
        return userUUID;
    }

    @Override public String getOrganizationUUID() {
        return organizationUUID;
    }

    @Override public boolean isNeedKyc() {
        return isNeedKyc;
    }

    /**
     * Changes state that equals, hashCode and writeToParcel all read, so an instance used as a
     * hash key must not have this flag changed while it is stored.
     */
    @Override public void setNeedKyc(boolean needKyc) {
        isNeedKyc = needKyc;
    }

    @Override public boolean isNeedDocUpload() {
        return isNeedDocUpload;
    }

    @Override public void setNeedDocUpload(boolean needDocUpload) {
        isNeedDocUpload = needDocUpload;
    }

    @Override public boolean isShowAdvance() {
        return isShowAdvance;
    }

    @Override public List<PaymentType> getEnabledPaymentTypes() {
        return enabledPaymentTypes;
    }

    @Override public boolean isGetStartedList() {
        return isGetStartedList;
    }

    @Override public String getGratuityAmountMaxPercentage() {
        return gratuityAmountMaxPercentage;
    }

    @Override public Map<String, String> getManualAppEvents() {
        return manualAppEvents;
    }

    /**
     * Writes fields in the exact order fromParcel reads them; reordering, adding or removing a
     * write without the matching read shifts every later value and corrupts the rebuilt object.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        Intrinsics.checkParameterIsNotNull(dest, "parcel");
        dest.writeString(getPublicName());
        dest.writeString(getUsername());
        // Booleans travel as one byte, 1 or 0; the reader treats any non-zero byte as true.
        dest.writeByte(isOwnerAccount() ? (byte) 1 : (byte) 0);
        // The time zone travels as its string id, not its enum name, and fromParcel searches
        // TimeZoneId.values() for a matching getStringId().
        dest.writeString(getTimeZoneId().getStringId());
        // Unboxes the Long list into a primitive array, so a null element would throw a
        // NullPointerException here; for example, [5, 10, 20] is written as a three-element long
        // array.
        dest.writeLongArray(CollectionsKt.toLongArray(getCashDenominators()));
        // The currency is sent by enum constant name and matched back by name, so renaming a
        // CurrencyId constant breaks parcels written before the rename.
        dest.writeString(getCurrency().name());
        dest.writeByte(isCashRegisterOpen() ? (byte) 1 : (byte) 0);
        dest.writeByte(getHasCashRegister() ? (byte) 1 : (byte) 0);
        dest.writeByte(isCashRegisterAdmin() ? (byte) 1 : (byte) 0);
        dest.writeString(getEmailAddress());
        dest.writeString(getImageUrlTemplate());
        dest.writeByte(isUsesVat() ? (byte) 1 : (byte) 0);
        BigDecimal defaultVatPercentage = getDefaultVatPercentage();
        // Written as the BigDecimal's string form, or null when absent. For example, 25.00 becomes
        // "25.00", and new BigDecimal("25.00") restores both the value and the scale of 2.
        dest.writeString(defaultVatPercentage != null ? defaultVatPercentage.toString() : null);
        // Writes the BigDecimal values as generic list items, which fromParcel reads with readList
        // into a fresh ArrayList.
        dest.writeList(getAllowedVATPercentages());
        // Each tax code writes itself through its own Parcelable code, and createTypedArrayList
        // with TaxCodeImpl.CREATOR reads it back.
        dest.writeTypedList(getAvailableTaxCodes());
        dest.writeString(getDefaultTaxCode());
        dest.writeString(getVatNumber());
        dest.writeLong(getCashDenominatorRoundingHint());
        dest.writeInt(getCountryCallingCode());
        dest.writeString(getTerminalLocaleString());
        CountryId countryId = getCountryId();
        // A null country id is written as a null string so the reader can restore null instead of
        // failing the enum lookup.
        dest.writeString(countryId != null ? countryId.name() : null);
        // Sets are flattened to lists for the parcel and turned back into sets on read, so
        // duplicates cannot appear and element order follows this set's iteration order.
        dest.writeStringList(CollectionsKt.toList(getBetaFeatures()));
        dest.writeStringList(CollectionsKt.toList(getFeatures()));
        // Nested Parcelables, possibly null, are written with their class name, so the reader
        // needs a class loader that can load AccessImpl and OrganizationSettingsImpl.
        dest.writeParcelable(getAccess(), flags);
        dest.writeParcelable(getOrganizationSettings(), flags);
        dest.writeString(getUserUUID());
        dest.writeString(getOrganizationUUID());
        dest.writeByte(isNeedKyc() ? (byte) 1 : (byte) 0);
        dest.writeByte(isNeedDocUpload() ? (byte) 1 : (byte) 0);
        dest.writeByte(isShowAdvance() ? (byte) 1 : (byte) 0);
        List<PaymentType> enabledPaymentTypes = getEnabledPaymentTypes();
        // Presizes the list with the collection's size, or 10 if it were not a Collection, and
        // stores each payment type as its toString() text.
        Collection<String> arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(enabledPaymentTypes, 10));
        for (PaymentType it : enabledPaymentTypes) {
            arrayList.add(it.toString());
        }
        // fromParcel turns each of these strings back with PaymentType.valueOf, so the text
        // written must equal a constant's name or reading throws IllegalArgumentException.
        dest.writeStringList((List) arrayList);
        dest.writeByte(isGetStartedList() ? (byte) 1 : (byte) 0);
        dest.writeString(getGratuityAmountMaxPercentage());
        // The last value written, so it is the last one read; new fields appended after it must be
        // appended after the readHashMap call as well.
        dest.writeMap(getManualAppEvents());
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override public int describeContents() {
        return 0;
    }

    /**
     * Compares field by field. Enum fields use == and the rest use null-tolerant
     * Intrinsics.areEqual. List fields are order-sensitive, so cash denominators [1, 2] and [2, 1]
     * differ, while the feature sets compare regardless of order. manualAppEvents is not compared.
     */
    @Override public boolean equals(Object other) {
        return other instanceof UserInfoImpl && Intrinsics.areEqual(((UserInfoImpl) other).getPublicName(), getPublicName())
                && Intrinsics.areEqual(((UserInfoImpl) other).getUsername(), getUsername())
                && ((UserInfoImpl) other).isOwnerAccount() == isOwnerAccount()
                && ((UserInfoImpl) other).getTimeZoneId() == getTimeZoneId()
                && Intrinsics.areEqual(((UserInfoImpl) other).getCashDenominators(), getCashDenominators())
                && ((UserInfoImpl) other).getCurrency() == getCurrency()
                && ((UserInfoImpl) other).isCashRegisterOpen() == isCashRegisterOpen()
                && ((UserInfoImpl) other).getHasCashRegister() == getHasCashRegister()
                && ((UserInfoImpl) other).isCashRegisterAdmin() == isCashRegisterAdmin()
                && Intrinsics.areEqual(((UserInfoImpl) other).getEmailAddress(), getEmailAddress())
                && Intrinsics.areEqual(((UserInfoImpl) other).getImageUrlTemplate(), getImageUrlTemplate())
                && ((UserInfoImpl) other).isUsesVat() == isUsesVat()
                && Intrinsics.areEqual(((UserInfoImpl) other).getDefaultVatPercentage(), getDefaultVatPercentage())
                && Intrinsics.areEqual(((UserInfoImpl) other).getAllowedVATPercentages(), getAllowedVATPercentages())
                && Intrinsics.areEqual(((UserInfoImpl) other).getAvailableTaxCodes(), getAvailableTaxCodes())
                && Intrinsics.areEqual(((UserInfoImpl) other).getDefaultTaxCode(), getDefaultTaxCode())
                && Intrinsics.areEqual(((UserInfoImpl) other).getVatNumber(), getVatNumber())
                && ((UserInfoImpl) other).getCashDenominatorRoundingHint() == getCashDenominatorRoundingHint()
                && ((UserInfoImpl) other).getCountryCallingCode() == getCountryCallingCode()
                && Intrinsics.areEqual(((UserInfoImpl) other).getTerminalLocaleString(), getTerminalLocaleString())
                && ((UserInfoImpl) other).getCountryId() == getCountryId()
                && Intrinsics.areEqual(((UserInfoImpl) other).getBetaFeatures(), getBetaFeatures())
                && Intrinsics.areEqual(((UserInfoImpl) other).getFeatures(), getFeatures())
                && Intrinsics.areEqual(((UserInfoImpl) other).getAccess(), getAccess())
                && Intrinsics.areEqual(((UserInfoImpl) other).getOrganizationSettings(), getOrganizationSettings())
                && Intrinsics.areEqual(((UserInfoImpl) other).getUserUUID(), getUserUUID())
                && Intrinsics.areEqual(((UserInfoImpl) other).getOrganizationUUID(), getOrganizationUUID())
                && ((UserInfoImpl) other).isNeedKyc() == isNeedKyc()
                && ((UserInfoImpl) other).isNeedDocUpload() == isNeedDocUpload()
                && ((UserInfoImpl) other).isShowAdvance() == isShowAdvance()
                && Intrinsics.areEqual(((UserInfoImpl) other).getEnabledPaymentTypes(), getEnabledPaymentTypes())
                && ((UserInfoImpl) other).isGetStartedList() == isGetStartedList()
                && Intrinsics.areEqual(((UserInfoImpl) other).getGratuityAmountMaxPercentage(), getGratuityAmountMaxPercentage());
    }

    /**
     * Hashes the same fields equals compares, in declaration order, so equal instances get equal
     * hashes. Booleans, the long and the int are boxed before hashing, and manualAppEvents is left
     * out here too.
     */
    @Override public int hashCode() {
        return Objects.hash(
                getPublicName(),
                getUsername(),
                isOwnerAccount(),
                getTimeZoneId(),
                getCashDenominators(),
                getCurrency(),
                isCashRegisterOpen(),
                getHasCashRegister(),
                isCashRegisterAdmin(),
                getEmailAddress(),
                getImageUrlTemplate(),
                isUsesVat(),
                getDefaultVatPercentage(),
                getAllowedVATPercentages(),
                getAvailableTaxCodes(),
                getDefaultTaxCode(),
                getVatNumber(),
                getCashDenominatorRoundingHint(),
                getCountryCallingCode(),
                getTerminalLocaleString(),
                getCountryId(),
                getBetaFeatures(),
                getFeatures(),
                getAccess(),
                getOrganizationSettings(),
                getUserUUID(),
                getOrganizationUUID(),
                isNeedKyc(),
                isNeedDocUpload(),
                isShowAdvance(),
                getEnabledPaymentTypes(),
                isGetStartedList(),
                getGratuityAmountMaxPercentage()
        );
    }

    /**
     * Reads values in the same order writeToParcel writes them and validates each required enum or
     * value as it goes. The first missing or unknown value throws, so a partly read or mismatched
     * parcel produces an exception rather than an object.
     */
    private static UserInfoImpl fromParcel(Parcel parcel) {
        Intrinsics.checkParameterIsNotNull(parcel, "parcel");
        String publicName = parcel.readString();
        String username = parcel.readString();
        // Any non-zero byte counts as true; writeToParcel only ever writes 1 or 0.
        boolean isOwnerAccount = parcel.readByte() != (byte) 0;
        String timeZoneIdString = parcel.readString();
        TimeZoneId timeZoneId = null;
        // Linear search for the TimeZoneId whose string id equals the text read; a null or unknown
        // id leaves timeZoneId null and triggers the exception below.
        for (TimeZoneId it : TimeZoneId.values()) {
            if (Intrinsics.areEqual(it.getStringId(), timeZoneIdString)) {
                timeZoneId = it;
                break;
            }
        }
        if (timeZoneId == null) {
            throw new NoSuchElementException("Array contains no element matching the predicate.");
        }
        // Throws NullPointerException if the array was written as null. writeToParcel always
        // writes a non-null array, so this only fires on a parcel from elsewhere.
        long[] cashDenominatorArray = parcel.createLongArray();
        if (cashDenominatorArray == null) {
            Intrinsics.throwNpe();
        }
        Intrinsics.checkExpressionValueIsNotNull(cashDenominatorArray, "parcel.createLongArray()!!");
        // Boxes the primitive array into a List<Long> in the same order, for example [5, 10, 20].
        List longList = ArraysKt.toList(cashDenominatorArray);
        CurrencyId currencyId = null;
        String currency = parcel.readString();
        // Matches the currency by enum constant name; an unknown or null name makes the lookup
        // fail and throws NoSuchElementException.
        for (CurrencyId it : CurrencyId.values()) {
            if (Intrinsics.areEqual(it.name(), currency)) {
                currencyId = it;
                break;
            }
        }
        if (currencyId == null) {
            throw new NoSuchElementException("Array contains no element matching the predicate.");
        }

        boolean isCashRegisterOpen = parcel.readByte() != (byte) 0;
        boolean hasCashRegister = parcel.readByte() != (byte) 0;
        boolean isCashRegisterAdmin = parcel.readByte() != (byte) 0;
        String emailAddress = parcel.readString();
        String imageUrlTemplate = parcel.readString();
        boolean isUsesVat = parcel.readByte() != (byte) 0;
        BigDecimal defaultVatPercentage = null;
        String defaultVatString = parcel.readString();
        // A null string means no default VAT was written, so the field stays null; otherwise the
        // text is parsed, which also accepts the exponent form that BigDecimal.toString can
        // produce, such as "1E+3".
        if (defaultVatString != null) {
            defaultVatPercentage = new BigDecimal(defaultVatString);
        }
        List allowedVATPercentages = new ArrayList();
        // Fills the fresh list in place; BigDecimal's class loader is passed for reading the
        // elements.
        parcel.readList(allowedVATPercentages, BigDecimal.class.getClassLoader());
        Unit unit = Unit.INSTANCE;
        List availableTaxCodes;
        // A null list read from the parcel becomes an empty list, because the constructor rejects
        // null availableTaxCodes.
        ArrayList taxCodeList = parcel.createTypedArrayList(TaxCodeImpl.CREATOR);
        if (taxCodeList == null) {
            availableTaxCodes = CollectionsKt.emptyList();
        } else {
            availableTaxCodes = taxCodeList;
        }
        String defaultTaxCode = parcel.readString();
        String vatNumber = parcel.readString();
        long cashDenominatorRoundingHint = parcel.readLong();
        int countryCallingCode = parcel.readInt();
        String terminalLocaleString = parcel.readString();
        String countryIdString = parcel.readString();
        CountryId countryId = null;
        // A missing country id is written as null and read back as null
        if (countryIdString != null) {
            // Unlike the time zone and currency, this enum search only runs for a non-null name; a
            // non-null name that matches no constant still throws.
            for (CountryId it : CountryId.values()) {
                if (Intrinsics.areEqual(it.name(), countryIdString)) {
                    countryId = it;
                    break;
                }
            }
            if (countryId == null) {
                throw new NoSuchElementException("Array contains no element matching the predicate.");
            }
        }

        // Both feature lists must be present because the constructor rejects null sets; toSet also
        // drops duplicate names, so ["a", "a", "b"] becomes a two-element set.
        ArrayList betaFeatureList = parcel.createStringArrayList();
        if (betaFeatureList == null) {
            Intrinsics.throwNpe();
        }
        Intrinsics.checkExpressionValueIsNotNull(betaFeatureList, "parcel.createStringArrayList()!!");
        Set betaFeatures = CollectionsKt.toSet(betaFeatureList);
        ArrayList featureList = parcel.createStringArrayList();
        if (featureList == null) {
            Intrinsics.throwNpe();
        }
        Intrinsics.checkExpressionValueIsNotNull(featureList, "parcel.createStringArrayList()!!");
        Set features = CollectionsKt.toSet(featureList);
        // Either nested object may come back null, since writeParcelable accepts null and the
        // constructor does not check these two.
        AccessImpl access = parcel.readParcelable(Access.class.getClassLoader());
        OrganizationSettingsImpl organizationSettings = parcel.readParcelable(OrganizationSettings.class.getClassLoader());
        String userUUID = parcel.readString();
        // userUUID is the one required string; reading null throws IllegalArgumentException
        // instead of letting the constructor's null check fire later.
        if (userUUID == null) {
            throw new IllegalArgumentException("Required value was null.".toString());
        }
        String organizationUUID = parcel.readString();
        boolean isNeedKyc = parcel.readByte() != (byte) 0;
        boolean isNeedDocUpload = parcel.readByte() != (byte) 0;
        boolean isShowAdvance = parcel.readByte() != (byte) 0;
        List enabledPaymentTypes;
        // A null list gives an empty list of payment types. Otherwise each name is turned into a
        // constant with PaymentType.valueOf, which throws IllegalArgumentException for an unknown
        // name, and the original order is kept.
        ArrayList paymentTypeNames = parcel.createStringArrayList();
        if (paymentTypeNames != null) {
            Iterable<String> iterable = (Iterable<String>) paymentTypeNames;
            Collection arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
            for (String name : iterable) {
                arrayList.add(PaymentType.valueOf(name));
            }
            enabledPaymentTypes = (List) arrayList;
        } else {
            enabledPaymentTypes = CollectionsKt.emptyList();
        }
        boolean isGetStartedList = parcel.readByte() != (byte) 0;
        String gratuityAmountMaxPercentage = parcel.readString();
        // Reads the map written last, using the system class loader for keys and values; a null
        // map written by writeMap comes back null.
        Map manualAppEvents = (Map) parcel.readHashMap(ClassLoader.getSystemClassLoader());
        // Builds an intermediate instance, which the Parcel constructor then copies field by field
        // into the object being constructed.
        return new UserInfoImpl(publicName, username, isOwnerAccount, timeZoneId, longList, currencyId,
                isCashRegisterOpen, hasCashRegister, isCashRegisterAdmin, emailAddress, imageUrlTemplate,
                isUsesVat, defaultVatPercentage, allowedVATPercentages, availableTaxCodes, defaultTaxCode,
                vatNumber, cashDenominatorRoundingHint, countryCallingCode, terminalLocaleString, countryId,
                betaFeatures, features, access, organizationSettings, userUUID, organizationUUID, isNeedKyc, isNeedDocUpload,
                isShowAdvance, enabledPaymentTypes, isGetStartedList, gratuityAmountMaxPercentage, manualAppEvents);
    }

    /**
     * Creator that Android calls when it unparcels this type, either directly or as a nested value
     * or array element.
     */
    public static final class CREATOR implements Parcelable.Creator<UserInfoImpl> {
        private CREATOR() {
        }

        public CREATOR(DefaultConstructorMarker marker) {
            this();
        }

        @Override
        public UserInfoImpl createFromParcel(Parcel parcel) {
            Intrinsics.checkParameterIsNotNull(parcel, "parcel");
            return new UserInfoImpl(parcel);
        }

        @Override
        public UserInfoImpl[] newArray(int size) {
            // Returns an array of the requested size filled with nulls, for the framework to fill
            // when it reads parcelled arrays.
            return new UserInfoImpl[size];
        }
    }
}
