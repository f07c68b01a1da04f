/*
 * Shows active delivery orders on a Google Map, with one marker per order that has coordinates and
 * the store's delivery zones as filled polygons. loadOrders fetches the zones with the store and
 * one large page of filtered orders in parallel. Drawing needs both the server time from a
 * finished load and the map from onMapReady, and whichever arrives second calls refreshMap, which
 * also restarts the presenter's polling with that time. Pushed orders come back through setOrders
 * and updateOrder, which patch the orders list and single markers tracked in two inverse maps.
 * Marker icons are bitmaps rendered by IconGenerator from one shared OrderViewHolder that is
 * rebound for every order.
 */
package com.ixtavex.ypos.terminal.order.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArraySet;
import androidx.core.util.Pair;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.ui.IconGenerator;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.misc.OperationStage;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.ColorPalette;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.ImageLoader;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.Ref;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.common.util.UiStateController;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.common.views.LayoutParamsFactory;
import com.ixtavex.ypos.terminal.core.api.TerminalApi;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.models.DeliveryZone;
import com.ixtavex.ypos.terminal.core.models.DriverDetails;
import com.ixtavex.ypos.terminal.core.models.Employee;
import com.ixtavex.ypos.terminal.core.models.FilteredOrderItems;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderStatus;
import com.ixtavex.ypos.terminal.core.models.OrdersFilter;
import com.ixtavex.ypos.terminal.core.models.Polygon;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.core.models.StoreCoordinate;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;
import com.ixtavex.ypos.terminal.order.StoreFilterDialogShower;
import com.ixtavex.ypos.terminal.order.activeorders.ActiveOrdersController;
import com.ixtavex.ypos.terminal.order.activeorders.OrderScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

import retrofit2.Call;
import rx.Single;

public class ActiveOrdersMapFragment extends BaseFragment implements GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback, NotificationCenter.NotificationObserver, OrderScreen, StoreFilterDialogShower.StoreFilterHost {
  /**
   * Views of one marker layout. The fragment keeps a single instance and rebinds it per order, so
   * the views only ever show the last order bound. As an inner class it reads the fragment's
   * selectedOrderId.
   */
  public class OrderViewHolder {
    private final ActiveOrdersMapFragment owner;
    private final View rootView;

    @BindView(R.id.order_number_label)
    TextView orderNumberLabel;

    @BindView(R.id.payment_status_icon)
    ImageView paymentStatusIcon;

    @BindView(R.id.status_label)
    TextView orderStatusLabel;

    @BindView(R.id.driver_label)
    TextView driverLabel;

    @BindView(R.id.driver_icon)
    ImageView driverIcon;

    public OrderViewHolder(View rootView, ActiveOrdersMapFragment owner) {
      this.rootView = rootView;
      this.owner = owner;
      ButterKnife.bind(this, rootView);
    }

    /**
     * A null order is logged and reported instead of crashing. Only the order number label is
     * required in the layout, so the other views are null-checked before use.
     */
    public void bind(Order order) {
      if (order == null) {
        PosFailThrowable throwable = new PosFailThrowable("ActiveOrdersFloorplanFragment onBind order is null");
        AppLogger.logException(throwable);
        ErrorHandler.showErrorMessage(throwable, false);
        return;
      }
      // orderId must be non-null here. A null selectedOrderId just gives the transparent
      // background.
      rootView.setBackgroundResource(order.orderId.equals(selectedOrderId) ? R.color.selected_li : R.color.transparent);
      boolean isTablet = DeviceUtils.isTablet();
      Resources res = rootView.getResources();
      OrderStatus status = order.status;
      orderNumberLabel.setText(Formatter.formatOrderNumber(order, true));

      if (paymentStatusIcon != null) {
        paymentStatusIcon.setImageResource(order.getPaymentStatusIconResId());
      }

      bindDriver(order);

      String statusLabel = "";
      int iconResId = 0;
      // With no status the label reads unknown and the icon id stays 0, which
      // setCompoundDrawablesWithIntrinsicBounds treats as no drawable.
      if (status != null) {
        statusLabel = res.getString(status.getNameRes());
        iconResId = isTablet ? status.getIcon24Res() : status.getIcon18Res();
      } else {
        statusLabel = res.getString(R.string.unknown);
      }
      if (orderStatusLabel != null) {
        orderStatusLabel.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
        orderStatusLabel.setText(statusLabel);
      }
    }

    /**
     * Shows the driver's name and avatar, using the no-avatar placeholder when there is no image
     * id or loading fails. deliveryDetails is dereferenced unchecked because addOrderMarker
     * rejects orders without it before binding.
     */
    private void bindDriver(Order order) {
      if (driverLabel == null) {
        return;
      }

      Resources res = rootView.getResources();
      DriverDetails driver = order.deliveryDetails.driver;
      if (driver != null) {
        driverLabel.setText(driver.getFullNameSafe(true));
        driverLabel.setTextColor(res.getColor(R.color.text_black));
        if (driverIcon != null) {
          if (!Utilities.isEmptyText(driver.getImageId())) {
            ImageLoader.getScaledImage(driver.getImageId(), 50, false)
                .placeholder(R.drawable.ic_no_avatar_50)
                .error(R.drawable.ic_no_avatar_50)
                .into(driverIcon);
          } else {
            ImageLoader
                .getPicasso()
                .load(R.drawable.ic_no_avatar_50)
                .into(driverIcon);
          }
        }
        return;
      }

      // Loading a transparent drawable is needed because the holder is reused: without it the
      // previous order's avatar would stay in the icon.
      driverLabel.setText(R.string.no_driver);
      driverLabel.setTextColor(res.getColor(R.color.text_black_dim));
      if (driverIcon != null) {
        ImageLoader
            .getPicasso()
            .load(R.drawable.transparent)
            .into(driverIcon);
      }
    }
  }

  public static BaseFragment newInstance() {
    ActiveOrdersMapFragment fragment = new ActiveOrdersMapFragment();
    Bundle bundle = new Bundle();
    bundle.putInt("layoutIdArg", ActiveOrdersController.ActiveOrdersMode.DELIVERY_ALL_MAP.getLayoutResId());
    fragment.setArguments(bundle);
    return fragment;
  }

  @BindView(R.id.app_toolbar)
  Toolbar toolbar;

  @BindView(R.id.toolbar_shadow)
  View toolbarShadow;

  @BindView(R.id.empty_ui)
  TextView emptyUiLabel;

  @BindView(R.id.error_label)
  TextView errorLabel;

  @BindView(R.id.mapContainer)
  View mapContainer;

  private ActiveOrdersController presenter;
  private ImageView filterButton;

  private GoogleMap googleMap;
  private DateTime serverTime;
  private PosSession session;
  /**
   * Orders currently shown. It is null before the first loadOrders, and updateOrder ignores pushes
   * until then.
   */
  private List<Order> orders;
  /**
   * This map and markerOrders are inverse maps. addOrderMarker and removeOrderMarker change both,
   * and rebuildMapOverlays clears both along with the map. Lookups by Order use Order's equals and
   * hashCode.
   */
  private Map<Order, Marker> orderMarkers = new HashMap<>();
  private Map<Marker, Order> markerOrders = new HashMap<>();
  private List<DeliveryZone> deliveryZones;
  private boolean cameraMoveHandled;
  private UiStateController stateController;
  private OrderViewHolder orderViewHolder;
  /**
   * mapReady and serverTime together decide which of handleServerTime or onMapReady calls
   * refreshMap.
   */
  private boolean mapReady;
  private TextView employeeNameLabel;
  private IconGenerator iconGenerator;
  private Store store;
  private OrdersFilter filter;
  /**
   * Id of the highlighted order. Its marker is drawn with the selected background.
   */
  private String selectedOrderId;

  @Override
  public Activity getHostActivity() {
    return super.getActivity();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    getMainActivity().setupToolbar(toolbar);
    toolbar.setTitle("");

    session = PosAccount.getSession();
    presenter = new ActiveOrdersController(this);

    stateController = new UiStateController.Builder()
        .setLoadingView(view.findViewById(R.id.loading_ui))
        .setContentView(view.findViewById(R.id.content_ui))
        .setErrorView(view.findViewById(R.id.error_ui))
        .setEmptyView(view.findViewById(R.id.empty_ui))
        .setInAnimation(R.anim.new_fade_in)
        .setOutAnimation(R.anim.new_fade_out)
        .build();

    // The map stays invisible until the first camera move after a load, so the user does not see
    // it jump to the zones.
    mapContainer.setAlpha(0);

    if (!DeviceUtils.isTablet()) {
      // on phones, shift the map and the toolbar shadow down by the tabs height and add the tabs view
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mapContainer.getLayoutParams();
      params.setMargins(0, params.topMargin + getResources().getDimensionPixelSize(R.dimen.delivery_phone_tabs_height), 0, 0);
      mapContainer.setLayoutParams(params);

      FrameLayout.LayoutParams toolbarShadowParams = (FrameLayout.LayoutParams)toolbarShadow.getLayoutParams();
      toolbarShadowParams.setMargins(0, toolbarShadowParams.topMargin + getResources().getDimensionPixelSize(R.dimen.delivery_phone_tabs_height), 0, 0);
      toolbarShadow.setLayoutParams(toolbarShadowParams);

      LayoutInflater inflater = LayoutInflater.from(getContext());
      View tabsView = inflater.inflate(R.layout.delivery_l_tabs, (ViewGroup)view, false);
      ((ViewGroup)view).addView(tabsView, LayoutParamsFactory.createFrame(android.view.ViewGroup.LayoutParams.MATCH_PARENT, 48, 48, 0, 56, 0, 0));
      presenter.setupTabs((ViewGroup)tabsView);
    }

    if (toolbar != null) {
      LinearLayout toolbarActive = (LinearLayout)toolbar.findViewById(R.id.toolbarArea);
      toolbarActive.setLayoutParams(new Toolbar.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP));
      ViewGroup container = presenter.createToolbar(toolbarActive);
      toolbarActive.addView(container);

      List<View> leftToolbarItems = new ArrayList<>();
      presenter.addMapToolbarButton(leftToolbarItems);

      // The store filter button exists only in multi-store mode.
      if (AppSettings.isMultiStoreEnabled()) {
        filterButton = presenter.createToolbarButton(container);
        filterButton.setOnClickListener(v -> onFilterClick(v));
        presenter.updateStoreFilterIcon(filterButton);
        leftToolbarItems.add(filterButton);
      }

      employeeNameLabel = (TextView)container.findViewById(R.id.employee_name);
      Employee employee = PosAccount.getSession().getKitchenModule().getEmployee();
      // When the employee is not loaded yet, the fragment registers for employeeLoaded instead of
      // setting the name now.
      if (employee == null) {
        observe(this, NotificationCenter.employeeLoaded);
      } else {
        employeeNameLabel.setText(employee.getFullNameSafe());
      }
      presenter.addToolbarButtons(leftToolbarItems, container);
      presenter.adjustMargin(employeeNameLabel, leftToolbarItems);
      presenter.setupMapButton(toolbarActive);
    }

    presenter.openPendingOrder();
    initMapFragment();
    loadOrders();
  }

  private void onFilterClick(View v) {
    // Opens the store dialog on a copy of the current store ids. The choice comes back through
    // updateSelectedStores.
    new StoreFilterDialogShower(new ArraySet<>(getOrdersFilter().storeIds), this).load();
  }

  /**
   * While a load is in progress this only shows a toast. Otherwise it starts a new load.
   */
  private void loadOrders() {
    if (stateController.isLoading()) {
      Toaster.showToast(getActivity(), R.string.loading);
      return;
    }

    OrdersFilter filter = getOrdersFilter();
    // This changes the shared filter instance, so count 10000 stays on it and all active orders
    // arrive in one page.
    filter.count = 10000;
    showLoading();

    // Polling starts with false and null before the request. refreshMap later restarts it with
    // true and the server time.
    presenter.startPolling(false, null);
    // Both lists are reset to empty so that updateOrder works on a list during the load.
    // handleOrdersResponse then replaces both.
    deliveryZones = new ArrayList<>(0);
    orders = new ArrayList<>(0);
    PosSession session = PosAccount.getSession();
    //noinspection ConstantConditions
    addSub(Single.zip(
        session.getCoreModule().getDeliveryZonesWithStore(session.getCredentials().terminalInfo.storeId),
        ApiCallback.toSingle(() -> buildOrdersCall(session, filter)),
        Pair::new
    ).doOnSuccess(response -> handleOrdersResponse(response)).doAfterTerminate(() -> doNothing()).subscribe(response -> handleServerTime(response), e -> showError(e)));
  }

  private static Call<BaseResponse<FilteredOrderItems>> buildOrdersCall(PosSession session, OrdersFilter filter) {
    return ((TerminalApi)session.getCoreModule().getApi()).getPagedActiveOrders(filter);
  }

  /**
   * response.first holds the zones and the store, and response.second holds the orders response.
   * If there is no value or no results, orders keeps the empty list from loadOrders and the
   * presenter is not updated.
   */
  private void handleOrdersResponse(Pair<Pair<List<DeliveryZone>, Store>, BaseResponse<FilteredOrderItems>> response) {
    deliveryZones = response.first.first;
    store = response.first.second;
    //noinspection ConstantConditions
    if (response.second.value != null && response.second.value.results != null) {
      orders = response.second.value.results;
      presenter.updateOrders(response.second.value, 0);
    }
  }

  /**
   * If the map is not ready yet, drawing is left to onMapReady, which checks serverTime.
   */
  private void handleServerTime(Pair<Pair<List<DeliveryZone>, Store>, BaseResponse<FilteredOrderItems>> response) {
    serverTime = response.second.getServerTime();
    if (mapReady) {
      refreshMap();
    }
  }

  /**
   * Logs the error, shows a dialog, puts its description into the error view and switches to the
   * error state, which also fades out the map.
   */
  private void showError(Throwable e) {
    AppLogger.logException(e);
    ErrorHandler.createErrorDialog(e);
    errorLabel.setText(PosFail.fromThrowable(e).getErrorDescription(getActivity()).message);
    hideMap();
  }

  /**
   * Resetting cameraMoveHandled lets the next first camera move reveal the map again.
   */
  private void showLoading() {
    cameraMoveHandled = false;
    stateController.showLoading();
    mapContainer.animate().alpha(0).start();
  }

  /**
   * Called from handleServerTime and onMapReady, whichever finds both the data and the map
   * available.
   */
  private void refreshMap() {
    rebuildMapOverlays();
    presenter.startPolling(true, serverTime);
  }

  @Override public String getLogTag() {
    return "ActiveOrdersFloorplanFragment";
  }

  @Override
  public boolean isDialogSelect() {
    return false;
  }

  private static void doNothing() {
  }

  /**
   * Removes everything from the map and both marker maps, then draws every zone polygon and order
   * marker from the current lists. The camera is fitted only if at least one polygon had points,
   * because LatLngBounds.Builder.build throws when nothing was included.
   */
  private void rebuildMapOverlays() {
    orderMarkers.clear();
    markerOrders.clear();
    googleMap.clear();

    if (!Utilities.isEmptyCollection(deliveryZones)) {
      LatLngBounds.Builder allZones = LatLngBounds.builder();
      boolean hasZones = false;

      int k = 0, size1 = deliveryZones.size();
      while (k < size1) {
        DeliveryZone zone = deliveryZones.get(k);
        k++;

        if (zone.polygons != null) {
          // Fill and stroke share the color from ColorPalette.withAlpha, so zones show as tinted
          // areas with a matching outline.
          int color = ColorPalette.withAlpha(zone.color);

          for (int i = 0, size = zone.polygons.size(); i < size; i++) {
            Polygon polygon = zone.polygons.get(i);
            if (!Utilities.isEmptyCollection(polygon.coordinates)) {
              hasZones = true;
              List<LatLng> coords = new ArrayList<>();
              List<StoreCoordinate> storeCoords = polygon.coordinates;
              for (int j = 0, size2 = storeCoords.size(); j < size2; j++) {
                StoreCoordinate coordinate = storeCoords.get(j);
                LatLng mapLatLng = new LatLng(coordinate.latitude, coordinate.longitude);
                coords.add(mapLatLng);
                allZones.include(mapLatLng);
              }
              PolygonOptions options = new PolygonOptions();
              options.addAll(coords);
              options.fillColor(color);
              options.strokeColor(color);

              options.strokeWidth(DeviceUtils.dpToPx(2.0f));
              googleMap.addPolygon(options);
            }
          }
        }
      }
      if (hasZones) {
        zoomToBounds(allZones);
      }
    }

    // Orders without coordinates are skipped inside addOrderMarker.
    if (!Utilities.isEmptyCollection(orders)) {
      for (int i = 0; i < orders.size(); i++) {
        Order order = orders.get(i);
        addOrderMarker(order);
      }
    }
  }

  /**
   * Replaces any existing marker for this order, so calling it again after a status or selection
   * change redraws the icon. An order without deliveryDetails, a customer address or either
   * coordinate gets no marker, but its old marker is still removed.
   */
  private void addOrderMarker(Order order) {
    removeOrderMarker(order);

    if (order.deliveryDetails == null
        || order.deliveryDetails.customerAddress == null
        || order.deliveryDetails.customerAddress.longitude == null
        || order.deliveryDetails.customerAddress.latitude == null) {
      return;
    }

    LatLng latLng = new LatLng(order.deliveryDetails.customerAddress.latitude, order.deliveryDetails.customerAddress.longitude);
    new TextView(getActivity()).setText(Formatter.formatOrderNumber(order, true));
    // The icon is a bitmap snapshot of the shared holder at this moment. Later changes to the
    // order need another addOrderMarker.
    IconGenerator markerView = getIconGenerator();
    markerView.setContentView(getMarkerView(order));
    MarkerOptions options = new MarkerOptions()
        .icon(BitmapDescriptorFactory.fromBitmap(markerView.makeIcon()))
        .position(latLng);
    Marker marker = googleMap.addMarker(options);
    orderMarkers.put(order, marker);
    markerOrders.put(marker, order);
  }

  private void removeOrderMarker(Order order) {
    Marker existingMarker = orderMarkers.get(order);
    if (existingMarker != null) {
      orderMarkers.remove(order);
      markerOrders.remove(existingMarker);
      existingMarker.remove();
    }
  }

  private IconGenerator getIconGenerator() {
    if (iconGenerator == null) {
      iconGenerator = new IconGenerator(getActivity());
    }
    return iconGenerator;
  }

  /**
   * Inflates the marker layout once and reuses the holder. The root is detached from any parent
   * first so it can be handed to IconGenerator again, since a view cannot have two parents.
   */
  private View getMarkerView(Order order) {
    if (orderViewHolder == null) {
      ViewGroup container = (ViewGroup)LayoutInflater
          .from(getActivity())
          .inflate(R.layout.activeorders_li_map, null, false);
      orderViewHolder = new OrderViewHolder(container, this);
    }

    if (orderViewHolder.rootView.getParent() != null) {
      ((ViewGroup)orderViewHolder.rootView.getParent()).removeView(orderViewHolder.rootView);
    }

    orderViewHolder.bind(order);
    return orderViewHolder.rootView;
  }

  /**
   * Asks the presenter to refresh the order behind the marker. A marker with no entry is logged
   * and reported. Returning false keeps the map's default click behaviour of centering on the
   * marker.
   */
  @Override
  public boolean onMarkerClick(Marker marker) {
    Order order = markerOrders.get(marker);
    if (order != null) {
      presenter.refreshOrder(order);
    } else {
      PosFailThrowable throwable = new PosFailThrowable("Order not found at map!");
      AppLogger.logException(throwable);
      ErrorHandler.createErrorDialog(throwable);
    }

    return false;
  }

  @Override public BaseFragment getFragment() {
    return this;
  }

  @Override
  public OperationStage getPreferences() {
    return presenter.getListState();
  }

  /**
   * Saves the store choice, puts it into the filter and reloads. If a load is already running,
   * loadOrders only shows a toast, so the new ids apply on the next load.
   */
  @Override
  public void updateSelectedStores(Set<String> selectedIds) {
    AppSettings.setActiveOrdersStoreIds(selectedIds);
    getOrdersFilter().storeIds = selectedIds;
    loadOrders();
    presenter.updateStoreFilterIcon(filterButton);
  }

  /**
   * The camera move waits for the map-loaded callback, because newLatLngBounds without a size
   * needs the map to be laid out. The Ref flag limits it to one move per builder even if the
   * callback fires again.
   */
  private void zoomToBounds(final LatLngBounds.Builder builder) {
    final Ref<Boolean> alreadyMoved = new Ref<>(false);
    googleMap.setOnMapLoadedCallback(() -> moveCameraOnce(alreadyMoved, builder));
  }

  /**
   * Padding is 20 dp. Errors from build or moveCamera are logged and shown instead of crashing.
   */
  private void moveCameraOnce(Ref<Boolean> alreadyMoved, LatLngBounds.Builder builder) {
    if (alreadyMoved.value) {
      return;
    }
    alreadyMoved.value = true;
    try {
      CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), DeviceUtils.dpToPx(20.0f));
      googleMap.moveCamera(cameraUpdate);
    } catch (Exception e) {
      AppLogger.logException(e);
      ErrorHandler.showErrorMessage(e, true);
    }
  }

  /**
   * Created once by the presenter and reused, so the count set in loadOrders and the store ids set
   * in updateSelectedStores stay on it.
   */
  @Override
  public OrdersFilter getOrdersFilter() {
    if (filter == null) {
      filter = presenter.createFilter();
    }
    return filter;
  }

  /**
   * Merges a batch one order at a time. Orders missing from the batch stay as they are, and an
   * empty batch changes nothing.
   */
  @Override
  public void setOrders(List<Order> orders) {
    if (Utilities.isEmptyCollection(orders)) {
      return;
    }

    for (int i = 0; i < orders.size(); i++) {
      Order order = orders.get(i);
      updateOrder(order);
    }
  }

  @Override
  public ActiveOrdersController.ActiveOrdersMode getMode() {
    return ActiveOrdersController.ActiveOrdersMode.DELIVERY_ALL_MAP;
  }

  @Override
  public void setViewMode(ActiveOrdersController.ActiveOrdersMode viewType) {
    getMainActivity().openActiveOrders(viewType);
  }

  @Override
  public void didReceivedNotification(int id, Object... args) {}

  private boolean shouldShowOrder(Order order) {
    return order.canShowInActiveOrders() && getOrdersFilter().isPasses(order);
  }

  @OnClick
  public void onTryAgainClick() {
    if (stateController.isLoading()) {
      Toaster.showToast(getActivity(), R.string.loading);
    } else {
      loadOrders();
    }
  }

  /**
   * Ignored before the first load. An order that passes the filter replaces the entry with the
   * same orderId or is appended, and its marker is redrawn. The selected order on a tablet goes to
   * presenter.refreshOrder instead. An order that no longer passes is removed with its marker, and
   * if it was selected, the selection is cleared and the presenter refreshes everything.
   */
  @Override
  public void updateOrder(Order order) {
    if (orders == null) {
      return;
    }

    if (shouldShowOrder(order)) {
      boolean found = false;
      for (int j = 0; j < orders.size(); j++) {
        Order foundOrder = orders.get(j);
        if (Utilities.equalsSafe(foundOrder.orderId, order.orderId)) {
          orders.set(j, order);
          found = true;
          break;
        }
      }
      if (!found) {
        orders.add(order);
      }
      if (Utilities.equalsSafe(order.orderId, selectedOrderId) && DeviceUtils.isTablet()) {
        presenter.refreshOrder(order);
      } else {
        addOrderMarker(order);
      }
    } else {
      for (int j = 0; j < orders.size(); j++) {
        Order foundOrder = orders.get(j);
        if (Utilities.equalsSafe(foundOrder.orderId, order.orderId)) {
          orders.remove(j);
          break;
        }
      }
      removeOrderMarker(order);
      if (Utilities.equalsSafe(order.orderId, selectedOrderId)) {
        selectedOrderId = null;
        presenter.refreshAll();
      }
    }
  }

  @Override
  public String getSelectedOrderId() {
    return selectedOrderId;
  }

  @Override public void onOrderChanged(Order order) {
    updateOrder(order);
  }

  /**
   * Redraws only the markers of the old and new selection so their backgrounds change. orders must
   * be non-null here. updated starts at one for each null id, and the loop stops once both ids are
   * handled. For example, going from null to A starts at 1 and stops after A's marker is redrawn.
   */
  @Override
  public void setSelectedOrderId(String selectedOrderId) {
    String previousSelectedOrderId = this.selectedOrderId;
    this.selectedOrderId = selectedOrderId;

    int updated = 0;
    if (previousSelectedOrderId == null) {
      updated++;
    }
    if (selectedOrderId == null) {
      updated++;
    }

    for (int i = 0; i < orders.size() && updated < 2; i++) {
      Order order = orders.get(i);
      if (order.orderId.equals(previousSelectedOrderId)) {
        addOrderMarker(order);
        updated++;
      }
      if (order.orderId.equals(selectedOrderId)) {
        addOrderMarker(order);
        updated++;
      }
    }
  }

  @Override
  public PosSession getCore() {
    return session;
  }

  /**
   * Puts a new SupportMapFragment into the map container. The map arrives later in onMapReady.
   */
  private void initMapFragment() {
    SupportMapFragment mapFragment = new SupportMapFragment();
    getChildFragmentManager()
        .beginTransaction()
        .replace(R.id.mapContainer, mapFragment, null)
        .commit();

    mapFragment.getMapAsync(this);
  }

  /**
   * Switches to the error state and shows the failure, including the connection error message and
   * code, in the error label.
   */
  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
    hideMap();
    PosFailThrowable throwable = new PosFailThrowable("Error due map initialization " + connectionResult.getErrorMessage() + " " + connectionResult.getErrorCode());
    errorLabel.setText(throwable.posFail.getErrorDescription(getBaseActivity()).message);
    AppLogger.logException(throwable);
  }

  public void hideMap() {
    stateController.showError();
    mapContainer.animate().alpha(0).start();
  }

  public void showMap() {
    stateController.showContent();
    mapContainer.animate().alpha(1).start();
  }

  @Override
  public void onMapReady(GoogleMap googleMap) {
    this.googleMap = googleMap;
    this.googleMap.setOnMarkerClickListener(this);
    this.googleMap.getUiSettings().setZoomControlsEnabled(true);
    mapReady = true;

    // The first camera move after a load reveals the map.
    this.googleMap.setOnCameraMoveStartedListener(reason -> onCameraMoveStarted(reason));
    if (serverTime != null) {
      refreshMap();
    }
  }

  /**
   * Only the first camera move after each load counts. showLoading resets the flag, and the map is
   * shown 100 ms later.
   */
  private void onCameraMoveStarted(int reason) {
    if (cameraMoveHandled) {
      return;
    }
    cameraMoveHandled = true;
    ThreadUtils.runOnUiThreadDelayed(() -> onCameraSettled(), 100);
  }

  /**
   * The delayed task can run after the view is destroyed, so hasView guards showMap.
   */
  private void onCameraSettled() {
    if (!hasView()) {
      return;
    }
    showMap();
  }
}
