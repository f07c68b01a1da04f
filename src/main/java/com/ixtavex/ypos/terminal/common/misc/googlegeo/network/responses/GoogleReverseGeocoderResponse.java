/*
 * Gson shape of a reverse-geocoding reply: a list of results plus the status enum shared with
 * GooglePlacesDetailsResponse.
 */
package com.ixtavex.ypos.terminal.common.misc.googlegeo.network.responses;

import com.google.gson.annotations.SerializedName;
import com.ixtavex.ypos.terminal.common.misc.googlegeo.network.dto.PlacesResult;

import java.util.List;

public class GoogleReverseGeocoderResponse {

    @SerializedName("results")
    public List<PlacesResult> results;

    @SerializedName("status")
    public GooglePlacesDetailsResponse.PlacesResponseStatus status;
}
