/*
 * Type tags an address part can carry, each bound by Gson to its lowercase JSON string.
 * PlacesResult finds parts by matching these constants against each part's type list.
 */
package com.ixtavex.ypos.terminal.common.misc.googlegeo.network.dto;

import com.google.gson.annotations.SerializedName;

public enum ComponentType {

    @SerializedName("street_number")
    STREET_NUMBER,

    @SerializedName("street_address")
    STREET_ADDRESS,

    @SerializedName("route")
    ROUTE,

    @SerializedName("intersection")
    INTERSECTION,

    @SerializedName("political")
    POLITICAL,

    @SerializedName("country")
    COUNTRY,

    /**
     * PlacesResult.getState checks levels 1 to 4 in this order and does not use level 5.
     */
    @SerializedName("administrative_area_level_1")
    ADMINISTRATIVE_AREA_1,

    @SerializedName("administrative_area_level_2")
    ADMINISTRATIVE_AREA_2,

    @SerializedName("administrative_area_level_3")
    ADMINISTRATIVE_AREA_3,

    @SerializedName("administrative_area_level_4")
    ADMINISTRATIVE_AREA_4,

    @SerializedName("administrative_area_level_5")
    ADMINISTRATIVE_AREA_5,

    @SerializedName("colloquial_area")
    COLLOQUIAL_AREA,

    @SerializedName("locality")
    LOCALITY,

    @SerializedName("ward")
    WARD,

    @SerializedName("postal_code")
    POSTAL_CODE
}
