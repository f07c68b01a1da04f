/*
 * Gson shape of a place-details reply: a single result and a status from the nested enum, which
 * the reverse-geocoder response also reuses.
 */
package com.ixtavex.ypos.terminal.common.misc.googlegeo.network.responses;

import com.google.gson.annotations.SerializedName;
import com.ixtavex.ypos.terminal.common.misc.googlegeo.network.dto.PlacesResult;

public class GooglePlacesDetailsResponse {

    public enum PlacesResponseStatus {
        OK, UNKNOWN_ERROR, ZERO_RESULTS, OVER_QUERY_LIMIT, REQUEST_DENIED, INVALID_REQUEST, NOT_FOUND
    }


    @SerializedName("result")
    public PlacesResult result;

    @SerializedName("status")
    public PlacesResponseStatus status;
}
