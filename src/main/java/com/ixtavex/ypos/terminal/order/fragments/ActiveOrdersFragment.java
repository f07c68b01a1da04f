/*
 * Shows the list of active orders and the buttons for starting new ones. The mode is read from the
 * fragment arguments, and the layout adapts to tablet or phone, to delivery or tables mode, and to
 * the allowed order types in AppSettings. ActiveOrdersController does the mode logic, and
 * ActiveOrdersAdapter holds the list and the live OrdersFilter. The filter and store dialogs
 * report back through applyChanges and updateSelectedStores, which save to AppSettings and reload
 * the adapter. Build instances with newInstance so the arguments exist, because onViewCreated
 * reads them and creates the controller and adapter that every later callback uses.
 */
package com.ixtavex.ypos.terminal.order.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.misc.DialogOptions;
import com.ixtavex.ypos.terminal.common.misc.OperationStage;
import com.ixtavex.ypos.terminal.common.ui.MeasureKtKt;
import com.ixtavex.ypos.terminal.common.ui.ViewExtensionsKtKt;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.common.views.LayoutParamsFactory;
import com.ixtavex.ypos.terminal.common.views.refresh.SwipeRefreshController;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.models.Employee;
import com.ixtavex.ypos.terminal.core.models.FilteredOrderItems;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.core.models.OrdersFilter;
import com.ixtavex.ypos.terminal.order.OrderFilterDialog;
import com.ixtavex.ypos.terminal.order.StoreFilterDialogShower;
import com.ixtavex.ypos.terminal.order.activeorders.ActiveOrdersController;
import com.ixtavex.ypos.terminal.order.activeorders.OrderScreen;
import com.ixtavex.ypos.terminal.order.adapters.ActiveOrdersAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Active order pos fragment
 */
public class ActiveOrdersFragment extends BaseFragment implements NotificationCenter.NotificationObserver, ActiveOrdersAdapter.AdapterHost,
        OrderScreen, StoreFilterDialogShower.StoreFilterHost, OrderFilterDialog.FilterHost {

    /**
     * ActiveOrdersFragment_ViewBinding fills these fields. All of them are required there except
     * newRetail and headerViewStub, so a layout missing any other one fails at bind time.
     */
    @BindView(R.id.app_toolbar) Toolbar toolbar;
    @BindView(R.id.active_swipe_refresh) SwipeRefreshLayout swipeRefresh;
    @BindView(R.id.active_rv) RecyclerView recyclerView;
    @BindView(R.id.action_buttons_container) View accentButtonsContainer;
    @BindView(R.id.action_buttons_separator_1) View actionSeparator1;
    @BindView(R.id.action_buttons_separator_2) View actionSeparator2;
    @BindView(R.id.new_dine_in) View newDineIn;
    @BindView(R.id.new_basic_sale) View newBasicSale;
    @BindView(R.id.new_delivery) View newDelivery;
    @BindView(R.id.new_take_out) View newTakeOut;
    /**
     * Looked up with plain findViewById, so it is null in layouts without a retail button, and it
     * is null-checked before use.
     */
    @BindView(R.id.new_retail) View newRetail;
    @BindView(R.id.toolbar_shadow) View toolbarShadow;

    /**
     * Optional binding: null when the layout has no stub, which onViewCreated checks before
     * inflating a header.
     */
    @BindView(R.id.header_view_stub) ViewStub headerViewStub;

    /**
     * Created in onViewCreated. The AdapterHost, OrderScreen and dialog-host methods delegate to
     * it and assume the view has been created.
     */
    private ActiveOrdersController viewHelper;
    /**
     * Decoded from the arguments, then replaced by setViewMode for every mode except
     * DELIVERY_ALL_MAP.
     */
    private ActiveOrdersController.ActiveOrdersMode viewMode;
    private ActiveOrdersAdapter adapter;

    /**
     * Created only outside delivery mode, and otherwise left null.
     */
    private ImageView filterButton;
    /**
     * Created only outside tables mode when multi-store is enabled, and otherwise left null.
     */
    private ImageView storeButton;

    /**
     * Filled right away if the session already has an employee, or later by the employeeLoaded
     * notification.
     */
    private TextView employeeNameView;
    private SwipeRefreshController swipeRefreshController;

    /**
     * If a transaction finished less than this many milliseconds ago, onStart postpones the first
     * load until this window has passed.
     */
    private static final int REFRESH_DELAY_MS = 200;

    /**
     * When dine-in is allowed, the stored mode supplies its own fragment; otherwise the screen is
     * always the LIST variant.
     */
    public static BaseFragment getDefaultInstance() {
        if (AppSettings.isDineInAllowed()) {
            ActiveOrdersController.ActiveOrdersMode currentType = AppSettings.getActiveOrdersCurrentType();
            return currentType.getFragment();
        } else {
            return newInstance(ActiveOrdersController.ActiveOrdersMode.LIST);
        }
    }

    /**
     * The mode is stored by ordinal and decoded with getByOrdinal, so reordering the enum
     * constants changes which mode saved arguments restore.
     */
    public static BaseFragment newInstance(ActiveOrdersController.ActiveOrdersMode mode) {
        ActiveOrdersFragment fragment = new ActiveOrdersFragment();
        Bundle args = new Bundle();
        args.putInt("EXTRA_ACTIVE_ORDERS_MODE", mode.ordinal());
        args.putInt("layoutIdArg", mode.getLayoutResId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle arguments = getArguments();
        // A missing key falls back to ordinal 0.
        viewMode = ActiveOrdersController.ActiveOrdersMode.getByOrdinal(arguments.getInt("EXTRA_ACTIVE_ORDERS_MODE", 0));
        viewHelper = new ActiveOrdersController(this);

        if (headerViewStub != null) {
            int headerLayoutResId = viewMode.getHeaderLayoutResId();
            // A header resource id of 0 means the mode has no header, so the stub is left
            // uninflated.
            if (headerLayoutResId != 0) {
                headerViewStub.setLayoutResource(headerLayoutResId);
                headerViewStub.inflate();
            }
        }

        final List<View> menuItems = new ArrayList<>();
        // The map button goes into menuItems first, ahead of the toggle, filter and store buttons
        // added below.
        viewHelper.addMapToolbarButton(menuItems);

        // On a tablet, the list is pushed below the table header. On a phone in delivery mode,
        // both the list and the toolbar shadow are pushed below the delivery tabs by the same tab
        // height, so neither is hidden by the tabs added next.
        if (DeviceUtils.isTablet()) {
            FrameLayout.LayoutParams swipeRefreshParams = (FrameLayout.LayoutParams) swipeRefresh.getLayoutParams();
            swipeRefreshParams.setMargins(0, swipeRefreshParams.topMargin + getResources().getDimensionPixelSize(R.dimen.tablet_table_header_height), 0, 0);
            swipeRefresh.setLayoutParams(swipeRefreshParams);
        } else if (isDeliveryMode()) {
            FrameLayout.LayoutParams swipeRefreshParams = (FrameLayout.LayoutParams) swipeRefresh.getLayoutParams();
            swipeRefreshParams.setMargins(0, swipeRefreshParams.topMargin + getResources().getDimensionPixelSize(R.dimen.delivery_phone_tabs_height), 0, 0);
            swipeRefresh.setLayoutParams(swipeRefreshParams);

            FrameLayout.LayoutParams toolbarShadowParams = (FrameLayout.LayoutParams) toolbarShadow.getLayoutParams();
            toolbarShadowParams.setMargins(0, toolbarShadowParams.topMargin + getResources().getDimensionPixelSize(R.dimen.delivery_phone_tabs_height), 0, 0);
            toolbarShadow.setLayoutParams(toolbarShadowParams);

            LayoutInflater inflater = LayoutInflater.from(getContext());
            ViewGroup deliveryTabs = (ViewGroup) view;
            View tabsLayout = inflater.inflate(R.layout.delivery_l_tabs, deliveryTabs, false);
            // The tabs sit at the top, full width and 48 high, offset 56 from the top, in the
            // units LayoutParamsFactory.createFrame uses.
            deliveryTabs.addView(tabsLayout, LayoutParamsFactory.createFrame(ViewGroup.LayoutParams.MATCH_PARENT,
                48, Gravity.TOP, 0f, 56f, 0f, 0f));
            viewHelper.initDelivery((ViewGroup) tabsLayout);
        }

        getMainActivity().setToolbar(toolbar);
        toolbar.setTitle("");
        adapter = new ActiveOrdersAdapter(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        swipeRefreshController = new SwipeRefreshController(swipeRefresh);
        // The adapter and the fragment share one SwipeRefreshController, so the adapter drives the
        // same spinner the layout shows.
        adapter.setSwipeRefreshController(swipeRefreshController);
        swipeRefreshController.setProgressOffset(0);
        swipeRefreshController.setColorSchemeResources(android.R.color.holo_red_dark, R.color.colorAccent, R.color.accent, R.color.text_secondary);

        // Tapping the toolbar returns the list to the top; see scrollToTopWithFade.
        toolbar.setOnClickListener(v -> scrollToTopWithFade(v));

        if (toolbar != null) {
            LinearLayout linearLayout = toolbar.findViewById(R.id.toolbarArea);
            Toolbar.LayoutParams params = new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
            linearLayout.setLayoutParams(params);

            ViewGroup customView = viewHelper.createToolbar(linearLayout);

            linearLayout.addView(customView);

            // set custom view values
            employeeNameView = customView.findViewById(R.id.employee_name);

            Employee employee = PosAccount.getSession().getKitchenModule().getEmployee();
            // If the employee is not loaded yet, subscribe to employeeLoaded.
            // didReceivedNotification then sets the name and drops the subscription.
            if (employee == null) {
                observe(this, NotificationCenter.employeeLoaded);
            } else {
                employeeNameView.setText(employee.getFullNameSafe());
            }

            // The list/floor-plan toggle appears only on a phone, outside delivery mode and when
            // dine-in is allowed. Its icon depends on whether tables mode is active.
            if(!viewHelper.isDeliveryMode() && !DeviceUtils.isTablet()) {
                if(AppSettings.isDineInAllowed()) {
                    final ImageView viewChanger = viewHelper.createToolbarButton(customView);
                    viewChanger.setImageResource(viewHelper.isTablesMode() ? R.drawable.ic_list_view : R.drawable.ic_floorplan_24);
                    viewChanger.setOnClickListener(this::onViewToggleClick);
                    menuItems.add(viewChanger);
                }
            }

            if(!viewHelper.isDeliveryMode()) {
                // updateFilterIcon needs the adapter created above, because it reads the adapter's
                // filter.
                filterButton = viewHelper.createToolbarButton(customView);
                filterButton.setOnClickListener(this::onFilterClick);
                updateFilterIcon();

                menuItems.add(filterButton);
            }

            if(!viewHelper.isTablesMode() && AppSettings.isMultiStoreEnabled()) {
                storeButton = viewHelper.createToolbarButton(customView);
                storeButton.setOnClickListener(this::onStoreClick);
                viewHelper.updateStoreFilterIcon(storeButton);
                menuItems.add(storeButton);
            }

            // menuItems holds, in this order, the map button, toggle, filter and store buttons, as
            // far as each was created; the margin next to the employee name is adjusted from that
            // list.
            viewHelper.addToolbarButtons(menuItems, customView);
            viewHelper.adjustMargin(employeeNameView, menuItems);
            viewHelper.setupMapButton(linearLayout);

        }

        // Delivery mode allows no new-order types. Tables mode allows at most DINE_IN. Otherwise
        // the list holds DINE_IN, DELIVERY and TAKE_OUT in that order, each gated by its
        // AppSettings flag.
        List<OrderType> allowedOrderTypes = new ArrayList<>();
        if (!viewHelper.isDeliveryMode()) {
            if (AppSettings.isDineInAllowed()) allowedOrderTypes.add(OrderType.DINE_IN);
            if (!viewHelper.isTablesMode() && AppSettings.isDeliveryAllowed()) allowedOrderTypes.add(OrderType.DELIVERY);
            if (!viewHelper.isTablesMode() && AppSettings.isTakeOutAllowed()) allowedOrderTypes.add(OrderType.TAKE_OUT);
        }

        // On a tablet, the new-order choices become action buttons on the main activity and the
        // in-layout button row is hidden; a phone uses the bound buttons instead.
        if (DeviceUtils.isTablet()) {
            final List<DialogOptions> options = new ArrayList<>();
            for (int i=0; i < allowedOrderTypes.size(); ++i) {
                switch (allowedOrderTypes.get(i)) {
                    case DINE_IN:
                        options.add(new DialogOptions(
                                getString(R.string.on_table),
                                null,
                                R.drawable.ic_dine_in_bp_accent,
                                this::onDineInChosen));
                        break;
                    case TAKE_OUT:
                        options.add(new DialogOptions(
                                getString(R.string.take_out),
                                null,
                                R.drawable.ic_quick_bp_accent,
                                this::onTakeOutChosen));
                        break;
                    case DELIVERY:
                        options.add(new DialogOptions(
                                getString(R.string.delivery),
                                null,
                                R.drawable.ic_delivery_bp_accent,
                                this::onDeliveryChosen));
                        break;
                    // The list above only ever holds the three handled types, so this branch only
                    // logs.
                    default:
                        AppLogger.logException(new PosFailThrowable(PosFail.fromString("ActiveOrdersFragment Unexpected allowed order type " + allowedOrderTypes.get(i))));
                }
            }

            // Each button is 120dp wide in tables mode, otherwise 360dp divided by the type count
            // with integer division: 3 types give 120dp, 2 give 180dp and 1 gives 360dp. A
            // non-empty options list means the count is at least 1.
            if (!options.isEmpty()) {
                getMainActivity().showActionButtons(options, 0,
                        new int[]{DeviceUtils.dpToPx(viewHelper.isTablesMode() ? 120 : 360 / allowedOrderTypes.size())});
            } else {
                getMainActivity().hideActionButtons();
            }

            accentButtonsContainer.setVisibility(View.GONE);
            recyclerView.setPadding(0,0,0,0);
        } else {
            // On a phone, each allowed type makes its bound button visible.
            int allowedOrdersTypesCount = allowedOrderTypes.size();
            for (int i = 0; i < allowedOrderTypes.size(); ++i) {
                switch (allowedOrderTypes.get(i)) {
                    case DINE_IN:
                        newDineIn.setVisibility(View.VISIBLE);
                        break;
                    case TAKE_OUT:
                        newTakeOut.setVisibility(View.VISIBLE);
                        break;
                    case DELIVERY:
                        newDelivery.setVisibility(View.VISIBLE);
                        break;
                    default:
                        AppLogger.logException(new PosFailThrowable(PosFail.fromString("ActiveOrdersFragment Unexpected allowed order type " + allowedOrderTypes.get(i))));
                }
            }
            boolean basicSalesAllowed = AppSettings.isBasicSalesAllowed();

            // Separators appear only with more than one type. DINE_IN plus TAKE_OUT shows both
            // separators; DELIVERY plus TAKE_OUT shows only the second one.
            if (allowedOrdersTypesCount > 1) {
                if(newDineIn.getVisibility() == View.VISIBLE) {
                    actionSeparator1.setVisibility(View.VISIBLE);
                }
                if(newTakeOut.getVisibility() == View.VISIBLE) {
                    actionSeparator2.setVisibility(View.VISIBLE);
                }
            } else if (allowedOrdersTypesCount == 0 && !basicSalesAllowed) {
                accentButtonsContainer.setVisibility(View.GONE);
                recyclerView.setPadding(0,0,0,0);
            }
            newBasicSale.setVisibility(basicSalesAllowed ? View.VISIBLE : View.GONE);
            ViewExtensionsKtKt.setVisible(newRetail, AppSettings.isAllowRetail());
            // The retail button is lifted one action-button height plus 3dp when the row below it
            // has any button; otherwise it sits at the bottom with no margin.
            ViewExtensionsKtKt.setBottomMargin(newRetail, !allowedOrderTypes.isEmpty() || basicSalesAllowed
                    ? getResources().getDimensionPixelOffset(R.dimen.action_button_height) + MeasureKtKt.dpToPx(3) : 0);

            // newRetail is not among the @OnClick ids, so its listener is set here, and only when
            // the layout has the view.
            if (newRetail != null) {
                newRetail.setOnClickListener(this::onRetailClick);
            }
        }

        // Runs last, after the toolbar, adapter and buttons exist, so a pending order can open on
        // a finished screen.
        viewHelper.openPendingOrder();
    }

    /**
     * Does nothing when the list is already at offset 0. Otherwise it fades the list out over
     * 100ms and hands off to fadeInAtTop.
     */
    private void scrollToTopWithFade(@SuppressWarnings("unused") final View view) {
        if (recyclerView.computeVerticalScrollOffset() == 0) {
            return;
        }

        recyclerView.animate()
                .alpha(0.f)
                .withEndAction(this::fadeInAtTop)
                .setDuration(100)
                .setInterpolator(new AccelerateInterpolator())
                .start();
    }

    /**
     * Runs as the end action of the fade-out, so the jump to position 0 happens while the list is
     * invisible and is followed by a 100ms fade-in.
     */
    private void fadeInAtTop() {
        // this is called when fadeout ended.

        recyclerView.scrollToPosition(0); // set the list to the top

        recyclerView.animate()
                .alpha(1.f) // this will cause fade in
                .setDuration(100)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    private void onViewToggleClick(@SuppressWarnings("unused") View view) {
        viewHelper.cycleMode();
    }

    private void onFilterClick(@SuppressWarnings("unused") View view) {
        showFilterDialog();
    }

    private void onStoreClick(@SuppressWarnings("unused") View view) {
        // The store ids are copied into a new ArraySet for the dialog. The live filter changes
        // only when the dialog calls updateSelectedStores.
        new StoreFilterDialogShower(
                new androidx.collection.ArraySet<>(adapter.getFilter().storeIds),
                this
        ).load();
    }

    /**
     * Tablet action-button callback. performClick on the phone button reaches onNewOrderClick
     * through the bound listener, so both layouts share one path. A missing view is logged and an
     * error toast is shown instead.
     */
    private void onDineInChosen(@SuppressWarnings("unused") DialogInterface dialog) {
        if(newDineIn == null) {
            AppLogger.logException(new PosFailThrowable("newDineIn is null"));
            Toaster.showError(Application.getInstance().getCurrentActivity(), R.string.unexpected_error_occurred);
        } else {
            newDineIn.performClick();
        }
    }

    private void onDeliveryChosen(@SuppressWarnings("unused") DialogInterface dialog) {
        if(newDelivery == null) {
            AppLogger.logException(new PosFailThrowable("newDelivery is null"));
            Toaster.showError(Application.getInstance().getCurrentActivity(), R.string.unexpected_error_occurred);
        } else {
            newDelivery.performClick();
        }
    }

    private void onTakeOutChosen(@SuppressWarnings("unused") DialogInterface dialog) {
        if(newTakeOut == null) {
            AppLogger.logException(new PosFailThrowable("newTakeOut is null"));
            Toaster.showError(Application.getInstance().getCurrentActivity(), R.string.unexpected_error_occurred);
        } else {
            newTakeOut.performClick();
        }
    }

    /**
     * Forwards newRetail itself so its id reaches onNewOrderSelected, just as the bound buttons'
     * ids do.
     */
    private void onRetailClick(@SuppressWarnings("unused") View view) {
        onNewOrderClick(newRetail);
    }

    /**
     * Shows the applied-filter icon whenever the adapter's live filter reports that it should be
     * highlighted.
     */
    private void updateFilterIcon() {
        boolean shouldHighlightIcon = adapter.getFilter().shouldHighlightIcon();
        int resId = shouldHighlightIcon ? R.drawable.ic_filter_applied_24 : R.drawable.ic_filter_24;
        filterButton.setImageResource(resId);
    }

    private void showFilterDialog() {
        // The dialog edits the adapter's live filter and reports back through applyChanges.
        new OrderFilterDialog(
                adapter.getFilter(),
                this
        ).show();
    }

    @Override
    public void onStart() {
        super.onStart();

        // If the last transaction ended 50ms ago, the load waits 150ms. The wait is clamped to
        // between 1 and REFRESH_DELAY_MS, and a transaction at least 200ms old loads at once.
        long timeSinceTransaction = SystemClock.elapsedRealtime() - getMainActivity().getLastTransactionTime();
        if (timeSinceTransaction < REFRESH_DELAY_MS) {
            ThreadUtils.runOnUiThreadDelayed(
                    this::refreshIfVisible,
                    Math.min(Math.max(1, (int) (REFRESH_DELAY_MS - timeSinceTransaction)), REFRESH_DELAY_MS)
            );
        } else {
            adapter.loadIfShort();
        }
    }

    /**
     * The delayed call can run after the view is gone, so it loads only while a view exists.
     */
    private void refreshIfVisible() {
        if (hasView()) {
            adapter.loadIfShort();
        }
    }

    //region events
    @OnClick({R.id.new_dine_in, R.id.new_basic_sale, R.id.new_delivery, R.id.new_take_out})
    public void onNewOrderClick(View view) {
        // The clicked view's id tells the controller which kind of order to start.
        viewHelper.onNewOrderSelected(view.getId());
    }

    @Override
    public OrdersFilter getOrdersFilter() {
        return getCurrentFilter();
    }

    @Override
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Builds a fresh filter from the controller. getActiveFilter instead returns the adapter's
     * live filter, which the dialogs edit.
     */
    public OrdersFilter getCurrentFilter() {
        return viewHelper.createFilter();
    }

    @Override
    public void onRefreshRequested() {
        viewHelper.refreshAll();
    }

    @Override
    public void onOrderClicked(Order order) {
        viewHelper.refreshOrder(order);
    }

    @Override
    public void notifySelectedOrder(Order order) {
        // Only a tablet treats a selection as a click, refreshing the order.
        if (DeviceUtils.isTablet()) onOrderClicked(order);
    }

    @Override
    public void onChevronClicked(Order order) {
        viewHelper.openOrder(order);
    }

    @Override
    public void didReceivedNotification(final int id, Object... args) {
        // args[0] is expected to be the loaded Employee. The subscription is removed after the
        // first notification, so later loads do not rename the view.
        if (id == NotificationCenter.employeeLoaded) {
            if (employeeNameView != null) {
                employeeNameView.setText(((Employee) args[0]).getFullNameSafe());
            }

            // don't observe anymore
            removeObservation(this, NotificationCenter.employeeLoaded);
        }
    }

    @Override
    public Context getHostContext() {
        return super.getBaseActivity();
    }

    @Override
    public boolean isTypesLocked() {
        // Tables mode keeps its type filter (see applyChanges), so the dialog locks the types.
        return viewHelper.isTablesMode();
    }

    @Override
    public Activity getHostActivity() {
        return super.getActivity();
    }

    @Override
    public OperationStage getPreferences() {
        return viewHelper.getListState();
    }

    @Override
    public void updateSelectedStores(Set<String> storeIds) {
        // Saves the choice, updates the live filter, reloads the list and refreshes the store
        // icon.
        AppSettings.setActiveOrdersStoreIds(storeIds);
        adapter.getFilter().storeIds = storeIds;
        adapter.refresh();
        viewHelper.updateStoreFilterIcon(storeButton);
    }

    @Override
    public void applyChanges(OrdersFilter.ChangeSet changes) {
        // Statuses, employees and sort always apply to the live filter. Types change only outside
        // tables mode, and each mode saves its statuses and employees under its own AppSettings
        // keys.
        OrdersFilter filter = adapter.getFilter();
        filter.statuses = changes.statuses;
        filter.employeeIds = changes.employeesIds;
        filter.sort.selector = changes.sortBy;
        filter.sort.desc = changes.sortIsDesc;
        if (!viewHelper.isTablesMode()) {
            filter.types = changes.types;
            AppSettings.setActiveOrdersStatuses(filter.statuses);
            AppSettings.setActiveOrdersTypes(filter.types);
            AppSettings.setActiveOrdersEmployees(filter.employeeIds);
        } else {
            AppSettings.setActiveOrdersTablesStatuses(filter.statuses);
            AppSettings.setActiveOrdersTablesEmployees(filter.employeeIds);
        }

        // The sort is stored separately for tables mode and list mode.
        OrdersFilter.storeActiveOrdersSort(filter.sort, viewHelper.isTablesMode());
        // In waiter mode with that setting on, the tables employee filter is also saved under the
        // list-mode employee key.
        if (viewHelper.isTablesMode() && AppSettings.isWaiterMode() && AppSettings.isChangeEmployeeFilterInWaiterMode()) {
            AppSettings.setActiveOrdersEmployees(filter.employeeIds);
        }
        // The reload comes after every field is set, so the list and icon reflect the whole change
        // set at once.
        adapter.refresh();
        updateFilterIcon();
    }

    @Override
    public boolean isTableMode() {
        return viewHelper.isTablesMode();
    }

    @Override
    public boolean isDeliveryMode() {
        return viewHelper.isDeliveryMode();
    }

    @Override
    public boolean isVisibleFor(Order order) {
        return viewHelper.passesFilter(order);
    }

    @Override
    public boolean matchesFilter(Order order, OrdersFilter filter) {
        return viewHelper.isOrderVisible(order, filter);
    }

    @Override
    public void cacheItems(FilteredOrderItems itemsHolder, int transactionScope) {
       viewHelper.updateOrders(itemsHolder, transactionScope);
    }

    @Override
    public boolean isEditable(Order order) {
        return viewHelper.canOpenInFloorplan(order);
    }

    @Override
    public void updateOrder(Order order) {
        // A single order goes into the adapter as a one-element list through the same path as a
        // page of orders.
        adapter.addOrders(java.util.Collections.singletonList(order));
    }

    @Override
    public void setSelectedOrderId(String text) {
        adapter.setSelectedOrder(text);
    }

    @Override
    public String getSelectedOrderId() {
        return adapter.getSelectedOrderId();
    }

    @Override
    public void onOrderChanged(Order order) {
        adapter.onOrderChanged(order);
    }

    @Override
    public PosSession getCore() {
        return adapter.session;
    }

    public OrdersFilter getActiveFilter() {
        return adapter.getFilter();
    }

    @Override
    public void setOrders(List<Order> orders) {
        adapter.addOrders(orders);
    }

    @Override
    public ActiveOrdersController getOrderPaging() {
        return viewHelper;
    }

    @Override
    public ActiveOrdersController.ActiveOrdersMode getMode() {
        return viewMode;
    }

    @Override
    public void setViewMode(ActiveOrdersController.ActiveOrdersMode mode) {
        // The all-orders map is a different screen, so the activity switches to it. Other modes
        // switch in place by re-reading settings and reloading the adapter.
        if (mode == ActiveOrdersController.ActiveOrdersMode.DELIVERY_ALL_MAP) {
            getMainActivity().showActiveOrdersMode(mode);
        } else {
            viewMode = mode;
            adapter.readSettings();
            adapter.refresh();
        }
    }

    @Override
    public void clearSelection() {
        viewHelper.clearSelectedOrder();
    }

    @Override
    public BaseFragment getFragment() {
        return this;
    }

    @Override
    public String getLogTag() {
        return "ActiveOrdersFragment";
    }

    /**
     * Allows another page while the update start is less than 10 past the current page size: 50
     * and 45 give -5 (allowed), while 50 and 60 give 10 (refused).
     */
    @Override
    public boolean canLoadMore(int curPageSize, int updatePositionStart) {
        return updatePositionStart - curPageSize < 10;
    }

    @Override
    public int getPageSize() {
        // Orders are requested 50 at a time.
        return 50;
    }

    @Override
    public boolean isDialogSelect() {
        // Always false: this screen is never opened to select an order.
        return false;
    }

    @Override
    public void onFirstPageLoaded() {
    }
    //endregion
}
