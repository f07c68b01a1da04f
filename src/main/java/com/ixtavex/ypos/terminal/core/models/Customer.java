/*
 * Holds a customer record read with Gson and turns its nullable fields into values ready for
 * display. The phone-aware name getter and the name-only getter share one private fallback chain,
 * which ends in a localized placeholder. The other getters put localized text, zero or a
 * placeholder group name in place of empty data. Localized text comes either from a passed Context
 * or from DeviceUtils.
 */
package com.ixtavex.ypos.terminal.core.models;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.Utilities;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class Customer {

    /**
     * Verification states read from JSON as the strings "1" to "3"; each carries the string
     * resource id used to show it.
     */
    public enum IdentityVerificationStatus {
        @SerializedName(value = "1") NOT_VERIFIED(R.string.user_identity_not_verified),
        @SerializedName(value = "2") PENDING_VERIFICATION(R.string.user_identity_verification_in_progress),
        @SerializedName(value = "3") VERIFIED(R.string.user_identity_verified),
        ;

        public final int nameResId;

        IdentityVerificationStatus(final int nameResId) {this.nameResId = nameResId;}
    }

    private static final String NO_CUSTOMER = "No Customer";

    private static final String NAMELESS_CUSTOMER = "Nameless";

    public String                       customerId;
    public String                       firstName;
    public String                       lastName;
    public Gender                       sex;
    public String                       cardNo;
    public String                       phoneNumber;
    public String                       email;
    public List<CustomerGroup>          groups;
    public String                       imageId;
    public IdentityVerificationStatus   identityVerificationStatus;
    /**
     * Nullable totals: read this and totalSpent through getPointsEarnedSafe and getTotalSpentSafe,
     * which turn null into zero.
     */
    public Integer pointsEarned;

    /**
     * JSON supplies this value under the key TotalSpend, not under the field name.
     */
    @SerializedName(value = "TotalSpend")
    public BigDecimal totalSpent;

    public DateTime              birthDate;

    public String getFullNameOrPhoneSafe() { return getFullNameOrPhoneSafeInternal(true); }

    public String getFullNameSafe() { return getFullNameOrPhoneSafeInternal(false); }

    /**
     * Picks the first available of: first and last name joined by a space, first name alone, last
     * name alone, the phone (only when usePhone is set), then the localized no_name text. Example:
     * firstName "Ann" with an empty lastName gives "Ann"; with both names empty and phone "555" it
     * gives "555" when usePhone is set and the no_name text when it is not.
     */
    private String getFullNameOrPhoneSafeInternal(boolean usePhone) {
        if (!TextUtils.isEmpty( this.firstName )) {
            if (!TextUtils.isEmpty( this.lastName )) {
                return this.firstName + " " + this.lastName;
            }
            return this.firstName;
        }

        if (!TextUtils.isEmpty( this.lastName )) {
            return this.lastName;
        }


        if (usePhone && !TextUtils.isEmpty( this.phoneNumber )) {
            return this.phoneNumber;
        }

        return DeviceUtils.getString( R.string.no_name );
    }

    /**
     * A null customer gives the fixed English text "No Customer", not the localized no_name text.
     */
    public static String getFullNameOrPhoneSafe(Customer customer) {
        return customer == null ? NO_CUSTOMER : customer.getFullNameOrPhoneSafe();
    }

    /**
     * When Utilities.isEmptyText reports the number empty, the localized no_phone_number text from
     * the given context is returned; getEmail does the same with no_email.
     */
    public String getPhoneNumber(final Context context) {
        return Utilities.isEmptyText( phoneNumber ) ? context.getResources().getString( R.string.no_phone_number ) : phoneNumber;
    }

    public String getEmail(final Context context) {
        return Utilities.isEmptyText( email ) ? context.getResources().getString( R.string.no_email ) : email;
    }

    public int getPointsEarnedSafe() {
        return pointsEarned == null ? 0 : pointsEarned;
    }

    public BigDecimal getTotalSpentSafe() {
        return totalSpent == null ? BigDecimal.ZERO : totalSpent;
    }

    public boolean hasName() {
        return !Utilities.isEmptyText( firstName ) || !Utilities.isEmptyText( lastName );
    }

    /**
     * When Utilities.isEmptyCollection reports no groups, the localized no_groups text is
     * returned. Otherwise each group's safe name is joined with ", ", so a group "VIP" and a group
     * with no name give "VIP, Nameless".
     */
    public String getGroupsAsString() {
        if (Utilities.isEmptyCollection( groups )) {
            return DeviceUtils.getString( R.string.no_groups );
        }

        final int count = groups.size();
        final List<String> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            result.add( groups.get( i ).getNameSafe() );
        }

        return TextUtils.join( ", ", result );
    }
}
