package com.ixtavex.ypos.terminal.common.misc.googlegeo.network;

import com.ixtavex.ypos.terminal.common.misc.googlegeo.network.responses.GooglePlacesDetailsResponse;
import com.ixtavex.ypos.terminal.common.misc.googlegeo.network.responses.GoogleReverseGeocoderResponse;

import retrofit2.b.o;
import retrofit2.b.t;

import rx.j;

public interface GoogleServicesApi {
  /**
   * Arguments run key, language, then place id, which is the order GoogleNetworkService passes
   * them.
   */
  @o(a = "https://maps.googleapis.com/maps/api/place/details/json")
  j<GooglePlacesDetailsResponse> getGooglePlaceDetails(
      @t(a = "key") String apiKey,
      @t(a = "language") String language,
      @t(a = "placeid") String placeId
  );

  /**
   * latlng takes "lat,lng" with latitude first, as reverseGeocoder builds it.
   */
  @o(a = "https://maps.googleapis.com/maps/api/geocode/json")
  j<GoogleReverseGeocoderResponse> reverseGeocoder(
      @t(a = "key") String apiKey,
      @t(a = "language") String language,
      @t(a = "latlng") String latlng
  );
}
