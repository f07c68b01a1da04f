/*
 * Gives an Activity a one-shot location with an address description, using a fresh GoogleApiClient
 * for each request and caching the result for 15 minutes. requestLocation returns a lazy
 * Observable; on subscription, fetchLocation either replays the cached location or creates a new
 * locationSubject, chains it through GeocodingHelper.reverseGeocodeAsync and cacheLocation into
 * the subscriber, and connects. LocationConnectionCallbacks then emits the fused last location or
 * requests one update delivered by SingleLocationListener, and failures end the subject with an
 * error. refreshLocation and onPermissionDenied act only on the subject of the request in
 * progress.
 */
package com.ixtavex.ypos.terminal.common;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.misc.PosLocation;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;

public class LocationProvider {

    private static LocationProvider instance;
    private static final long CACHE_DURATION_MS = TimeUnit.MILLISECONDS.convert(15, TimeUnit.MINUTES);

    /**
     * Null before any request and after a cache hit; otherwise it is the subject of the current
     * request, shared with its callbacks.
     */
    private rx.subjects.PublishSubject<PosLocation> locationSubject;

    /**
     * Written only by cacheLocation after geocoding. lastUpdateTime starts at 0, so the first
     * request always misses the cache.
     */
    private PosLocation lastLocation;
    private long lastUpdateTime;

    /**
     * Once set, it stays set until the next fresh request, and until then calls to
     * startLocationUpdates return at once without checking again.
     */
    private boolean permissionDenied;
    /**
     * Holds the listener of the latest single-update request.
     */
    private SingleLocationListener locationListener;

    private LocationProvider() {

    }


    /**
     * The work starts on subscription, on the subscriber's thread.
     */
    public Observable<PosLocation> requestLocation(Activity activity) {
        return Observable.create(subscriber -> fetchLocation(activity, subscriber));
    }

    private void fetchLocation(Activity activity, Subscriber<? super PosLocation> subscriber){

        // For example, with a cached result 5 minutes old, the cached location is emitted and the
        // stream completes without touching Google APIs; at 20 minutes old, a new request starts.
        boolean cacheIsValid = System.currentTimeMillis() - lastUpdateTime < CACHE_DURATION_MS;
        if (cacheIsValid){
            // Clearing the subject makes refreshLocation and onPermissionDenied do nothing for a
            // request served from the cache.
            locationSubject = null;
            subscriber.onNext(lastLocation);
            subscriber.onCompleted();
            return;
        }

        locationSubject = rx.subjects.PublishSubject.create();

        // Each raw fix is reverse geocoded and cached before it reaches the subscriber, and the
        // subject's errors and completion pass through to it.
        locationSubject
                .flatMap(GeocodingHelper::reverseGeocodeAsync)
                .map(this::cacheLocation)
                .subscribe(subscriber);

        // The reset lets this new request check location availability again.
        permissionDenied = false;
        startLocationUpdates(activity);
    }

    private PosLocation cacheLocation(PosLocation location) {
        lastLocation = location;
        lastUpdateTime = System.currentTimeMillis();
        return location;
    }

    /**
     * Builds another client for the request in progress, reusing its subject; this does nothing
     * once permissionDenied is set for that request.
     */
    public void refreshLocation(Activity activity) {
        if (locationSubject == null) return;
        startLocationUpdates(activity);
    }


    /**
     * Ends the request in progress with an error, so its subscriber receives the PosFailThrowable.
     */
    public void onPermissionDenied() {
        if (locationSubject != null) locationSubject.onError(new PosFailThrowable("Permission denied location"));
    }

    private GoogleApiClient startLocationUpdates(Activity activity) {
        if (permissionDenied) {
            return null;
        }

        // When location is unavailable, the flag is stored and null is returned without starting a
        // client.
        permissionDenied = !DeviceUtils.isLocationAvailable(activity);
        if (permissionDenied) {
            return null;
        }

        // The callbacks and the failure listener both capture the subject that is current at this
        // point.
        LocationConnectionCallbacks connectionCallbacks = new LocationConnectionCallbacks(activity, locationSubject);

        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(Application.getInstance())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(connectionResult -> connectionCallbacks.subject.onError(new PosFailThrowable("Location service is unavailable")))
                .build();

        // The client must be set before connecting, because onConnected fails the request when no
        // client is set.
        connectionCallbacks.setApiClient(googleApiClient);
        googleApiClient.connect();

        return googleApiClient;
    }

    public static LocationProvider getInstance() {
        return instance == null ? instance = new LocationProvider() : instance;
    }

    /**
     * Bound to one client and subject: the first fix is emitted, then the subject completes,
     * updates are removed and the client is disconnected.
     */
    private class SingleLocationListener implements LocationListener {

        private final rx.subjects.PublishSubject<PosLocation> subject;
        private final GoogleApiClient apiClient;

        SingleLocationListener(GoogleApiClient apiClient, rx.subjects.PublishSubject<PosLocation> subject) {
            this.apiClient = apiClient;
            this.subject = subject;
        }

        @Override
        public void onLocationChanged(Location location) {
            subject.onNext(new PosLocation(location));
            stopUpdates();
        }

        void stopUpdates() {
            subject.onCompleted();
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            if (apiClient != null) apiClient.disconnect();
        }
    }

    private class LocationConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {

        private GoogleApiClient apiClient;
        private final Activity activity;
        private final rx.subjects.PublishSubject<PosLocation> subject;

        LocationConnectionCallbacks(Activity activity, rx.subjects.PublishSubject<PosLocation> subject) {
            this.activity = activity;
            this.subject = subject;
        }

        void setApiClient(GoogleApiClient apiClient) {
            this.apiClient = apiClient;
        }

        @Override
        public void onConnected(Bundle bundle) {
            if (apiClient == null) {
                subject.onError(new PosFailThrowable("Location service is unavailable"));
                return;
            }

            // Either permission on its own is enough to continue.
            boolean fineGranted = androidx.core.app.ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean coarseGranted = androidx.core.app.ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            // Without any location permission, ask for it and drop this connection
            if (!fineGranted && !coarseGranted) {
                // The runtime prompt only appears on API 23 and above. The subject stays open
                // either way, so a later refreshLocation or onPermissionDenied can finish the
                // request.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    androidx.core.app.ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                            RequestCodes.LOCATION_PERMISSION);
                }
                disconnectClient();
                return;
            }

            Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            // With no fix cached by the fused provider, a single update is requested no faster
            // than every 4000 ms, and the client stays connected until the listener disconnects
            // it.
            if (lastLocation == null) {
                LocationRequest mLocationRequest = new LocationRequest();

                mLocationRequest.setFastestInterval(4000);
                mLocationRequest.setNumUpdates(1);

                locationListener = new SingleLocationListener(apiClient, subject);
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, mLocationRequest, locationListener);
            } else {
                // Completing the subject lets the caller's stream finish once geocoding is done.
                subject.onNext(new PosLocation(lastLocation));
                subject.onCompleted();
                disconnectClient();
            }
        }

        private void disconnectClient(){
            if (apiClient != null) apiClient.disconnect();
        }

        @Override
        public void onConnectionSuspended(int i) {
            // A suspension fails the request, and the client is released.
            subject.onError(new PosFailThrowable("Location service is unavailable"));
            disconnectClient();
        }
    }
}
