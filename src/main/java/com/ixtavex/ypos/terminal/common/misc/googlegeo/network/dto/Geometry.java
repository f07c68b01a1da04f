/*
 * Gson holder wrapping the point location of a geocoding result.
 */
package com.ixtavex.ypos.terminal.common.misc.googlegeo.network.dto;

import com.google.gson.annotations.SerializedName;

public class Geometry {

    @SerializedName("location")
    public Location location;
}
