/*
 * Lets a POS user pick a customer delivery address on a map or through place autocomplete, shown
 * as a dialog, and saves it to the server. A suggestion pick goes through place details, and a map
 * tap goes through reverse geocoding; both fill the form fields, move the single marker and test
 * it against the store's delivery zones. Those zones are loaded and drawn once the map is ready.
 * The picked coordinates, the structured address and the marker are shared state: a text watcher
 * on the autocomplete clears the coordinates and marker when the user edits the text. OK builds a
 * CustomerAddress, posts it, and on success hands it to the target fragment, which must implement
 * AddressCallback.
 */
package com.ixtavex.ypos.terminal.profile.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.GeocodingHelper;
import com.ixtavex.ypos.terminal.common.LocationProvider;
import com.ixtavex.ypos.terminal.common.address.AddressFields;
import com.ixtavex.ypos.terminal.common.misc.PlacesClientProvider;
import com.ixtavex.ypos.terminal.common.misc.PosLocation;
import com.ixtavex.ypos.terminal.common.misc.googlegeo.network.GoogleNetworkService;
import com.ixtavex.ypos.terminal.common.misc.googlegeo.network.responses.GooglePlacesDetailsResponse;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.ui.ViewUtils;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.ColorPalette;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.common.util.UiStateController;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.common.views.ClearableAutoCompleteTextView;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.ServerEndpoints;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.helpers.ZipInputHelper;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.models.Customer;
import com.ixtavex.ypos.terminal.core.models.CustomerAddress;
import com.ixtavex.ypos.terminal.core.models.DeliveryZone;
import com.ixtavex.ypos.terminal.core.models.DeliveryZoneSort;
import com.ixtavex.ypos.terminal.core.models.Polygon;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.core.models.StoreCoordinate;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;
import com.ixtavex.ypos.terminal.order.AddNewCustomerAddressDialogShower;
import com.ixtavex.ypos.terminal.profile.adapters.PlaceArrayAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import retrofit2.Call;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Dialog fragment with two layouts. When DeviceUtils.isWideScreen() is false, the map is shown
 * first with the fields hidden, and OK and Cancel step between the map pane and the fields pane.
 * When it is true, the layout stays as inflated and OK saves directly. A non-null existing address
 * turns the dialog into a read-only view.
 */
public class AddAddressFragment extends BaseFragment implements GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback {

    /**
     * Static, so it is shared by every instance: the elapsedRealtime of the last dialog actually
     * shown, used by showGoogleMapAddress to ignore repeat opens.
     */
    private static long lastShowTime;

    private ClearableAutoCompleteTextView addressAutoComplete;
    private PlaceArrayAdapter suggestionAdapter;
    private LocationProvider locationPermissionHelper;
    private PlacesClient placesClient;
    private GoogleMap googleMap;
    /**
     * Coordinates stored with the saved address. placeMarker sets them, and they are restored from
     * saved state or the existing address. The text watcher nulls them when the user edits the
     * autocomplete text, unless geocoding has failed.
     */
    private PosLocation pickedLocation;
    /**
     * Last structured address from place details, reverse geocoding, saved state or the existing
     * address; written to instance state and always set through setAddressDetails so the fields
     * match it.
     */
    private AddressFields addressDetails;
    /**
     * True while the map pane replaces the fields. It makes OK act as Next, switching to the
     * fields, and Cancel dismiss instead of going back.
     */
    private boolean mapVisible;
    /**
     * Holds DeviceUtils.isWideScreen(); when true, showMapOnlyLayout does nothing and mapVisible
     * stays false.
     */
    private boolean mapOnlyMode;
    private UiStateController loadingHelper;
    /**
     * Parsed from the arguments; when non-null, inputs are disabled, map taps are ignored and OK
     * only dismisses.
     */
    private CustomerAddress existingAddress;

    /**
     * Null until onMapReady's store and zone request completes; used by placeMarker's zone test
     * and by the marker info window.
     */
    private List<DeliveryZone> deliveryZones;
    private DeliveryZoneSort deliveryZoneSort;
    @BindView(R.id.map_container)
    View mapContainer;
    @BindView(R.id.fields_scroll)
    View fieldsContainer;
    @BindView(R.id.address_zip)
    EditText zipEdit;
    @BindView(R.id.address_city)
    EditText cityEdit;
    @BindView(R.id.address_state)
    EditText stateEdit;
    @BindView(R.id.address_address)
    EditText addressEdit;
    @BindView(R.id.address_apt)
    EditText aptEdit;
    @BindView(R.id.entrance)
    EditText entranceEdit;
    @BindView(R.id.floor)
    EditText floorEdit;
    @BindView(R.id.intercom)
    EditText intercomEdit;
    @BindView(R.id.address_comment)
    EditText commentEdit;
    @BindView(R.id.ok_button)
    Button okButton;
    @BindView(R.id.cancel_button)
    Button cancelButton;
    /**
     * The one marker on the map, reused for every pick so that only one point is ever shown.
     */
    private Marker locationMarker;
    /**
     * True only for the duration of the setText in applyGeocodedAddress; while it is true,
     * removeMarker leaves the marker in place.
     */
    private boolean suppressTextEvents;
    /**
     * Attached in onResume and detached in onPause, and also detached for the duration of a
     * map-tap reverse geocode so the filled-in text does not clear the new pick.
     */
    private TextWatcher addressWatcher;
    /**
     * Set when reverse geocoding fails, so that text the user types for the tapped point keeps the
     * marker and coordinates; cleared on the next successful geocode.
     */
    private boolean geocodeFailed;
    /**
     * Kept from onCreateDialog so hideKeyboard can find the focused view in the dialog window.
     */
    private Dialog dialog;

    /**
     * Packs the layout id, the store id and, only when an address is given, that address as JSON;
     * a null address therefore opens the dialog for creating a new address.
     */
    public static BaseFragment newInstance(CustomerAddress address, String storeId) {
        AddAddressFragment addAddressFragment = new AddAddressFragment();
        Bundle b = new Bundle();
        b.putInt("layoutIdArg", R.layout.profile_f_add_address);
        b.putString("extra_store_id", storeId);
        if (address != null) {
            b.putString("extra_profile_address", JsonUtils.getGson(false).toJson(address));
        }
        addAddressFragment.setArguments(b);
        return addAddressFragment;
    }

    /**
     * An existing address always prefers the map dialog; a new one uses it only when map address
     * creation is enabled in settings. Both also require the device map check. Otherwise the
     * fallback shower is used, and only it receives saveListener; the map path reports back
     * through the target's AddressCallback instead.
     */
    public static void showAddressDialog(CustomerAddress address, BaseFragment targetFragment, String storeId,
                                         Customer customer, rx.functions.Action1<CustomerAddress> saveListener) {
        boolean googleMap = address != null;
        if (isMapAllowed(targetFragment, googleMap)) {
            showGoogleMapAddress(address, targetFragment, storeId);
        } else {
            AddNewCustomerAddressDialogShower addressDialogShower =
                    new AddNewCustomerAddressDialogShower(targetFragment, customer, address, saveListener);
            addressDialogShower.show();
        }
    }

    /**
     * Example: for a new address (googleMap false) with the setting off, the result is false
     * whatever the device supports; for an existing address, only DeviceUtils.isMapAvailable
     * decides.
     */
    public static boolean isMapAllowed(BaseFragment targetFragment, boolean googleMap) {
        return (googleMap || AppSettings.isGoogleMapAddressCreationEnabled())
                && DeviceUtils.isMapAvailable(targetFragment.getActivity());
    }

    private static void showGoogleMapAddress(final CustomerAddress address, final BaseFragment targetFragmentView,
                                             final String storeId) {
        // Debounce: with a last show at 10000 ms and now at 11200 ms, the gap of 1200 is under
        // 1500, so the call is skipped. lastShowTime moves only when a dialog really opens, so
        // skipped calls do not extend the window.
        long now = SystemClock.elapsedRealtime();
        if (now - lastShowTime < 1500f) {
            AppLogger.logDebug("FindCustomerAddressFragment", " skip showGoogleMapAddress due debounce");
            return;
        }

        BaseFragment addAddressFragment = newInstance(address, storeId);
        addAddressFragment.show(targetFragmentView.getFragmentManager(), addAddressFragment.getLogTag());
        // The target is set after show; onOkClick later casts it to AddressCallback, so the
        // caller's fragment must implement that interface.
        addAddressFragment.setTargetFragment(targetFragmentView, 99999);
        lastShowTime = now;
    }

    @Override
    protected void onViewBind(View view) {
        addressAutoComplete = (ClearableAutoCompleteTextView) findView(R.id.profile_fullAddress);
    }

    @SuppressLint("WrongViewCast")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mapOnlyMode = DeviceUtils.isWideScreen();

        // Swaps the content for a loading view while the address is being saved; onSaveFailed
        // swaps it back.
        loadingHelper = new UiStateController.Builder()
                .loadingView(view.findViewById(R.id.loading_ui))
                .contentView(view.findViewById(R.id.content_ui))
                .fadeInAnimation(R.anim.new_fade_in)
                .fadeOutAnimation(R.anim.new_fade_out)
                .build();

        // If the places client cannot be created, an error is shown and the dialog closes after
        // 300 ms. Returning here skips all listener, adapter and map setup, so nothing below runs
        // for this view.
        try {
            placesClient = PlacesClientProvider.createPlacesClient();
        } catch (Exception e) {
            AppLogger.logException(e);
            Toaster.showMessage(getActivity(), PosFail.fromThrowable(e).getErrorDescription(getActivity()).getDisplayText());
            ThreadUtils.runDelayed(this::dismiss, 300);
            return;
        }

        // Restores a pick made before recreation. Empty strings are skipped, and the null check
        // keeps details that parse to null from reaching setAddressDetails, which reads their
        // fields.
        if (savedInstanceState != null) {
            String pickedLocationJson = savedInstanceState.getString("pickedLocation");
            String addressDetailsJson = savedInstanceState.getString("addressDetails");
            if (!TextUtils.isEmpty(pickedLocationJson)) {
                pickedLocation = JsonUtils.getGson(false).fromJson(pickedLocationJson, PosLocation.class);
            }
            if (!TextUtils.isEmpty(addressDetailsJson)) {
                AddressFields restoredDetails = JsonUtils.getGson(false).fromJson(addressDetailsJson, AddressFields.class);
                if (restoredDetails != null) {
                    setAddressDetails(restoredDetails);
                }
            }

        }

        // A restored pick with details counts as usable, so the zone state is set to ENABLED
        // before the map confirms it.
        if (addressDetails != null && pickedLocation != null) {
            applyZoneState(ZoneState.ENABLED);
        }

        // Arguments are read after saved state, so an existing address overrides any restored
        // pick. Its coordinates are used only when both latitude and longitude are present.
        if (getArguments() != null) {
            String address = getArguments().getString("extra_profile_address", null);
            if (address != null) {
                existingAddress = JsonUtils.fromJson(address, CustomerAddress.class);
            }

            if (existingAddress != null) {
                if (existingAddress.latitude != null && existingAddress.longitude != null) {
                    pickedLocation = new PosLocation(
                            existingAddress.latitude,
                            existingAddress.longitude);
                }

                setAddressDetails(new AddressFields(existingAddress));
                addressAutoComplete.setText(existingAddress.fullAddress);
            }
        }

        // Created here but attached only in onResume, so the programmatic setText above does not
        // clear the pick.
        addressWatcher = new AddressTextWatcher();

        addressAutoComplete.setOnItemClickListener(this::onSuggestionItemClick);

        suggestionAdapter = new PlaceArrayAdapter(getContext(), 0, null, placesClient);
        addressAutoComplete.setAdapter(suggestionAdapter);
        // Lets the keyboard's Done key take the top suggestion; see handleEditorAction.
        addressAutoComplete.setOnEditorActionListener(this::handleEditorAction);

        hideSoftKeyboard();

        locationPermissionHelper = LocationProvider.getInstance();

        // The map loads asynchronously; zones, the marker and the camera are set up in onMapReady.
        addMapFragment();

        showMapOnlyLayout();

        // Read-only mode: Cancel is hidden and OK only dismisses, so nothing typed here can reach
        // the server. The fields show the stored values rather than the geocoded ones.
        if (existingAddress != null) {
            cancelButton.setVisibility(View.GONE);

            addressAutoComplete.setEnabled(false);

            zipEdit.setEnabled(false);
            cityEdit.setEnabled(false);
            stateEdit.setEnabled(false);
            addressEdit.setEnabled(false);
            aptEdit.setEnabled(false);
            entranceEdit.setEnabled(false);
            floorEdit.setEnabled(false);
            intercomEdit.setEnabled(false);
            commentEdit.setEnabled(false);

            zipEdit.setText(existingAddress.getZipSafe());
            cityEdit.setText(existingAddress.city);
            stateEdit.setText(existingAddress.state);
            addressEdit.setText(existingAddress.fullAddress);
            aptEdit.setText(existingAddress.apt);
            entranceEdit.setText(existingAddress.entrance);
            floorEdit.setText(existingAddress.floor);
            intercomEdit.setText(existingAddress.intercom);
            commentEdit.setText(existingAddress.getComment());
        }

        ZipInputHelper.INSTANCE.applyZipInputType(zipEdit);
    }

    private void onSuggestionItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectSuggestion(position);
    }

    /**
     * When Done is pressed while suggestions are open, committing a completion at position 0
     * performs an item click on the first row. That runs onSuggestionItemClick, and so
     * selectSuggestion(0). Returning true consumes the key; any other action falls through to
     * default handling.
     */
    private boolean handleEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        if (id == EditorInfo.IME_ACTION_DONE && addressAutoComplete.isPopupShowing()) {
            addressAutoComplete.setListSelection(0);
            addressAutoComplete.onCommitCompletion(new CompletionInfo(0, 0, null));
            return true;
        }
        return false;
    }

    /**
     * Only used when not wide screen: it starts in map mode with the fields hidden. The fields are
     * widened to full width and the map's start margin is removed, so each pane fills the dialog
     * when shown alone.
     */
    private void showMapOnlyLayout() {
        if (!mapOnlyMode) {
            mapVisible = true;

            okButton.setText(R.string.next);

            fieldsContainer.setVisibility(View.GONE);
            ViewGroup.LayoutParams params = fieldsContainer.getLayoutParams();

            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            fieldsContainer.setLayoutParams(params);

            ViewUtils.setStartMargin(mapContainer, 0);
        }
    }

    /**
     * On wide screens, or while the map is showing, Cancel closes the dialog; on the fields pane
     * it acts as Back and returns to the map.
     */
    @OnClick(R.id.cancel_button)
    public void onCancelClick() {
        if (mapOnlyMode || mapVisible) {
            dismiss();
        } else {
            setMapMode(true);
        }
    }

    /**
     * Three cases: on the map pane OK advances to the fields; in read-only mode it closes;
     * otherwise it validates the form and saves.
     */
    @OnClick(R.id.ok_button)
    public void onOkClick() {
        if (mapVisible) {
            setMapMode(false);
        } else if (existingAddress != null) {
            hideKeyboard();
            dismiss();
        } else {
            CustomerAddress address = new CustomerAddress();
            // The cast throws ClassCastException if the target fragment does not implement
            // AddressCallback.
            AddressCallback callback = ((AddressCallback) getTargetFragment());

            address.customerId = callback.getCustomer().customerId;
            // A new random id is generated on the client for each save attempt.
            address.addressId = UUID.randomUUID().toString();
            Store store = PosAccount.getSession().getCredentials().storeInfo;
            // The country comes from the logged-in store's address when available, otherwise from
            // the selected server endpoint's country code.
            if (store != null && store.address != null && store.address.country != null) {
                address.country = store.address.country.toString();
            } else {
                address.country = ServerEndpoints.getSelected().countryCode;
            }
            address.zip = zipEdit.getText().toString();
            address.city = cityEdit.getText().toString();
            address.state = stateEdit.getText().toString();

            String addressText = addressEdit.getText().toString();
            // The street text is the only required field; returning here leaves the UI unchanged
            // so the user can correct it before any network call.
            if (addressText.isEmpty()) {
                addressEdit.setError(getString(R.string.required));
                return;
            }

            address.fullAddress = addressText;
            address.apt = aptEdit.getText().toString();
            address.entrance = entranceEdit.getText().toString();
            address.floor = floorEdit.getText().toString();
            address.intercom = intercomEdit.getText().toString();
            address.deliveryDetails = commentEdit.getText().toString();
            // Coordinates are optional; without a pick, the address is saved with its latitude and
            // longitude left unset.
            if (pickedLocation != null) {
                address.latitude = pickedLocation.latitude;
                address.longitude = pickedLocation.longitude;
            }

            // OK is disabled to prevent a second submit while the request runs. Only onSaveFailed
            // re-enables it, because success dismisses the dialog.
            loadingHelper.showLoading();
            okButton.setEnabled(false);
            // observeForTerminal supplies the session to buildAddressCall; the result goes to
            // onAddressSaved or onSaveFailed.
            addSub(
                    ApiCallback.observeForTerminal((session) -> buildAddressCall(address, session))
                            .subscribe(
                                    resp -> onAddressSaved(callback, address, resp),
                                    this::onSaveFailed
                            )
            );
        }
    }

    /**
     * Narrows the service call returned by addCustomerAddress to Call<BaseResponse> with a raw
     * cast; the response body is not read by the caller.
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    private static Call<BaseResponse> buildAddressCall(CustomerAddress address,
                                                       PosSession session) {
        @SuppressWarnings({"unchecked", "rawtypes"})
        Call<BaseResponse> addV2CustomerRequest = (Call)
                session.getCoreModule().getServiceModule().addCustomerAddress(address);
        return addV2CustomerRequest;
    }

    /**
     * Passes the locally built address, including its client-made id, to the target; the server
     * response is ignored.
     */
    private void onAddressSaved(AddressCallback callback, CustomerAddress address, BaseResponse r) {
        callback.saveAddress(address);
        hideKeyboard();
        dismiss();
    }

    /**
     * Restores the form and OK button so the user can retry, and reports the error.
     */
    private void onSaveFailed(Throwable t) {
        okButton.setEnabled(true);
        loadingHelper.showContent();

        AppLogger.logException(t);
        ErrorHandler.showErrorMessage(t, false);
    }

    /**
     * Cross-fades the two panes. The outgoing pane's visibility changes only when its fade ends:
     * the fields become GONE, while the map becomes INVISIBLE and so stays laid out. Button labels
     * follow the pane: Next/Cancel on the map, OK/Back on the fields.
     */
    private void setMapMode(boolean showMap) {
        if (showMap) {
            mapVisible = true;

            fieldsContainer.animate().alpha(0).withEndAction(this::hideFieldsContainer).start();

            mapContainer.setVisibility(View.VISIBLE);
            mapContainer.setAlpha(0);
            mapContainer.animate().alpha(1).start();

            okButton.setText(R.string.next);
            cancelButton.setText(R.string.cancel_button_text);

        } else {
            mapVisible = false;

            mapContainer.animate().alpha(0).withEndAction(this::hideMapContainer).start();

            fieldsContainer.setVisibility(View.VISIBLE);
            fieldsContainer.setAlpha(0);
            fieldsContainer.animate().alpha(1).start();

            okButton.setText(R.string.ok_button_text);
            cancelButton.setText(R.string.back);
        }
    }

    private void hideFieldsContainer() {
        fieldsContainer.setVisibility(View.GONE);
    }

    private void hideMapContainer() {
        mapContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Places a fresh map fragment in the container each time the view is created; getMapAsync
     * later calls onMapReady.
     */
    private void addMapFragment() {
        SupportMapFragment mMapFragment = new SupportMapFragment();

        getChildFragmentManager().beginTransaction().replace(R.id.mapContainer, mMapFragment, null).commit();

        mMapFragment.getMapAsync(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the removal in onPause so edits are only tracked while the dialog is in the
        // foreground.
        addressAutoComplete.addTextChangedListener(addressWatcher);
    }

    @Override
    public void onPause() {
        super.onPause();
        addressAutoComplete.removeTextChangedListener(addressWatcher);
        hideSoftKeyboard();
    }

    /**
     * Stores the pick and the details as JSON so onViewCreated can restore them; the restore
     * tolerates either being null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("pickedLocation", JsonUtils.getGson(false).toJson(pickedLocation));
        outState.putString("addressDetails", JsonUtils.getGson(false).toJson(addressDetails));
    }

    /**
     * Runs once the map exists. It clears any old marker, enables zoom controls and the location
     * layer when permitted, and requests the store and its zones. It then wires map taps and the
     * zone info window, and centers on the device location when nothing is picked yet.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        this.googleMap = googleMap;
        removeMarker();
        this.googleMap.getUiSettings().setZoomControlsEnabled(true);
        enableMyLocation(this.googleMap);

        // Uses the store id passed to newInstance, falling back to the terminal's own store.
        String storeId = getArguments().getString("extra_store_id", PosAccount.getCredentials().terminalInfo.storeId);
        // zipWith emits one pair only after both the store and the zone list arrive; an error from
        // either request goes to showPlacesError instead.
        addSub(
                PosAccount.getSession().getCoreModule().getStore(storeId, false)
                        .zipWith(
                                PosAccount.getSession().getCoreModule().getDeliveryZones(storeId),
                                Pair::new
                        )
                        .subscribe(
                                pair -> plotDeliveryZones(pair),
                                this::showPlacesError
                        )
        );

        this.googleMap.setOnMapClickListener(this::onMapClicked);

        // Returning null from getInfoWindow keeps the default frame; getInfoContents fills it with
        // the zone description for the marker's point, or returns null to fall back to the marker
        // title.
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                CharSequence infoString = Formatter.describeZoneForPoint(
                        getContext(), marker.getPosition(), deliveryZones, deliveryZoneSort
                );
                if (!TextUtils.isEmpty(infoString)) {
                    TextView textView = new TextView(getContext());
                    textView.setTextColor(getResources().getColor(R.color.text_black));
                    textView.setText(infoString);
                    return textView;
                }
                return null;
            }
        });

        // With no pick, the first non-null device location centers the camera once; take(1) ends
        // the subscription after that.
        if (pickedLocation == null) {
            addSub(
                    locationPermissionHelper.requestLocation(getActivity())
                            .filter(AddAddressFragment::hasLocation)
                            .take(1)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(this::moveToLocation, AddAddressFragment::logError)
            );
        }
    }

    /**
     * Draws every zone polygon that has coordinates, filled and stroked with the zone color via
     * ColorPalette.withAlpha, and collects every vertex into one bounds. Example: zone A has a
     * 4-point polygon and zone B has no polygons, so one polygon is drawn and the bounds cover
     * those 4 points. Zones are stored first so the marker placed below can be tested against
     * them.
     */
    private void plotDeliveryZones(Pair<Store, List<DeliveryZone>> pair) {
        this.deliveryZones = pair.second;
        this.deliveryZoneSort = pair.first.deliveryZoneSort;

        if (deliveryZones != null && !deliveryZones.isEmpty()) {
            LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
            int size = deliveryZones.size();

            boolean isPolygonExist = false;
            for (int i = 0; i < size; i++) {
                DeliveryZone z = deliveryZones.get(i);
                if (z.polygons != null) {
                    int color = ColorPalette.withAlpha(z.color);
                    int polygonsSize = z.polygons.size();
                    for (int j = 0; j < polygonsSize; j++) {
                        Polygon polygon = z.polygons.get(j);
                        if (!Utilities.isEmptyCollection(polygon.coordinates)) {
                            isPolygonExist = true;
                            List<LatLng> coordinates = new ArrayList<>();
                            for (int k = 0, coordSize = polygon.coordinates.size(); k < coordSize; k++) {
                                StoreCoordinate coordinate = polygon.coordinates.get(k);
                                LatLng latLng = new LatLng(coordinate.latitude, coordinate.longitude);
                                coordinates.add(latLng);
                                boundsBuilder.include(latLng);
                            }
                            PolygonOptions polygonOptions = new PolygonOptions();
                            polygonOptions.addAll(coordinates);
                            polygonOptions.fillColor(color);
                            polygonOptions.strokeColor(color);
                            polygonOptions.strokeWidth(DeviceUtils.dpToPx(2));

                            googleMap.addPolygon(polygonOptions);
                        }
                    }
                }
            }

            // The camera fits all zones only when something was drawn and no pick exists;
            // otherwise the pick below sets the camera instead.
            if (isPolygonExist && pickedLocation == null) {
                onMapLoaded(boundsBuilder);
            }
        }

        // A restored or existing pick gets its marker, camera and zone state only now, because the
        // zone test needs the zones just loaded.
        if (pickedLocation != null) {
            LatLng latLng = new LatLng(pickedLocation.getLatitude(), pickedLocation.getLongitude());

            boolean inZones = placeMarker(latLng);
            moveCameraTo(latLng);

            applyZoneState(inZones ? ZoneState.ENABLED : ZoneState.OUT_OF_ZONE_BLOCKED);
        }
    }

    private void showPlacesError(Throwable e) {
        AppLogger.logException(e);
        Toaster.showError(getActivity(), e);
    }

    /**
     * Clearing the text before detaching the watcher lets the watcher drop the old pick, unless
     * geocoding had failed. placeMarker then sets the new one. Detaching before the lookup keeps
     * the geocoded text from clearing it again. Until the lookup finishes, the zone state is
     * DISABLED.
     */
    private void onMapClicked(LatLng latLng) {
        if (existingAddress != null) {
            return;
        }

        hideKeyboard();
        addressAutoComplete.setHint(R.string.geocoder_loading_hint);
        addressAutoComplete.setText("");
        addressAutoComplete.removeTextChangedListener(addressWatcher);

        boolean inZone = placeMarker(latLng);
        applyZoneState(ZoneState.DISABLED);

        // Reverse geocoding runs on the computation scheduler, and its result is delivered on the
        // main thread.
        GeocodingHelper.reverseGeocodeAddress(new PosLocation(locationMarker.getPosition().latitude,
                locationMarker.getPosition().longitude))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        address -> applyGeocodedAddress(inZone, address),
                        error -> markGeocodeError(error)
                );
    }

    /**
     * The adapter is removed while the text is set, so filling in the geocoded address does not
     * start a suggestion lookup. The zone result computed at tap time decides the final state.
     */
    private void applyGeocodedAddress(boolean inZone, AddressFields address) {
        setAddressDetails(address);
        addressAutoComplete.setAdapter(null);
        addressAutoComplete.setHint(R.string.address_label);
        suppressTextEvents = true;
        addressAutoComplete.setText(address.formattedAddress);
        suppressTextEvents = false;
        addressAutoComplete.setAdapter(suggestionAdapter);
        addressAutoComplete.addTextChangedListener(addressWatcher);

        geocodeFailed = false;
        applyZoneState(inZone ? ZoneState.ENABLED : ZoneState.OUT_OF_ZONE_BLOCKED);
    }

    /**
     * The marker and coordinates from the tap are kept; geocodeFailed lets the user type the
     * address without losing them, but the zone state stays DISABLED.
     */
    private void markGeocodeError(Throwable error) {
        geocodeFailed = true;
        addressAutoComplete.setHint(R.string.geocoder_error_hint);
        addressAutoComplete.setText("");
        addressAutoComplete.addTextChangedListener(addressWatcher);
        applyZoneState(ZoneState.DISABLED);
    }

    private static Boolean hasLocation(PosLocation location) {
        return location != null;
    }

    private static void logError(Throwable er) {
        AppLogger.logException(er);
    }

    /**
     * Copies postal code, city, state and formatted address into the form; a non-empty address
     * clears any earlier required-field error.
     */
    private void fillFields(AddressFields details) {
        zipEdit.setText(details.postalCode);
        cityEdit.setText(details.city);
        stateEdit.setText(details.state);
        addressEdit.setText(details.formattedAddress);
        if (!addressEdit.getText().toString().isEmpty()) {
            addressEdit.setError(null);
        }
    }

    /**
     * Only the first permission result is checked; when it is granted, the location source is
     * refreshed and the map's my-location layer is enabled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationPermissionHelper.refreshLocation(getActivity());
            enableMyLocation(googleMap);
        } else {
            locationPermissionHelper.onPermissionDenied();
        }
    }

    /**
     * Either fine or coarse location permission is enough to show the my-location layer and
     * button; a null map is skipped.
     */
    private void enableMyLocation(GoogleMap map) {
        if (map != null) {
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                map.setMyLocationEnabled(true);
                map.getUiSettings().setMyLocationButtonEnabled(true);
            }
        }
    }

    /**
     * Dispatches to the chosen constant's own handle method.
     */
    private void applyZoneState(ZoneState zoneState) {
        zoneState.handle(this);
    }

    /**
     * Moves the existing marker or creates the first one, then tests the point against the loaded
     * zones. Outside all zones, the marker shows the out-of-zone title. Inside a zone, the info
     * window opens only when the zone description is non-empty. pickedLocation is always updated
     * to the marker position, and the method returns whether the point is in a zone.
     */
    private boolean placeMarker(LatLng latLng) {
        AppLogger.logDebug("AddAddressFragment", "addMarkAndCheckZone");
        if (locationMarker != null) {
            AppLogger.logDebug("AddAddressFragment", "addMarkAndCheckZone use existed");
            locationMarker.setPosition(latLng);
        } else {
            AppLogger.logDebug("AddAddressFragment", "addMarkAndCheckZone create new");
            MarkerOptions options = new MarkerOptions().position(latLng);
            locationMarker = googleMap.addMarker(options);
        }

        boolean inZones = true;
        if (!Formatter.isPointInZones(latLng, deliveryZones)) {
            inZones = false;
            locationMarker.setTitle(getString(R.string.address_out_of_delivery_zone));
            locationMarker.showInfoWindow();
        } else {
            if (!TextUtils.isEmpty(Formatter.describeZoneForPoint(getContext(),
                    latLng, deliveryZones, deliveryZoneSort))) {
                locationMarker.showInfoWindow();
            }
        }
        pickedLocation = new PosLocation(
                locationMarker.getPosition().latitude,
                locationMarker.getPosition().longitude);
        return inZones;
    }

    /**
     * Does nothing while suppressTextEvents is set; otherwise it removes the marker and nulls it,
     * so the next placeMarker creates a new one.
     */
    private void removeMarker() {
        AppLogger.logDebug("AddAddressFragment", "removeMarker");
        if (locationMarker != null && !suppressTextEvents) {
            locationMarker.remove();
            locationMarker = null;
            AppLogger.logDebug("AddAddressFragment", "removeMarker removed");
        }
    }

    /**
     * The location arrives asynchronously and may come after the view is gone, in which case it is
     * dropped.
     */
    private void moveToLocation(PosLocation location) {
        if (getView() == null) {
            return;
        }
        moveCameraTo(new LatLng(location.getLatitude(), location.getLongitude()));
    }

    /**
     * Centers on the point at zoom level 13 without animation.
     */
    private void moveCameraTo(LatLng latLng) {
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, 13);
        googleMap.moveCamera(update);
    }

    /**
     * newLatLngBounds needs the map's laid-out size, so the fit waits for the map-loaded callback;
     * 70 px of padding keeps the zone edges off the border.
     */
    private void onMapLoaded(LatLngBounds.Builder boundsBuilder) {
        googleMap.setOnMapLoadedCallback(() -> {
            LatLngBounds bounds = boundsBuilder.build();
            int padding = 70;
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
        });
    }

    /**
     * In read-only mode the keyboard is hidden both here and again when the dialog is shown, since
     * no field should take input.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        if (existingAddress != null) {
            hideKeyboard();
        }
        dialog.setOnShowListener(this::onDialogShown);
        return dialog;
    }

    private void onDialogShown(DialogInterface dialogInterface) {
        if (existingAddress != null) {
            hideKeyboard();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Sets the minimum size to 90% of the visible window frame; for an 1200x800 frame that is
        // 1080x720.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Rect displayRectangle = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        view.setMinimumWidth((int) (displayRectangle.width() * 0.90f));
        view.setMinimumHeight((int) (displayRectangle.height() * 0.90f));
        return view;
    }

    /**
     * Logs the client error code and shows it to the user in a toast.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        AppLogger.logError("onConnectionFailed: ConnectionResult.getErrorCode() = "
                + connectionResult.getErrorCode());
        Toaster.showMessage(getContext(), "Could not connect to Google API Client: Error " +
                connectionResult.getErrorCode());
    }

    /**
     * Selects suggestion from the list.
     */
    private void selectSuggestion(int position) {
        // Moves the cursor to the end of the suggestion's primary text, then fetches full place
        // details by place id; the result goes to onPlaceDetails.
        PlaceArrayAdapter.PlacePrediction place = suggestionAdapter.getPrediction(position);

        addressAutoComplete.setSelection(place.primaryLength);

        String placeId = place.placeId.toString();

        GoogleNetworkService.getInstance().getGooglePlaceDetails(placeId)
                .subscribe(
                        this::onPlaceDetails, this::onPlaceDetailsError
                );
    }

    /**
     * Any status other than OK is ignored without feedback. Otherwise the details become the
     * address fields, with an optional geocoder override of the text. The marker, camera and zone
     * state then follow the place's coordinates.
     */
    private void onPlaceDetails(GooglePlacesDetailsResponse response) {
        if (!response.status.equals(GooglePlacesDetailsResponse.PlacesResponseStatus.OK)) {
            return;
        }

        AddressFields address = new AddressFields(response.result);
        reverseGeocodeAddress(response, address);
        setAddressDetails(address);

        LatLng location = response.result.getLatLng();

        boolean inZones = placeMarker(location);

        if (location != null) {
            // center the camera slightly south of the picked point
            moveCameraTo(new LatLng(location.latitude - 0.008, location.longitude));
        }
        applyZoneState(inZones ? ZoneState.ENABLED : ZoneState.OUT_OF_ZONE_BLOCKED);
    }

    /**
     * Shows the error in a dialog and logs its message; the current pick is left unchanged.
     */
    private void onPlaceDetailsError(Throwable t) {
        processDialog(ErrorHandler.createErrorDialog(t));
        AppLogger.logError(t.getLocalizedMessage());
    }

    /**
     * Active only when postcode address search is enabled and the terminal name equals "IE",
     * ignoring case. It replaces the formatted address with the first line of the first geocoder
     * result for the place's coordinates. Any failure, including an empty result list, is logged
     * and shown, and the place-details text is kept.
     */
    private void reverseGeocodeAddress(GooglePlacesDetailsResponse response, AddressFields address) {
        if (AppSettings.isSearchAddressesByPostcode()
                && "IE".equalsIgnoreCase(BuildFlags.getTerminalName())) {
            try {
                Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
                LatLng latLng = response.result.getLatLng();
                List<Address> addresses = geocoder.getFromLocation(
                        latLng.latitude, latLng.longitude, 1);
                Address geocodeAddress = addresses.get(0);
                address.formattedAddress = geocodeAddress.getAddressLine(0);
            } catch (Throwable t) {
                AppLogger.logException(t);
                ErrorHandler.showErrorMessage(t, false);
            }
        }
    }

    /**
     * Hides the soft keyboard for the dialog's focused view; any failure, such as no focused view,
     * is logged and ignored.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(dialog.getWindow().getCurrentFocus()
                    .getWindowToken(), 0);
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Keeps addressDetails and the form fields in step; callers pass non-null details because
     * fillFields reads their fields.
     */
    public void setAddressDetails(AddressFields addressDetails) {
        this.addressDetails = addressDetails;
        fillFields(addressDetails);
    }

    @Override
    public String getLogTag() {
        return "AddAddressFragment";
    }

    /**
     * Zone outcome of a pick: ENABLED for an in-zone or restored pick, OUT_OF_ZONE_BLOCKED for a
     * point outside all zones, and DISABLED while reverse geocoding runs or after it fails.
     */
    private enum ZoneState {
        ENABLED {
            @Override
            void handle(AddAddressFragment fragment) {
            }
        },
        DISABLED {
            @Override
            void handle(AddAddressFragment fragment) {
            }
        },
        OUT_OF_ZONE_BLOCKED {
            @Override
            void handle(AddAddressFragment fragment) {
            }
        };

        abstract void handle(AddAddressFragment fragment);
    }

    /**
     * Watches the autocomplete text; only afterTextChanged acts.
     */
    private class AddressTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // edited text invalidates the picked location unless geocoding failed
            if (!geocodeFailed) {
                pickedLocation = null;
                removeMarker();
            }
        }
    }

    /**
     * Contract for the target fragment: getCustomer supplies the owner's customerId for the new
     * address, and saveAddress receives the address after the server accepts it.
     */
    public interface AddressCallback {
        void saveAddress(CustomerAddress address);

        Customer getCustomer();
    }
}
