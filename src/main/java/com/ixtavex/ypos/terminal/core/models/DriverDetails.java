/*
 * Holds a delivery driver's profile, assigned orders and cash, with helpers for display: the image
 * id, a name on one line or two, and a status derived from the orders.
 */
package com.ixtavex.ypos.terminal.core.models;

import android.text.TextUtils;

import com.ixtavex.ypos.terminal.common.util.Utilities;

import java.math.BigDecimal;
import java.util.List;

import org.joda.time.DateTime;

public class DriverDetails {

    private final static String NAMELESS_DRIVER = "Nameless";

    public String           driverId;
    public String           firstName;
    public String           lastName;
    public String           phoneNumber;
    public List<String>     orders;
    public DriverStatus     status;
    public DateTime         lastStatusChange;
    public Image            image;
    public BigDecimal       cashAmount;

    public String getImageId() { return this.image != null ? this.image.imageId : null; }

    /**
     * Uses the same name fallback as the other name helpers and ends in "Nameless"; newLine puts
     * first and last name on separate lines, for example "Ann\nLee".
     */
    public String getFullNameSafe(boolean newLine) {
        String separator = newLine ? "\n" : " ";
        if (!TextUtils.isEmpty( this.firstName )) {
            if (!TextUtils.isEmpty( this.lastName )) {
                return this.firstName + separator + this.lastName;
            }
            return this.firstName;
        }

        if (!TextUtils.isEmpty( this.lastName )) {
            return this.lastName;
        }

        return NAMELESS_DRIVER;
    }

    /**
     * Ignores the status field: any assigned order gives IN_DELIVERY, and an order list that
     * Utilities.isEmptyCollection reports as empty gives IN_STORE.
     */
    public DriverStatus getStatusSafe() {
        return Utilities.isEmptyCollection( orders ) ? DriverStatus.IN_STORE : DriverStatus.IN_DELIVERY;
    }
}
