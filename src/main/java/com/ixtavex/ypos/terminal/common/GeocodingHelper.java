/*
 * Turns a PosLocation's coordinates into readable address data: either a one-line description
 * written back into the location, or an AddressFields record. The platform Geocoder is always
 * asked first, for a single result. If it finds nothing, reverseGeocodeAsync falls back to
 * formatted coordinates, while reverseGeocodeAddress falls back to GoogleNetworkService and maps
 * the web result through toPlaceAddress. Local results are shaped by formatThoroughfare, or by
 * addressToPlace with joinAddressParts. Neither observable does any work until it is subscribed.
 */
package com.ixtavex.ypos.terminal.common;

import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import com.ixtavex.ypos.terminal.common.address.AddressFields;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.misc.PosLocation;
import com.ixtavex.ypos.terminal.common.misc.googlegeo.network.GoogleNetworkService;
import com.ixtavex.ypos.terminal.common.misc.googlegeo.network.dto.PlacesResult;
import com.ixtavex.ypos.terminal.common.misc.googlegeo.network.responses.GooglePlacesDetailsResponse;
import com.ixtavex.ypos.terminal.common.misc.googlegeo.network.responses.GoogleReverseGeocoderResponse;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class GeocodingHelper {

   /**
    * No scheduler is set, so the blocking Geocoder call runs on whichever thread subscribes. The
    * passed posLocation itself gets its addressDescription overwritten and is emitted once before
    * completion.
    */
   public static Observable<PosLocation>  reverseGeocodeAsync(PosLocation posLocation) {
        return Observable.create((Observable.OnSubscribe<PosLocation>) subscriber -> reverseGeocodeSync(posLocation, subscriber));
    }

    /**
     * Uses Geocoder to fill the address description of the location, falling back to its coordinates.
     *
     * @param posLocation location
     * @param subscriber  subscriber that receives the location
     */
    private static void reverseGeocodeSync(PosLocation posLocation, Subscriber<? super PosLocation> subscriber) {
        AppLogger.logDebug("LocationHelper", "start geocoder for location" + posLocation);
        Geocoder geocoder = new Geocoder(Application.getInstance(), Locale.getDefault());
        List<Address> addresses = null;
        // An IOException is only printed, leaving addresses null so the coordinate fallback below
        // runs instead of an error.
        try {
            addresses = geocoder.getFromLocation(posLocation.latitude, posLocation.longitude, 1);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        AppLogger.logDebug("LocationHelper", "geocoder finish work for location" + posLocation);

        // There are two fallbacks: with no result the requested coordinates go through
        // formatLatLng, and with a result but an empty name the result's own coordinates go
        // through formatCoordinates.
        if (addresses == null || addresses.isEmpty()) {
            posLocation.addressDescription = Formatter.formatLatLng(posLocation.latitude, posLocation.longitude);
            subscriber.onNext(posLocation);
        } else {
            Address address = addresses.get(0);
            String locationName = formatThoroughfare(address);
            posLocation.addressDescription = TextUtils.isEmpty(locationName) ? Formatter.formatCoordinates(address.getLatitude(), address.getLongitude()) : locationName;
            subscriber.onNext(posLocation);
        }
        subscriber.onCompleted();
    }

    /**
     * The lookup runs on the computation scheduler and fails with a timeout if nothing arrives
     * within 15 seconds of subscription. The result is delivered on the Android main thread.
     */
    public static Observable<AddressFields> reverseGeocodeAddress(PosLocation posLocation) {

        // The OnSubscribe is typed as Object because the subscriber is raw, so the map step casts
        // each value back to AddressFields.
        return Observable.create((Observable.OnSubscribe<Object>) subscriber -> reverseGeocodeOrFallback(posLocation, subscriber))
                .subscribeOn(Schedulers.computation())
                .timeout(15, TimeUnit.SECONDS)
                .map(value -> castToPlaceAddress(value))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * There are three outcomes: an IOException ends the stream with that error and skips the web
     * fallback; no usable local result asks the web service; otherwise the first Address is
     * converted by addressToPlace.
     */
    private static void reverseGeocodeOrFallback(PosLocation posLocation, Subscriber subscriber) {
        AppLogger.logDebug("LocationHelper", "start geocoder for location" + posLocation);

        List<Address> addresses = null;

        // When no Geocoder is present, addresses stays null, which routes the request to the web
        // branch below.
        if (android.location.Geocoder.isPresent()) {
            Geocoder geocoder = new Geocoder(Application.getInstance(), Locale.getDefault());
            try {
                addresses = geocoder.getFromLocation(posLocation.latitude, posLocation.longitude, 1);
            } catch (IOException e1) {
                subscriber.onError(e1);
                e1.printStackTrace();
                return;
            }
        }

        AppLogger.logDebug("LocationHelper", "geocoder finish work for location" + posLocation);

        // Without a local geocoder result the Google web service is asked
        if (addresses == null || addresses.isEmpty()) {
            // Errors from the web call go straight to the subscriber, and a response is judged by
            // emitGeocoderResponse.
            GoogleNetworkService.getInstance()
                    .reverseGeocoder(posLocation.getLatitude(), posLocation.getLongitude())
                    .subscribe(response -> emitGeocoderResponse(subscriber, response), subscriber::onError);
        } else {
            Address address = addresses.get(0);
            AppLogger.logDebug("LocationHelper", "address " + address);
            subscriber.onNext(addressToPlace(address));
            subscriber.onCompleted();
        }
    }

    /**
     * Only an OK status with at least one result emits, and only the first result is used; any
     * other status or an empty list fails with NO_GEOCODER_RESULTS.
     */
    private static void emitGeocoderResponse(Subscriber subscriber, GoogleReverseGeocoderResponse response) {
        if(response.status.equals(GooglePlacesDetailsResponse.PlacesResponseStatus.OK) && !response.results.isEmpty()){
            subscriber.onNext(toPlaceAddress(response.results.get(0)));
            subscriber.onCompleted();
        }else {
            subscriber.onError(new PosFailThrowable(PosFail.fromType(PosFailType.NO_GEOCODER_RESULTS)));
        }
    }

    private static AddressFields castToPlaceAddress(Object value) {
        return (AddressFields) value;
    }

    /**
     * For example, thoroughfare "Main St" with sub-thoroughfare "12" gives "Main St, 12". A
     * sub-thoroughfare without a thoroughfare is ignored, and with no street the country name is
     * returned, which may itself be null.
     */
    public static String formatThoroughfare(Address address) {
        String locationName = null;
        if (!TextUtils.isEmpty(address.getThoroughfare())) {
            locationName = address.getThoroughfare();
            if (!TextUtils.isEmpty(address.getSubThoroughfare())) {
                locationName = locationName + ", " + address.getSubThoroughfare();
            }
        }
        locationName = TextUtils.isEmpty(locationName) ? address.getCountryName() : locationName;
        return locationName;
    }

    /**
     * Returns the web result's formatted address unchanged.
     */
    public static String toFormattedAddress(PlacesResult result) {
        return result.formattedAddress;
    }

    /**
     * Non-empty parts are joined in this fixed order, with ", " placed only before the second and
     * later parts, so there are no leading or doubled commas. For example, street "Main St",
     * locality "Springfield" and postal code "12345" with the rest null give "Main St,
     * Springfield, 12345"; if every part is empty the result is "".
     */
    public static String joinAddressParts(Address address) {
        StringBuilder accumulator = new StringBuilder();

        List<String> parts = new ArrayList<>();
        parts.add(address.getThoroughfare());
        parts.add(address.getSubThoroughfare());
        parts.add(address.getSubAdminArea());
        parts.add(address.getLocality());
        parts.add(address.getCountryName());
        parts.add(address.getPostalCode());

        String splitter = "";
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)){
                accumulator.append(splitter);
                accumulator.append(part);
                splitter = ", ";
            }
        }
        return accumulator.toString();
    }

    /**
     * City, country, postal code and state come from the PlacesResult getters, and the formatted
     * address is copied verbatim.
     */
    public static AddressFields toPlaceAddress(PlacesResult result) {
        AddressFields value = new AddressFields();
        value.city = result.getCity();
        value.country = result.getCountry();
        value.postalCode = result.getPostalCode();
        value.state = result.getState();
        value.formattedAddress = toFormattedAddress(result);
        return value;
    }

    public static AddressFields addressToPlace(Address address) {
        AddressFields result = new AddressFields();
        // The sub-admin area is preferred as the city, and the locality is used only when it is
        // empty.
        result.city = !TextUtils.isEmpty(address.getSubAdminArea()) ? address.getSubAdminArea() : address.getLocality();
        result.country = address.getCountryName();
        result.postalCode = address.getPostalCode();
        // The state comes from the admin area, which is the level above the sub-admin area used
        // for the city.
        result.state = address.getAdminArea();
        result.formattedAddress = joinAddressParts(address);
        return result;
    }
}
