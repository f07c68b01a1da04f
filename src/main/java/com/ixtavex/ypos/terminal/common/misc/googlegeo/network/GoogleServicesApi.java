/*
 * Retrofit endpoints resolved against the service's base URL. Each request carries a key, a
 * language and one lookup value, and returns a single parsed response.
 */
package com.ixtavex.ypos.terminal.common.misc.googlegeo.network;

import com.ixtavex.ypos.terminal.common.misc.googlegeo.network.responses.GooglePlacesDetailsResponse;
import com.ixtavex.ypos.terminal.common.misc.googlegeo.network.responses.GoogleReverseGeocoderResponse;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Single;

public interface GoogleServicesApi {
  /**
   * Looks up one place by its id, sent as placeid.
   */
  @GET("maps/api/place/details/json")
  Single<GooglePlacesDetailsResponse> getGooglePlaceDetails(
      @Query("key") String apiKey,
      @Query("language") String language,
      @Query("placeid") String placeId
  );

  /**
   * latlng must be "latitude,longitude", the format reverseGeocoder builds.
   */
  @GET("maps/api/geocode/json")
  Single<GoogleReverseGeocoderResponse> reverseGeocoder(
      @Query("key") String apiKey,
      @Query("language") String language,
      @Query("latlng") String latlng
  );
}
