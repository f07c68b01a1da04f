/*
 * Collects five address parts into one holder with public mutable fields, filled from a Places
 * lookup result, from a stored customer address, or left empty for the caller to set.
 */
package com.ixtavex.ypos.terminal.common.address;

import com.ixtavex.ypos.terminal.common.misc.googlegeo.network.dto.PlacesResult;
import com.ixtavex.ypos.terminal.core.models.CustomerAddress;

/**
 * This class holds the address fields, so we can get them from different sources.
 */
public class AddressFields {
    public AddressFields(PlacesResult result) {
        this.formattedAddress = result.formattedAddress;
        this.country = result.getCountry();
        this.state = result.getState();
        this.city = result.getCity();
        this.postalCode = result.getPostalCode();
    }

    public AddressFields() {
    }

    /**
     * fullAddress and zip map onto formattedAddress and postalCode; a null address throws
     * NullPointerException.
     */
    public AddressFields(CustomerAddress address) {
        formattedAddress = address.fullAddress;
        country = address.country;
        state = address.state;
        city = address.city;
        postalCode = address.zip;
    }

    public String formattedAddress;
    public String country;
    public String state;
    public String city;
    public String postalCode;
}
