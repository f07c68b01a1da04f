/*
 * Keeps the device's last known location, with a readable address description, as a process-wide
 * singleton on top of the Google Play services fused location API. Construction asks for location
 * permissions, and only a grant runs loadLastLocation, which restores the persisted location,
 * wires the pipeline and sets started; before that, updateLocation and refresh do nothing. A
 * request connects the GoogleApiClient, whose onConnected either pushes the fused last location
 * into locationSubject or asks for one update that arrives in onLocationChanged. Each raw fix is
 * reverse geocoded off the main thread, then published on the main thread through
 * lastLocationSubject, which persists every value to settings.
 */
package com.ixtavex.ypos.terminal.common;

import android.Manifest;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.ixtavex.ypos.terminal.FeatureFlags;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.misc.PosLocation;
import com.ixtavex.ypos.terminal.common.network.json.GsonProvider;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.Clock;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.NetworkConnectivityReceiver;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class LocationHelper implements LocationListener {

    /**
     * 15 minutes is 900000 ms; a non-forced update within this span of the last result is skipped.
     */
    private static final long CACHE_DURATION_MS = TimeUnit.MILLISECONDS.convert(15, TimeUnit.MINUTES);

    private static LocationHelper instance;

    /**
     * Raw fixes without an address. Being a PublishSubject it holds nothing, so fixes pushed
     * before loadLastLocation subscribes are lost.
     */
    private rx.subjects.PublishSubject<PosLocation> locationSubject = rx.subjects.PublishSubject.create();

    /**
     * Holds null until loadLastLocation, which runs after location permission is granted.
     */
    private rx.subjects.BehaviorSubject<PosLocation> lastLocationSubject = rx.subjects.BehaviorSubject.create((PosLocation) null);

    /**
     * Starts at 0, so the first non-forced update is never throttled.
     */
    private long lastUpdateTime;

    private GoogleApiClient apiClient;
    private boolean started;
    private boolean forceUpdate;

    /**
     * Once the Play services check fails, getApiClient returns null for the life of the instance
     * without checking again.
     */
    private boolean googleUnavailable;
    private NetworkConnectivityReceiver connectivityReceiver;
    private boolean loggedAvailability;
    /**
     * With analytics enabled, these guard flags let each availability log step act once per
     * instance.
     */
    private boolean loggedPerDevice;

    /**
     * The permission result arrives asynchronously; an error from the request is only logged, and
     * the helper stays unstarted.
     */
    private LocationHelper() {
        Application.getInstance().getPermissionHelper()
                .requestPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .subscribe(this::onPermissionResult, AppLogger::logException);
    }

    /**
     * Synchronized lazy creation; the first call also starts the permission request.
     */
    public static synchronized LocationHelper getInstance() {
        if (instance == null) instance = new LocationHelper();
        return instance;
    }

    /**
     * A denial is logged as an exception and nothing is wired, so the helper stays inactive.
     */
    private void onPermissionResult(Boolean posted) {
        if(posted) loadLastLocation();
        else AppLogger.logException(new PosFailThrowable("User not granted access to location : android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION"));
    }

    /**
     * The order matters: the restored value is published first and the saver subscribes
     * afterwards, so the BehaviorSubject replays that value and it is written straight back,
     * including a discarded or missing one as null.
     */
    private void loadLastLocation(){
        PosLocation posLocation = null;
        String positionJson = AppSettings.getStringSetting("extra_last_location", "");
        boolean notEmpty = !TextUtils.isEmpty(positionJson);


        // The "" default means no location has been stored.
        if (notEmpty) {
            posLocation = GsonProvider.getGson().fromJson(positionJson, PosLocation.class);

            // A stored location without address description is not reused
            if(posLocation != null && TextUtils.isEmpty(posLocation.addressDescription))
                posLocation = null;
        }

        // Receives the restored location, which may be null.
        lastLocationSubject.onNext(posLocation);
        lastLocationSubject.subscribe(LocationHelper::saveLastLocation);

        // switchMap drops the geocoding of an older fix when a newer one arrives, and any error is
        // turned into a null location published through onLocationResult.
        locationSubject.switchMap(this::resolveLocation)
                .onErrorReturn(error -> toNullLocation((Throwable) error))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(location -> onLocationResult((PosLocation) location));

        // A connectivity change triggers refresh, which is still subject to the 15-minute
        // throttle.
        connectivityReceiver = new NetworkConnectivityReceiver(this::refresh);
        Application.getInstance().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // started is set last, so updateLocation only acts once the pipeline above exists.
        started = true;
    }

    private static void saveLastLocation(PosLocation location) {
        AppSettings.setStringSetting("extra_last_location", GsonProvider.getGson().toJson(location));
    }

    /**
     * reverseGeocode supplies one description. An empty description is filtered out, so that fix
     * publishes nothing and observers keep the previous value; otherwise the text is written into
     * the same PosLocation.
     */
    private Observable resolveLocation(PosLocation posLocation) {
        return Observable.create((Observable.OnSubscribe<String>) subscriber -> this.emitLocation(posLocation, subscriber))
                .filter(LocationHelper::isNotEmpty)
                .map(addressDescription -> withAddress(posLocation, addressDescription))
                .subscribeOn(Schedulers.computation());
    }

    private void emitLocation(PosLocation posLocation, Subscriber<? super String> subscriber) {
        reverseGeocode(posLocation, subscriber);
    }

    private static Boolean isNotEmpty(String addressDescription) {
        return !TextUtils.isEmpty(addressDescription);
    }

    /**
     * Mutates and returns the same instance rather than a copy.
     */
    private static PosLocation withAddress(PosLocation posLocation, String it) {
        posLocation.addressDescription = it;
        return posLocation;
    }

    /**
     * The update time is stamped when a result arrives, not when a request is made, so repeated
     * requests before the first result are not throttled; a null from an error also counts as a
     * result.
     */
    private void onLocationResult(PosLocation location){
        AppLogger.logDebug("LocationHelper", "received new location: " + location);
        lastLocationSubject.onNext(location);
        lastUpdateTime = Clock.currentTimeMillis();
    }

    /**
     * Passing force bypasses the throttle. For example, with a result 10 minutes ago a non-forced
     * call returns early, while after 16 minutes it connects. Nothing happens before
     * loadLastLocation has run.
     */
    public void updateLocation(boolean force) {
        if (!started) return;

        forceUpdate = force;
        if (!forceUpdate) {
            long time = Clock.currentTimeMillis() - lastUpdateTime;
            if (time < CACHE_DURATION_MS) {
                AppLogger.logDebug("LocationHelper", "updateLocation ignore location request due: too many. Accept only request in " + CACHE_DURATION_MS + "ms");
                return;
            }
        }

        // A null client means Play services are unavailable, and the request is dropped without
        // notice.
        GoogleApiClient apiClient = getApiClient();
        if (apiClient == null) return;

        apiClient.connect();
    }

    /**
     * Builds the client once and checks availability only on the first call. The log steps run
     * before the second return, so they also run when the services are missing.
     */
    private GoogleApiClient getApiClient() {

        if (apiClient == null) {
            if (googleUnavailable) return null;

            googleUnavailable = !isGooglePlayAvailable();
            logGoogleAvailablePerDevice();
            logGoogleAvailable();

            if (googleUnavailable) return null;

            apiClient = new GoogleApiClient.Builder(Application.getInstance())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(new LocationHelperConnectionCallbacks())
                    .addOnConnectionFailedListener(new LocationHelperConnectionFailedListener())
                    .build();
        }

        return apiClient;
    }

    /**
     * With analytics enabled, this only records that the first call has happened.
     */
    private void logGoogleAvailable() {
        if (FeatureFlags.analyticsEnabled) {
            if (loggedAvailability) return;
            loggedAvailability = true;
        }
    }

    /**
     * The first call per instance checks a marker in settings and stores one only if none was
     * there, so the step acts once for each stored settings state.
     */
    private void logGoogleAvailablePerDevice() {

        if (FeatureFlags.analyticsEnabled) {

            if (loggedPerDevice) return;
            loggedPerDevice = true;

            String fired = AppSettings.getStringSetting("logGoogleAvailableStatesPerDeviceFired", "");
            if (!fired.equals("")) return;

            AppSettings.commitStringSetting("logGoogleAvailableStatesPerDeviceFired", "yes");
        }
    }

    /**
     * Only SUCCESS counts; any other status code, including ones that could be resolved by an
     * update, is treated as unavailable.
     */
    private boolean isGooglePlayAvailable() {
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(Application.getInstance()) == ConnectionResult.SUCCESS) {
            AppLogger.logDebug("LocationHelper", "Google Play services is available.");
            return true;
        } else {
            AppLogger.logError("LocationHelper", "Google Play services is unavailable.");
            return false;
        }
    }

    /**
     * Requests a location update unless the last one is still recent
     */
    public void refresh() {
        updateLocation(false);
    }

    /**
     * A BehaviorSubject always holds a value, so this returns at once; it is null before
     * loadLastLocation runs or when nothing usable was restored.
     */
    public PosLocation getLastLocation() {
        return lastLocationSubject.toBlocking().first();
    }

    /**
     * @return Observable of the last known location and the following updates
     */
    public Observable<PosLocation> observeLocation() {
        // A new subscriber first receives the current value, which may be null, and then every
        // later update.
        return lastLocationSubject.asObservable();
    }

    /**
     * Runs synchronously on the caller's thread, which is the computation scheduler when called
     * through resolveLocation. It always emits exactly one string and then completes, with
     * formatted coordinates when the Geocoder fails or finds nothing.
     */
    @Deprecated
    public void reverseGeocode(PosLocation posLocation, Subscriber<? super String> subscriber) {
        AppLogger.logDebug("LocationHelper", "start geocoder for location" + posLocation);
        Geocoder geocoder = new Geocoder(Application.getInstance(), Locale.getDefault());
        List<Address> addresses = null;
        try {
            addresses = geocoder.getFromLocation(posLocation.latitude, posLocation.longitude, 1);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        AppLogger.logDebug("LocationHelper", "geocoder finish work for location" + posLocation);

        if (addresses == null || addresses.isEmpty()) {
            subscriber.onNext(Formatter.formatLatLng(posLocation.latitude, posLocation.longitude));
        } else {
            Address address = addresses.get(0);
            String locationName = formatAddress(address);
            subscriber.onNext(TextUtils.isEmpty(locationName) ? Formatter.formatCoordinates(address.getLatitude(), address.getLongitude()) : locationName);
        }
        subscriber.onCompleted();
    }

    /**
     * Unlike GeocodingHelper.formatThoroughfare, the area comes before the street. For example,
     * locality "Springfield" with thoroughfare "Main St" gives "Springfield, Main St"; a street
     * alone gives "Main St"; with neither, the country name is returned, which may be null.
     */
    public String formatAddress(Address address) {
        String basedOnLatLng = !TextUtils.isEmpty(address.getSubAdminArea()) ? address.getSubAdminArea() : address.getLocality();

        if (!TextUtils.isEmpty(address.getThoroughfare())) {
            basedOnLatLng = TextUtils.isEmpty(basedOnLatLng) ? address.getThoroughfare() : basedOnLatLng + ", " + address.getThoroughfare();
        }

        basedOnLatLng = TextUtils.isEmpty(basedOnLatLng) ? address.getCountryName() : basedOnLatLng;
        return basedOnLatLng;
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null fix is ignored. Otherwise, because only a single update was requested, the
        // listener is removed and the client disconnected right after the fix is pushed.
        if (location != null) {
            locationSubject.onNext(new PosLocation(location));
            stopLocationUpdates();
            getApiClient().disconnect();
        }
    }

    private void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(getApiClient(), this);
    }

    /**
     * Asks for exactly one fix, delivered no faster than every 4000 ms, to this listener.
     */
    private void requestLocationUpdates() {
        LocationRequest mLocationRequest = new LocationRequest();

        mLocationRequest.setFastestInterval(4000);
        mLocationRequest.setNumUpdates(1);

        LocationServices.FusedLocationApi.requestLocationUpdates(getApiClient(), mLocationRequest, this);
    }

    /**
     * The error itself is discarded, and observers receive null.
     */
    private static PosLocation toNullLocation(Throwable throwable) {
        return null;
    }

    private class LocationHelperConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {

        /**
         * Starts at -1, so the first onConnected brings it to 0; it is only ever incremented.
         */
        private int connectAttempts = -1;
        private boolean loggedNullLocation;
        private boolean loggedConnected;

        @Override
        public void onConnected(Bundle bundle) {
            connectAttempts++;

            AppLogger.logDebug("LocationHelper", "onConnected: " + bundle);
            GoogleApiClient googleApiClient = getApiClient();

            boolean needRequestUpdates = false;
            try {
                // Any exception here is logged and not rethrown. If it happens before
                // needRequestUpdates is assigned, the flag stays false and the client is
                // disconnected below.
                Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                needRequestUpdates = lastLocation == null;

                logNullLocation(needRequestUpdates);

                // With no cached fix, a single update is requested and the client must stay
                // connected until onLocationChanged disconnects it.
                if (needRequestUpdates) {
                    AppLogger.logError("LocationHelper", "lastLocation is null");
                    LocationHelper.this.requestLocationUpdates();
                } else {
                    logConnected();
                    AppLogger.logDebug("LocationHelper", "Location latitude: " + lastLocation.getLatitude() + " longitude: " + lastLocation.getLongitude());
                    locationSubject.onNext(new PosLocation(lastLocation));
                }

            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.logException(e);
            }

            // Keep the client connected while waiting for a requested update
            if (googleApiClient != null && !needRequestUpdates)
                googleApiClient.disconnect();
        }

        @Override
        public void onConnectionSuspended(int i) {
            // A suspension is only logged; nothing here reconnects the client.
            AppLogger.logWarn("LocationHelper", "onConnectionSuspended: " + i);
            AppLogger.logException(new RuntimeException("googleApiClient conConnectionSuspended: magical 'i' == " + i));
        }

        /**
         * With analytics enabled, the first call sets the flag and later calls return early; the
         * flag lives on this callbacks instance.
         */
        private void logNullLocation(boolean nullLocation) {
            if (FeatureFlags.analyticsEnabled) {
                if (loggedNullLocation) return;
                loggedNullLocation = true;
            }
        }

        private void logConnected() {
            if (FeatureFlags.analyticsEnabled) {
                if (loggedConnected) return;
                loggedConnected = true;
            }
        }
    }

    private class LocationHelperConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            // A failed connection is only logged, and the same client is kept, so the next
            // updateLocation calls connect on it again.
            AppLogger.logError("LocationHelper", "onConnectionFailed: " + connectionResult);
            AppLogger.logException(new RuntimeException("googleApiClient connect failed: connectionResult.hasResolution() ==" + connectionResult.hasResolution()));
        }
    }
}
