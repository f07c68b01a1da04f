/*
 * Represents a staff user with roles and feature permissions. The display name is built once and
 * cached. Permission checks look up features by code, and refunds are further limited to an amount
 * range.
 */
package com.ixtavex.ypos.terminal.core.models;

import android.text.TextUtils;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.Utilities;

import java.math.BigDecimal;
import java.util.List;

public class Employee {

    public static final String NAMELESS_EMPLOYEE = "Nameless Employee";

    public String           userId;
    public String           firstName;
    public String           lastName;
    public List<Role>       roles;
    public List<Feature>    features;
    public String           imageId;

    /**
     * Transient, so Gson neither writes nor reads it. It is filled on the first getFullNameSafe
     * call and is not rebuilt if the name fields change later.
     */
    private transient String cachedFullName;

    public String getFullNameSafe() {
        if(this.cachedFullName == null) {
            if (!TextUtils.isEmpty( this.firstName )) {
                if (!TextUtils.isEmpty( this.lastName )) {
                    this.cachedFullName = this.firstName + " " + this.lastName;
                }
                else {
                    this.cachedFullName = this.firstName;
                }
            }
            else if (!TextUtils.isEmpty( this.lastName )) {
                this.cachedFullName = this.lastName;
            }
            else {
                this.cachedFullName = NAMELESS_EMPLOYEE;
            }

            // A user whose built name is exactly "Online Payment" is shown with the localized
            // online_payment text instead.
            if (this.cachedFullName.equals( "Online Payment" )) {
                this.cachedFullName = DeviceUtils.getString( R.string.online_payment );
            }
        }

        return this.cachedFullName;
    }

    public boolean hasFeature(FrontEndFeature featureCode) { return getFeature( featureCode ) != null; }

    /**
     * Returns the first feature matching the code in list order, or null when none matches or the
     * list is null.
     */
    private Feature getFeature(FrontEndFeature featureCode) {
        if (this.features == null)
            return null;

        for (int i = 0, count = this.features.size(); i < count; i++) {
            final Feature feature = this.features.get( i );
            if(feature.is( featureCode )) {
                return feature;
            }
        }

        return null;
    }

    /**
     * Both limits are exclusive; when unset they default to 0 and Integer.MAX_VALUE. Example: with
     * min 10 and max 100, 50 is allowed while 10 and 100 are refused; with no limits set, an
     * amount of 0 is refused.
     */
    public boolean canRefund(final BigDecimal amount) {
        final Feature feature = getFeature( FrontEndFeature.Refund );

        if (feature == null) {
            return false;
        }

        final BigDecimal minAmount = Utilities.firstNonNull( feature.minAmount, BigDecimal.ZERO            );
        final BigDecimal maxAmount = Utilities.firstNonNull( feature.maxAmount, new BigDecimal(Integer.MAX_VALUE) );

        return minAmount.compareTo( amount ) < 0 && maxAmount.compareTo( amount ) > 0;
    }
}
