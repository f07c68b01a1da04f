/*
 * Shows the kitchen's orders in a RecyclerView and keeps that list in step with app-wide
 * notifications. onViewCreated lays out the toolbar for tablet or phone, picks a staggered grid or
 * a linear list, wires swipe refresh, subscribes, and then posts KITCHEN_ORDERS_REQUESTED. Loaded
 * orders and the filter come back through didReceivedNotification, which routes lists through
 * setOrders. setOrders stores the list, takes the hidden-order count from the adapter and switches
 * the state view between content and empty; that count decides whether the show-hidden button is
 * enabled. User actions go either to the parent KitchenFragment or back out as notifications.
 */
package com.ixtavex.ypos.terminal.kitchen.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.Notifications;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.common.util.UiStateController;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.common.views.refresh.SwipeRefreshController;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.models.KitchenOrder;
import com.ixtavex.ypos.terminal.kitchen.KitchenColors;
import com.ixtavex.ypos.terminal.kitchen.KitchenOrderFilter;
import com.ixtavex.ypos.terminal.kitchen.adapters.KitchenOrdersAdapter;
import com.ixtavex.ypos.terminal.kitchen.filter.KitchenFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KitchenOrderListFragment extends BaseFragment implements NotificationCenter.NotificationObserver {

    @BindView(R.id.toolbar_view)
    FrameLayout toolbarView;
    @BindView(R.id.options)
    AppCompatImageView optionsButton;
    @BindView(R.id.title)
    TextView titleView;
    @BindView(R.id.filter)
    AppCompatImageView filterButton;
    @BindView(R.id.show_hidden_orders)
    AppCompatImageView showHiddenOrdersButton;
    @BindView(R.id.kitchen_main_logo)
    AppCompatImageView logo;
    @BindView(R.id.swipe_refresh)
    SwipeRefreshLayout swipeRefresh;
    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;
    @BindView(R.id.error_label)
    TextView errorLabel;
 
    private KitchenOrdersAdapter adapter;
    private StaggeredGridLayoutManager layoutManager;
    private SwipeRefreshController refreshController;
    /**
     * Null until the first ORDERS_LOADED delivers it, and openFilter refuses to open while it is
     * null.
     */
    private KitchenFilter filter;
    private String selectedOrderId;
    /**
     * The last list passed to setOrders; it is null before the first load.
     */
    private List<KitchenOrder> orders;
    private UiStateController stateView;
    /**
     * The value returned by adapter.setOrders, raised by addOrder and zeroed by
     * onShowHiddenOrdersClick; zero disables the show-hidden button.
     */
    private int hiddenOrderCount;

    /**
     * The layout resource travels in the fragment arguments under the "layoutIdArg" key instead of
     * being inflated in this class.
     */
    public static KitchenOrderListFragment newInstance() {
        KitchenOrderListFragment fragment = new KitchenOrderListFragment();
        Bundle args = new Bundle();
        args.putInt("layoutIdArg", R.layout.kitchen_f_orders_list);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setOrders, the error branch and requestRefresh choose which of these three views is
        // shown, each switch using the given fade animations.
        stateView = new UiStateController.Builder()
            .setContentView(view.findViewById(R.id.content_ui))
            .setErrorView(view.findViewById(R.id.error_ui))
            .setEmptyView(view.findViewById(R.id.empty_ui))
            .setFadeInAnimation(R.anim.new_fade_in)
            .setFadeOutAnimation(R.anim.new_fade_out)
            .build();

        KitchenColors.tintBackground(toolbarView);
        if (DeviceUtils.isTablet()) {
            FrameLayout.LayoutParams showHiddenOrdersParams = (FrameLayout.LayoutParams) showHiddenOrdersButton.getLayoutParams();
            FrameLayout.LayoutParams filterParams = (FrameLayout.LayoutParams) filterButton.getLayoutParams();
            
            // Hide the options button and adjust margins
            if (BuildFlags.isUnsetState()) {
                optionsButton.setVisibility(View.GONE);
                filterParams.rightMargin = 0;
                showHiddenOrdersParams.rightMargin = DeviceUtils.dpToPx(56.0F);
            } else {
                // With the options button kept, both icons are anchored left: show-hidden at 248dp
                // and filter at 304dp, which puts them 56dp apart, the same step as the right
                // margin in the other branch.
                showHiddenOrdersParams.gravity = Gravity.LEFT;
                filterParams.gravity = Gravity.LEFT;
                showHiddenOrdersParams.leftMargin = DeviceUtils.dpToPx(248.0F);
                filterParams.leftMargin = DeviceUtils.dpToPx(304.0F);
                KitchenColors.tintIcon(optionsButton);
                optionsButton.setOnClickListener(v -> onOptionsClick(v));
            }
            
            // The params objects were changed in place, so they are set again to apply the new
            // gravity and margins.
            filterButton.setLayoutParams(filterParams);
            showHiddenOrdersButton.setLayoutParams(showHiddenOrdersParams);
        } else {
            // Phone layout: a tinted text title is shown, options go through onTitleOptionsClick,
            // and the logo is hidden.
            KitchenColors.tintText(titleView);
            titleView.setText(R.string.orders);
            KitchenColors.tintIcon(optionsButton);
            optionsButton.setOnClickListener(v -> onTitleOptionsClick(v));
            logo.setVisibility(View.GONE);
        }

        filterButton.setOnClickListener(v -> onFilterClick(v));

        adapter = new KitchenOrdersAdapter(this);

        recyclerView.setHasFixedSize(true);
        // The staggered grid is used only on tablets when the unset state is off. Otherwise
        // layoutManager stays null, which is why KITCHEN_COLUMN_COUNT_CHANGED checks for null.
        if (!BuildFlags.isUnsetState() && DeviceUtils.isTablet()) {
            // The column count comes from AppSettings; later changes arrive as
            // KITCHEN_COLUMN_COUNT_CHANGED.
            layoutManager = new StaggeredGridLayoutManager(AppSettings.getKitchenColumnCount(), StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false));
        }
        recyclerView.setAdapter(adapter);

        refreshController = new SwipeRefreshController(swipeRefresh);
        // Pull-to-refresh calls requestRefresh rather than startRefresh, because the layout
        // already shows its own spinner in that case.
        refreshController.setOnRefreshListener(() -> requestRefresh());
        refreshController.setProgressOffset(0);
        refreshController.setColorSchemeResources(android.R.color.holo_red_dark, R.color.colorAccent, R.color.accent, R.color.text_secondary);

        // hiddenOrderCount is still 0 here, so the button starts disabled at half alpha.
        updateHiddenOrdersButton();

        // Subscribe to order notifications and disable polling
        observe(this, NotificationCenter.ORDERS_LOADED, NotificationCenter.ORDERS_CHANGED, NotificationCenter.ORDERS_ERROR,
                NotificationCenter.ORDER_ADDED, Notifications.KITCHEN_COLUMN_COUNT_CHANGED, NotificationCenter.ORDERS_CLEARED,
                NotificationCenter.REFRESH_REQUESTED);
        // The first request passes false, while requestRefresh passes true for the same
        // notification.
        NotificationCenter.getInstance().postNotification(NotificationCenter.KITCHEN_ORDERS_REQUESTED, false);
    }

    private void onOptionsClick(View button) {
        getKitchenFragment().showMoreDialog(button);
    }

    private void onTitleOptionsClick(View button) {
        getKitchenFragment().showMoreDialog(button);
    }

    private void onFilterClick(View button) {
        openFilter();
    }

    /**
     * Hides any error or empty view before asking for orders; the spinner is stopped only when
     * ORDERS_LOADED or ORDERS_ERROR arrives.
     */
    private void requestRefresh() {
        stateView.showContent();
        NotificationCenter.getInstance().postNotification(NotificationCenter.KITCHEN_ORDERS_REQUESTED, true);
    }

    private void openFilter() {
        if (filter == null) {
            Toaster.show(getActivity(), R.string.loading);
            return;
        }

        new KitchenOrderFilter(this, filter).show();
    }

    /**
     * Assumes the fragment is a child of KitchenFragment; any other parent makes this cast throw
     * ClassCastException.
     */
    public KitchenFragment getKitchenFragment() {
        return (KitchenFragment) getParentFragment();
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        if (id == NotificationCenter.ORDERS_LOADED) {
            // ORDERS_LOADED carries the order list in args[0] and the active filter in args[1].
            List<KitchenOrder> orders = (List<KitchenOrder>) args[0];
            filter = (KitchenFilter) args[1];

            updateFilterIcon();
            setOrders(orders);

            refreshController.setRefreshing(false);
            updateHiddenOrdersButton();
        } else if (id == NotificationCenter.ORDERS_ERROR) {
            // The list is cleared first, so setOrders briefly picks the empty view; showError then
            // replaces it with the error view and message.
            setOrders(Collections.emptyList());
            refreshController.setRefreshing(false);
            stateView.showError();
            errorLabel.setText(PosFail.fromThrowable((Throwable) args[0]).getErrorDescription(getActivity()).message);
            updateHiddenOrdersButton();
        } else if (id == NotificationCenter.ORDERS_CHANGED) {
            // Changes are merged in the adapter only; the orders field and hiddenOrderCount are
            // left as they are.
            adapter.mergeOrders((List<KitchenOrder>) args[0]);
        } else if (id == NotificationCenter.ORDER_ADDED) {
            // A copy is made so the list held from an earlier load is not modified: with 3 stored
            // orders, a new 4-element list is passed to setOrders, and a null list starts from
            // empty.
            List<KitchenOrder> updated = orders == null ? new ArrayList<>() : new ArrayList<>(orders);
            updated.add((KitchenOrder) args[0]);
            setOrders(updated);
            updateHiddenOrdersButton();
        } else if (id == Notifications.KITCHEN_COLUMN_COUNT_CHANGED) {
            // layoutManager is null in linear mode, where a column count has no effect.
            if (layoutManager != null) {
                layoutManager.setSpanCount((int) args[0]);
            }
        } else if (id == NotificationCenter.ORDERS_CLEARED) {
            adapter.refresh();
        } else if (id == NotificationCenter.REFRESH_REQUESTED) {
            startRefresh();
        }
    }

    private void updateFilterIcon() {
        if (filter == null) {
            return;
        }
        // Returns early when hasView() is false, since filterButton may no longer be bound.
        if (!hasView()) {
            return;
        }
        boolean filtered = filter.isFiltered();
        filterButton.setImageResource(filtered ? R.drawable.ic_filter_white_applied_24 : R.drawable.ic_filter_white_24);
    }

    private void setOrders(List<KitchenOrder> orders) {
        this.orders = orders;
        // The adapter returns how many of the given orders it treats as hidden.
        hiddenOrderCount = adapter.setOrders(orders);
        if (Utilities.isEmptyCollection(orders)) {
            stateView.showEmpty();
        } else {
            stateView.showContent();
        }
    }

    /**
     * The binding class wires this to try_again_button.
     */
    @OnClick
    public void onTryAgainClick() {
        startRefresh();
    }

    @OnClick
    public void onShowHiddenOrdersClick() {
        // Every loaded order is unhidden and the list reloaded into the adapter; the count is then
        // forced to 0 even when nothing had loaded.
        if (orders != null) {
            for (KitchenOrder order : orders) {
                order.isHidden = false;
            }
            setOrders(orders);
        }
        hiddenOrderCount = 0;
        updateHiddenOrdersButton();
    }

    private void startRefresh() {
        // Does nothing when hasView() is false, since the refresh controller and state view belong
        // to the view.
        if (!hasView()) {
            return;
        }
        refreshController.setRefreshing(true);
        requestRefresh();
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void openOrder(KitchenOrder order) {
        if (order != null) {
            // The highlight flag is cleared before the parent shows the order; a null order is
            // still passed on.
            order.shouldHighlight = false;
        }
        getKitchenFragment().showOrder(order);
    }

    public void setSelectedOrder(KitchenOrder order) {
        if (order == null) {
            selectedOrderId = null;
        } else {
            // Only the id is kept, so the selection can be matched again after the list is
            // rebuilt.
            selectedOrderId = order.orderId;
        }
        adapter.refreshSelection();
    }

    public String getSelectedOrderId() {
        return selectedOrderId;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is told after super.onDestroyView so it can stop working with the old view.
        adapter.markDestroyed();
    }

    public void onFilterApplied() {
        // Posts the current filter, then reloads and refreshes the icon so it shows whether a
        // filter is applied.
        NotificationCenter.getInstance().postNotification(NotificationCenter.KITCHEN_FILTER_CHANGED, filter);
        startRefresh();
        updateFilterIcon();
    }

    public void showOrderDetails(KitchenOrder order) {
        getKitchenFragment().printOrder(order);
    }

    public void addOrder(KitchenOrder order) {
        selectedOrderId = null;
        // The order leaves the adapter and is counted as hidden, so a count of 0 becomes 1 and the
        // show-hidden button turns on.
        adapter.removeOrder(order);
        hiddenOrderCount++;
        updateHiddenOrdersButton();
    }

    private void updateHiddenOrdersButton() {
        boolean enabled = hiddenOrderCount != 0;
        // Disabled state is shown as half alpha rather than hiding the button.
        showHiddenOrdersButton.setAlpha(enabled ? 1F : 0.5F);
        showHiddenOrdersButton.setEnabled(enabled);
    }

    public void removeOrder(KitchenOrder order) {
        // Expects orders to hold a loaded, modifiable list; the adapter is not changed here, only
        // KITCHEN_ORDER_REMOVED is posted.
        orders.remove(order);
        NotificationCenter.getInstance().postNotification(NotificationCenter.KITCHEN_ORDER_REMOVED, order);
    }

    @Override
    public String getLogTag() {
        return "KitchenOrderListFragment";
    }
    
}
