/*
 * Describes a delivery address and builds one line of text from whichever of its parts are filled
 * in. getFancyDescription joins zip, full address, apartment and the comment merged by getComment.
 * getFullOrFancy prefers the full address followed by labeled entrance, intercom, floor and
 * apartment, and falls back to getFancyDescription without the zip.
 */
package com.ixtavex.ypos.terminal.core.models;

import android.text.TextUtils;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.Utilities;

import java.math.BigDecimal;

public class CustomerAddress {

    private static final String UNKNOWN_ADDRESS_DESCRIPTION = "Unknown Address";

    public String       addressId;
    public String       customerId;
    public String       city;
    public String       state;
    public String       zip;
    public String       fullAddress;
    public String       apt;
    public String       details;
    public String       deliveryDetails;
    public BigDecimal   deliveryChange;
    public BigDecimal   deliveryCompensation;
    public Double       latitude;
    public Double       longitude;
    public String       entrance;   // подъезд
    public String       intercom;   // домофон
    public String       floor;      // этаж
    public String       country;

    /**
     * Each present part is appended with a leading ", ", so the first two characters are cut off
     * at the end. Example: addZip true, zip "101", fullAddress "Main St 5", with no apt and no
     * comment, gives "101, Main St 5". With nothing present the result is "Unknown Address".
     */
    public String getFancyDescription(final boolean addZip) {
        String result = "";

        if (addZip && !TextUtils.isEmpty( zip )) {
            result += ", " + zip;
        }

        if (!TextUtils.isEmpty( fullAddress )) {
            result += ", " + fullAddress;
        }

        if (!TextUtils.isEmpty( apt )) {
            result += ", " + apt;
        }

        if (!TextUtils.isEmpty( getComment() )) {
            result += ", " + getComment();
        }

        if(result.isEmpty() ) {
            return UNKNOWN_ADDRESS_DESCRIPTION;
        }

        // drop the leading ", "
        return  result.substring( 2 );
    }

    /**
     * Merges the two note fields with a space when both are present, and otherwise returns
     * whichever one is set. When both are empty it returns details unchanged, which may be null or
     * empty.
     */
    public String getComment() {
        if (Utilities.isEmptyText( this.deliveryDetails )) {
            return this.details;
        }

        if (Utilities.isEmptyText( this.details )) {
            return this.deliveryDetails;
        }

        return this.details + " " + this.deliveryDetails;
    }

    public String getZipSafe() {
        return this.zip != null ? this.zip : "";
    }

    /**
     * Without a full address, the fancy description without zip is returned. Otherwise each
     * present part is added as ", ", then the lower-cased resource label, a space and the value,
     * in the order entrance, intercom, floor, apartment.
     */
    public String getFullOrFancy() {
        String result  = this.fullAddress;

        if (Utilities.isEmptyText( result )) {
            return getFancyDescription( false );
        }

        if (!Utilities.isEmptyText( this.entrance )) {
            result += ", " + DeviceUtils.getString( R.string.entrance ).toLowerCase() + " " + this.entrance;
        }

        if (!Utilities.isEmptyText( this.intercom )) {
            result += ", " + DeviceUtils.getString( R.string.intercom ).toLowerCase() + " " + this.intercom;
        }

        if (!Utilities.isEmptyText( this.floor )) {
            result += ", " + DeviceUtils.getString( R.string.floor ).toLowerCase() + " " + this.floor;
        }

        if (!Utilities.isEmptyText( this.apt )) {
            result += ", " + DeviceUtils.getString( R.string.apt ).toLowerCase() + " " + this.apt;
        }

        return result;
    }
}
