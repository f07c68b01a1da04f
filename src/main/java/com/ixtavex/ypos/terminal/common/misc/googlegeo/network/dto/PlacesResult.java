/*
 * Holds one geocoding or place-details result as Gson reads it, with helpers that turn its raw
 * address parts into fields such as city, street or postal code. Each helper asks
 * getComponentByType for the first part tagged with a given ComponentType and returns that part's
 * long name, or null when no part carries the tag. getLatLng converts the nested geometry into a
 * maps LatLng.
 */
package com.ixtavex.ypos.terminal.common.misc.googlegeo.network.dto;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PlacesResult {

    @SerializedName("address_components")
    public List<AddressComponent> addressComponents;

    @SerializedName("formatted_address")
    public String formattedAddress;

    @SerializedName("geometry")
    public Geometry geometry;


    /**
     * Returns null when the geometry or its location is missing; otherwise builds a LatLng from
     * the two coordinates.
     */
    public LatLng getLatLng() {
        return this.geometry == null || this.geometry.location == null ? null :
                new LatLng(this.geometry.location.lat, this.geometry.location.lng);
    }


    public String getCity() {
        return getComponentByType(ComponentType.LOCALITY);
    }


    public String getCountry() {
        return getComponentByType(ComponentType.COUNTRY);
    }


    public String getPostalCode() {
        return getComponentByType(ComponentType.POSTAL_CODE);
    }


    /**
     * Falls back from level 1 down to level 4. For a result whose only administrative part is
     * level 2, that level-2 name is returned.
     */
    public String getState() {
        String state = getComponentByType(ComponentType.ADMINISTRATIVE_AREA_1);
        if (state == null) {
            state = getComponentByType(ComponentType.ADMINISTRATIVE_AREA_2);
        }
        if (state == null) {
            state = getComponentByType(ComponentType.ADMINISTRATIVE_AREA_3);
        }
        if (state == null) {
            state = getComponentByType(ComponentType.ADMINISTRATIVE_AREA_4);
        }
        return state;
    }


    public String getStreet() {
        return getComponentByType(ComponentType.ROUTE);
    }


    public String getBuilding() {
        return getComponentByType(ComponentType.STREET_NUMBER);
    }


    /**
     * Returns the first match in list order. A part tagged both LOCALITY and POLITICAL is found by
     * either tag.
     */
    private String getComponentByType(ComponentType type) {
        for (AddressComponent c : this.addressComponents) {
            if (c.types.contains(type)) {
                return c.longName;
            }
        }
        return null;
    }
}
