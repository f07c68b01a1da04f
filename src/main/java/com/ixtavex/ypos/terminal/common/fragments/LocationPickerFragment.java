/*
 * Lets the user choose a point on a map, either by tapping or by picking an address from search
 * results, and shows the address of that point. The map lives in a child SupportMapFragment; once
 * it is ready, an optional default location read as JSON from the activity's intent places the
 * first marker, otherwise the camera centres on the first known device position. Every placement
 * builds a fresh PosLocation and pushes it into locationSubject, whose pipeline reverse-geocodes
 * it off the main thread unless a description is already known, then writes the result into the
 * label. The fields selectedMarker, pickedLocation and addressLookupDone, shared by these steps,
 * decide what saveSelection reports. All Rx subscriptions are collected in one
 * CompositeSubscriptions and released in onDestroyView.
 */
package com.ixtavex.ypos.terminal.common.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Address;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.adapters.AddressAdapter;
import com.ixtavex.ypos.terminal.common.misc.PosLocation;
import com.ixtavex.ypos.terminal.common.network.json.GsonProvider;
import com.ixtavex.ypos.terminal.common.subscriptions.CompositeSubscriptions;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.common.LocationHelper;
import com.ixtavex.ypos.terminal.common.views.ListDividerDecoration;
import com.ixtavex.ypos.terminal.store.model.StoreInfo;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class LocationPickerFragment extends BaseFragment implements OnMapReadyCallback {

    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;

    private ImageView submitButton;
    private PosLocation defaultLocation;
    private Marker selectedMarker;
    private PosLocation pickedLocation;
    private RecyclerView addressesRecyclerView;
    private TextView addressLabel;
    private AddressAdapter addressAdapter;
    private boolean searchActive;
    private SearchView searchView;

    /**
     * Holds the address pipeline and the device-location subscription so both stop together when
     * the view is destroyed.
     */
    private CompositeSubscriptions subscriptions;
    /**
     * Carries each newly picked location into the address pipeline; it must exist before the map
     * can call placeMarker.
     */
    private rx.subjects.PublishSubject<PosLocation> locationSubject;
    /**
     * False from each placement until a lookup result, including a failed one, arrives; used by
     * saveSelection to ask the user to wait.
     */
    private boolean addressLookupDone;
    private Map<Marker, StoreInfo> markerItems;

    public static BaseFragment newInstance() {
        BaseFragment fragment = new LocationPickerFragment();
        Bundle args = new Bundle();
        args.putInt("layoutIdArg", R.layout.locationpicker_f);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        markerItems = new HashMap<>();
        subscriptions = new CompositeSubscriptions();

        // The default location comes as a JSON string; an empty or absent extra leaves
        // defaultLocation null.
        final String defaultLocationParam = getActivity().getIntent().getStringExtra("extra_default_location");

        if (!TextUtils.isEmpty(defaultLocationParam)) {
            defaultLocation = GsonProvider.getGson().fromJson(defaultLocationParam, PosLocation.class);
        }

        getActivity().setTitle(R.string.choose_location);
        // The submit button is built from its own layout and added to the activity's toolbar
        // rather than to this fragment's layout.
        submitButton = (ImageView) LayoutInflater.from(getContext())
                .inflate(R.layout.common_ui_submit_button, null);
        getBaseActivity().addToolbarButton(submitButton);
        submitButton.setOnClickListener(this::onSubmitClick);

        // Must run before getMapAsync, because onMapReady can place a marker, which pushes into
        // locationSubject.
        setupAddressPipeline();

        mapFragment = new SupportMapFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.map_container, mapFragment, null).commit();
        mapFragment.getMapAsync(this);

        // Until a marker is placed, the label shows either the default location's known address or
        // a prompt to choose.
        if (defaultLocation != null && defaultLocation.addressDescription != null) {
            addressLabel.setText(defaultLocation.addressDescription);
        } else {
            addressLabel.setText(R.string.choose_location);
        }
    }

    private void onSubmitClick(View view) {
        saveSelection();
    }

    /**
     * Hides the search results; the submit button comes back only if a location has already been
     * picked.
     */
    private void resetSearchUi() {
        searchActive = false;
        searchView.setQuery("", false);
        addressesRecyclerView.setVisibility(View.GONE);
        if (pickedLocation != null) {
            submitButton.setVisibility(View.VISIBLE);
        }
    }

    // Resolves an address description for every newly picked location
    private void setupAddressPipeline() {
        locationSubject = rx.subjects.PublishSubject.create();
        // switchMap drops any lookup still running when a newer location arrives, so a slow result
        // for an old point can never overwrite the label of the current one.
        subscriptions.add(locationSubject
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(this::showDeterminingAddress)
                .switchMap(location -> resolveAddress(location)
                        .onErrorReturn(LocationPickerFragment::toErrorMessage))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onAddressResolved));
    }

    private void showDeterminingAddress(PosLocation location) {
        addressLabel.setText(R.string.determining_address);
    }

    /**
     * A location that already has a description, such as one chosen from search results, skips
     * geocoding and emits that description at once.
     */
    private static Observable<String> resolveAddress(final PosLocation pickedLocation) {
        if (pickedLocation.addressDescription == null) {
            return Observable.create((Observable.OnSubscribe<String>) subscriber -> fetchAddress(pickedLocation, subscriber))
                    .subscribeOn(Schedulers.computation());
        } else {
            return Observable.just(pickedLocation.addressDescription);
        }
    }

    private static void fetchAddress(PosLocation pickedLocation, Subscriber subscriber) {
        LocationHelper.getInstance().reverseGeocode(pickedLocation, subscriber);
    }

    /**
     * A null value, which is what a failed lookup maps to, still ends the wait but leaves the
     * label showing its current text.
     */
    private void onAddressResolved(String addressDescription) {
        AppLogger.logDebug("LocationPickerFragment", "received new address: " + addressDescription);
        addressLookupDone = true;
        if (addressDescription == null) {
            return;
        }

        // pickedLocation is always the latest placement, and switchMap ensures this result belongs
        // to it.
        pickedLocation.addressDescription = addressDescription;
        addressLabel.setText(addressDescription);
    }

    @Override
    protected void onViewBind(View rootView) {
        addressLabel = (TextView) findView(R.id.picked_location_label);

        onClick(R.id.picked_location_panel, this::onPickedLocationClick);
        // The panel recentres the camera on the current marker when tapped.
        findView(R.id.picked_location_panel).setBackgroundColor(ActivityCompat.getColor(getActivity(), R.color.bg_grey_light));

        addressesRecyclerView = (RecyclerView) findView(R.id.addresses_recycler_view);
        addressesRecyclerView.addItemDecoration(new ListDividerDecoration(getActivity(), null));
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        addressesRecyclerView.setLayoutManager(layoutManager);
        // The adapter gets this fragment so that a chosen result can call onAddressSelected.
        addressAdapter = new AddressAdapter(this);
        addressesRecyclerView.setAdapter(addressAdapter);
    }

    private void onPickedLocationClick(View view) {
        recenterOnMarker();
    }

    private void recenterOnMarker() {
        moveCameraToMarker();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        googleMap.getUiSettings().setZoomControlsEnabled(true);

        // The my-location layer is turned on only with fine or coarse location permission, since
        // enabling it without permission throws a SecurityException.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }

        googleMap.setOnMapClickListener(this::onMapClicked);

        final LocationHelper locationHelper = LocationHelper.getInstance();
        locationHelper.refresh();

        // The default point is placed with a null description, so it is reverse-geocoded and the
        // label switches to the determining text. The camera jumps to zoom 13 without animation.
        if (defaultLocation != null) {
            final LatLng defaultLatLng = new LatLng(defaultLocation.latitude, defaultLocation.longitude);
            placeMarker(defaultLatLng, null);
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLatLng, 13f));
            return;
        }

        // Without a default location, center on the first known device location
        subscriptions.add(locationHelper.observeLocation()
                .filter(LocationPickerFragment::isLocationPresent)
                .take(1)
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::centerOnLocation));
    }

    private void onMapClicked(LatLng latLng) {
        placeMarker(latLng, null);
    }

    /**
     * Returns a boxed Boolean because it serves as an Rx filter function.
     */
    private static Boolean isLocationPresent(PosLocation curLocation) {
        return curLocation != null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        subscriptions.unsubscribe();
    }

    private void centerOnLocation(PosLocation posLocation) {
        // Skips the camera move if the fragment's view is already gone when the location arrives.
        if (getView() == null) {
            return;
        }
        animateCameraTo(new LatLng(posLocation.getLatitude(), posLocation.getLongitude()));
    }

    /**
     * Keeps exactly one marker, moving it after the first placement. The submit button is shown
     * only while the address list is hidden.
     */
    private void placeMarker(LatLng latLng, String addressDescription) {
        if (submitButton.getVisibility() != View.VISIBLE) {
            if (addressesRecyclerView.getVisibility() == View.GONE) {
                submitButton.setVisibility(View.VISIBLE);
            }
        }

        if (selectedMarker != null) {
            selectedMarker.setPosition(latLng);
        } else {
            final MarkerOptions markerOptions = new MarkerOptions().position(latLng);
            selectedMarker = googleMap.addMarker(markerOptions);
        }

        pickedLocation = new PosLocation(selectedMarker.getPosition().latitude, selectedMarker.getPosition().longitude);
        pickedLocation.addressDescription = addressDescription;
        // Reset before publishing so that saveSelection waits for the lookup of this new point.
        addressLookupDone = false;
        locationSubject.onNext(pickedLocation);
    }

    void saveSelection() {
        // Rejects a save with no marker, or while an unknown address is still being looked up.
        if (selectedMarker == null) {
            Toaster.show(this, R.string.please_chose_location);
        } else if (pickedLocation.addressDescription == null && !addressLookupDone) {
            Toaster.show(this, R.string.please_wait_until_the_address_is_determined);
        }
    }

    public boolean isSearchActive() {
        return searchActive;
    }

    public void closeSearch() {
        searchView.onActionViewCollapsed();
        resetSearchUi();
    }

    /**
     * Ignored until the map is ready. The formatted address is passed along, so no reverse
     * geocoding happens for search results.
     */
    public void onAddressSelected(Address address) {
        if (googleMap == null) {
            return;
        }

        placeMarker(new LatLng(address.getLatitude(), address.getLongitude()),
                LocationHelper.getInstance().formatAddress(address));
        moveCameraToMarker();
        closeSearch();
    }

    private void moveCameraToMarker() {
        if (selectedMarker != null) {
            animateCameraTo(selectedMarker.getPosition());
        }
    }

    private void animateCameraTo(LatLng target) {
        // Every camera move in this class uses zoom level 13.
        final CameraUpdate update = CameraUpdateFactory.newLatLngZoom(target, 13f);
        googleMap.animateCamera(update);
    }

    /**
     * Maps any lookup error to null; the cause is discarded.
     */
    private static String toErrorMessage(Throwable t) {
        return null;
    }

    @Override
    public String getLogTag() {
        return "LocationPickerFragment";
    }
}
