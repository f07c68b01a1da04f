/*
 * Latitude and longitude as boxed Doubles, so absent JSON keys stay null.
 */
package com.ixtavex.ypos.terminal.common.misc.googlegeo.network.dto;

import com.google.gson.annotations.SerializedName;

public class Location {

    @SerializedName("lat")
    public Double lat;

    @SerializedName("lng")
    public Double lng;
}
