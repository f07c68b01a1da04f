/*
 * Holds a store's coordinates and postal address parts, and getFullAddress joins the filled parts
 * into one line.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.ixtavex.ypos.terminal.common.util.CollectionUtils;

public class StoreAddress {

    public Double latitude;
    public Double longitude;

    public String street;
    public String building;
    public String zipCode;

    public String city;
    public String state;

    public CountryISOCodes2 country = null;

    /**
     * Non-empty parts are joined in the order street, building, city, country, zip, each followed
     * by ", ", and the final ", " is trimmed. For example, street "Main" and zip "123" give "Main,
     * 123", and an empty address gives "". The country is written using its toString value.
     */
    public String getFullAddress() {
        String result = "";
        if (!CollectionUtils.isEmptyText(street)) {
            result += street + ", ";
        }
        if (!CollectionUtils.isEmptyText(building)) {
            result += building + ", ";
        }
        if (!CollectionUtils.isEmptyText(city)) {
            result += city + ", ";
        }
        if (country != null) {
            result += country + ", ";
        }

        if (!CollectionUtils.isEmptyText(zipCode)) {
            result += zipCode + ", ";
        }

        if (!result.isEmpty()) {
            result = result.substring(0, result.length() - 2);
        }
        return result;
    }
}
