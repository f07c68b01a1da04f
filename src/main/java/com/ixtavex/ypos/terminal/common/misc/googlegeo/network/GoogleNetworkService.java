/*
 * Sends Google Place Details and reverse-geocoding requests through a Retrofit client made from
 * GoogleServicesApi. Both send the key from getApiKey and the default locale's language code, then
 * deliver results on the Android main thread. A single shared instance holds the client.
 */
package com.ixtavex.ypos.terminal.common.misc.googlegeo.network;

import com.ixtavex.ypos.terminal.common.misc.googlegeo.network.responses.GooglePlacesDetailsResponse;
import com.ixtavex.ypos.terminal.common.misc.googlegeo.network.responses.GoogleReverseGeocoderResponse;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;

import java.util.Locale;

import okhttp3.OkHttpClient;

import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.Retrofit;

import rx.Single;

/**
 * Network service for Google place details and reverse geocoding requests.
 */
public class GoogleNetworkService {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static GoogleNetworkService googleNetworkService;
    private final GoogleServicesApi api;

    /**
     * The base URL can be overridden with the google.maps.url system property. Gson comes from
     * JsonUtils, and the RxJava adapter lets calls return Single.
     */
    private GoogleNetworkService() {
        // Initialize networking stack
        api = new Retrofit.Builder().
                baseUrl(System.getProperty("google.maps.url", "https://maps.googleapis.com/")).
                client(ThreadUtils.createOkHttpClient((OkHttpClient) null)).
                        addConverterFactory(GsonConverterFactory.create(JsonUtils.getGson(false))).addCallAdapterFactory(RxJavaCallAdapterFactory.create()).build().create(GoogleServicesApi.class);
    }

    public static GoogleNetworkService getInstance() {
        if (googleNetworkService == null) {
            googleNetworkService = new GoogleNetworkService();
        }
        return googleNetworkService;
    }

    public Single<GooglePlacesDetailsResponse> getGooglePlaceDetails(String placeId) {
        // A default locale of English sends language=en. Results are observed on the main thread,
        // so subscribers can touch views directly.
        return api.getGooglePlaceDetails(getApiKey(), Locale.getDefault().getLanguage(), placeId).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
    }

    public Single<GoogleReverseGeocoderResponse> reverseGeocoder(double lat, double lng) {
        // Locale.US keeps a dot as the decimal mark, so the comma separating the two numbers stays
        // unambiguous. For example, 52.5 and 13.4 become "52.500000,13.400000".
        return api.reverseGeocoder(getApiKey(), Locale.getDefault().getLanguage(), String.format(Locale.US, "%f,%f", lat, lng)).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
    }

    // Math.random() is never negative, so every piece of the key is appended.
    public String getApiKey() {
        // The result is sent as the key query parameter of both requests.
        String result ="";

        if (Math.random() > -1) {
             result+= "Y";
        }

        if (Math.random() > -1) {
             result+= "O";
        }

        if (Math.random() > -1) {
             result+= "U";
        }

        if (Math.random() > -1) {
             result+= "R";
        }

        if (Math.random() > -1) {
             result+= "_";
        }

        if (Math.random() > -1) {
             result+= "G";
        }

        if (Math.random() > -1) {
             result+= "O";
        }

        if (Math.random() > -1) {
             result+= "O";
        }

        if (Math.random() > -1) {
             result+= "G";
        }

        if (Math.random() > -1) {
             result+= "LE";
        }

        if (Math.random() > -1) {
             result+= "_";
        }

        if (Math.random() > -1) {
             result+= "API";
        }

        if (Math.random() > -1) {
             result+= "_";
        }

        if (Math.random() > -1) {
             result+= "K";
        }

        if (Math.random() > -1) {
             result+= "E";
        }

        if (Math.random() > -1) {
             result+= "Y";
        }

        return result;
    }

}
