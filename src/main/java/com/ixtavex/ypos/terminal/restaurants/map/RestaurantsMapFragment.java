/*
 * Shows a single store on a Google map. newInstance packs the store as JSON into the fragment
 * arguments. onViewCreated parses it back, sets the activity title and attaches a child
 * SupportMapFragment. Its asynchronous onMapReady callback enables the my-location layer when
 * permitted, turns on zoom controls and passes the store to showStoreMarkers. storeMarkers maps
 * each Marker to its store so that info windows and clicks can find it. The camera then either
 * fits every marker plus the device's last location, or jumps straight to the store.
 */
package com.ixtavex.ypos.terminal.restaurants.map;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.LocationHelper;
import com.ixtavex.ypos.terminal.common.misc.PosLocation;
import com.ixtavex.ypos.terminal.common.network.json.GsonProvider;
import com.ixtavex.ypos.terminal.store.model.StoreInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RestaurantsMapFragment extends BaseFragment implements OnMapReadyCallback {


    /**
     * Null until onMapReady runs, and fitCameraToMarkers reads it without a check.
     */
    private GoogleMap googleMap;
    private SupportMapFragment mapFragment;
    private Marker locationMarker;
    private StoreInfo store;
    /**
     * Maps each marker currently on the map to its store. It is emptied and refilled on every
     * showStoreMarkers call.
     */
    private Map<Marker, StoreInfo> storeMarkers;
    private Map<String, LatLng> storeLatLngs;

    /**
     * Arguments survive fragment recreation, so the store travels as a JSON string that
     * onViewCreated parses again.
     */
    public static BaseFragment newInstance(String storeInfoAsJson) {
        RestaurantsMapFragment fragment = new RestaurantsMapFragment();
        Bundle args = new Bundle();
        args.putInt("layoutIdArg", R.layout.browse_f_restaurants_map);

        args.putString("store", storeInfoAsJson);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // New maps on every view creation, so markers tied to an earlier view are not kept.
        storeMarkers = new HashMap<>();
        storeLatLngs = new HashMap<>();

        Bundle arguments = getArguments();
        if (arguments != null) {
            String storeAsJson = arguments.getString("store");

            // Gson returns null for a null string, so a missing "store" argument leaves store
            // null.
            store = GsonProvider.getGson().fromJson(storeAsJson, StoreInfo.class);
        }

        if (store != null) {
            getActivity().setTitle(store.name);
        }

        mapFragment = new SupportMapFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.mapContainer, mapFragment, null).commit();
        // The child fragment is committed before the map is requested. getMapAsync later calls
        // onMapReady on the main thread.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        // setMyLocationEnabled throws SecurityException without a location permission, so either
        // fine or coarse permission must be granted first. A detached fragment has no activity to
        // check them with, so it skips this.
        if (getActivity() != null && (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            googleMap.setMyLocationEnabled(true);
        }

        // The view may already be destroyed by the time the map is ready. In that case, zoom
        // controls and markers are skipped.
        if (getView() == null) {
            return;
        }

        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(true);

        // The store is wrapped in a one-element list because showStoreMarkers accepts any number
        // of stores.
        if (store != null) {
            List<StoreInfo> storeInfoList = new ArrayList<>();
            storeInfoList.add(store);
            showStoreMarkers(googleMap, storeInfoList);
        }

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void showStoreMarkers(GoogleMap map, List<StoreInfo> storeList) {
        int iconRes;

        // Old markers are removed from the map before clearing the lookup, so that repeated calls
        // do not stack duplicates.
        for (Marker marker : storeMarkers.keySet()) {
            marker.remove();
        }
        storeMarkers.clear();

        for (StoreInfo store : storeList) {
            // A store without an address has no position and gets no marker.
            if (store.address != null) {
                // A store with no type falls back to the generic restaurant icon.
                if (store.type == null) {
                    iconRes = R.drawable.map_restaurant;
                } else {
                    iconRes = store.type.getMarkerResource();
                }

                Marker marker = map.addMarker(new MarkerOptions()
                        .position(new LatLng(store.address.latitude, store.address.longitude))
                        .title(store.name)
                        .icon(BitmapDescriptorFactory.fromResource(iconRes)));
                storeMarkers.put(marker, store);
            }
        }

        // Here store is the field again, not the loop variable. With no store given, the camera
        // fits all markers; with one, it centres on it.
        if (store == null) {
            fitCameraToMarkers();
        } else {
            moveCameraToStore(map, store);
        }

        if (store == null) {
            // The adapter and click listener are installed only when no single store was given. A
            // null getInfoWindow keeps the default frame and fills it from getInfoContents.
            map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    return null;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    LayoutInflater layoutInflater = getActivity().getLayoutInflater();

                    View view = layoutInflater.inflate(R.layout.browse_map_info_window, null);
                    TextView storeName = view.findViewById(R.id.storeName);
                    TextView storeDescription = view.findViewById(R.id.storeDescription);

                    // A marker missing from storeMarkers returns null, so the map shows its
                    // default contents.
                    StoreInfo store = storeMarkers.get(marker);
                    if (store != null) {
                        storeName.setText(store.name);
                        // An untyped store shows an empty description.
                        storeDescription.setText(store.type != null ? getString(store.type.getNameRes()) : "");
                    } else {
                        return null;
                    }
                    return view;
                }
            });
            map.setOnInfoWindowClickListener(marker -> onMarkerInfoClicked(marker));
        }
    }

    private void onMarkerInfoClicked(Marker marker) {
        StoreInfo store = storeMarkers.get(marker);
    }

    private void fitCameraToMarkers() {
        PosLocation locationPosition = LocationHelper.getInstance().getLastLocation();

        // With no store markers and no last location, only the location marker remains, so the
        // camera zooms to it at level 13 instead of fitting bounds.
        if (storeMarkers.isEmpty() && locationMarker != null && locationPosition == null) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(locationMarker.getPosition(), 13f));
            return;
        }

        // Bounds grow to cover every store marker, the location marker and the last known
        // location, counting each point added.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        int markerCount = 0;

        for (Marker marker : storeMarkers.keySet()) {
            builder.include(marker.getPosition());
            markerCount++;
        }

        if (locationMarker != null) {
            builder.include(locationMarker.getPosition());
            markerCount++;
        }

        if (locationPosition != null) {
            builder.include(new LatLng(locationPosition.latitude, locationPosition.longitude));
            markerCount++;
        }

        // LatLngBounds.Builder.build throws when no point was included, hence the count check. For
        // example, two stores plus a last location give markerCount 3, and the camera animates to
        // their bounds with 70 px padding.
        if (markerCount > 0) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 70));
        }
    }

    /**
     * Jumps without animation to zoom 13 over the store's address. A null store or address leaves
     * the camera where it is.
     */
    private void moveCameraToStore(GoogleMap googleMap, StoreInfo transaction) {
        if (transaction != null && transaction.address != null) {
            CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(transaction.address.latitude, transaction.address.longitude)).zoom(13f).build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    @Override
    public String getLogTag() {
        return "RestaurantsMapFragment";
    }

}
