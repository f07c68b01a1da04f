/*
 * Shows the selected order as a receipt list plus at most one stamp: paid, refunded or partly
 * refunded. The list comes from an OrderCheckoutAdapter driven by a receipt-mode OrdersContext
 * built on the parent fragment, which must implement OrderView and supplies the presenter.
 * onViewCreated picks a loading or empty start state. Receipt pairs from the presenter then
 * replace the adapter's data, show content and set the stamps. Parent-scoped notifications and the
 * public methods switch states or refresh the adapter once onViewCreated has built them.
 */
package com.ixtavex.ypos.terminal.order.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.UiStateController;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.PaymentStatus;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt;
import com.ixtavex.ypos.terminal.order.activeorders.DisplayMode;
import com.ixtavex.ypos.terminal.order.activeorders.OrdersContext;
import com.ixtavex.ypos.terminal.order.adapters.OrderCheckoutAdapter;
import com.ixtavex.ypos.terminal.order.checkout.OrderScreenController;
import com.ixtavex.ypos.terminal.order.host.OrderView;

public class OrderReceiptFragment extends BaseFragment implements NotificationCenter.NotificationObserver {

    @BindView(R.id.paid_stamp)
    View paidStamp;

    @BindView(R.id.refund_stamp)
    View refundStamp;

    @BindView(R.id.part_refund_stamp)
    View partRefundStamp;

    UiStateController viewState;
    /**
     * Presenter of the parent OrderView, fetched once by getSession and cached.
     */
    private OrderScreenController session;
    private Order order;
    private RestaurantOrderReceipt receipt;
    private boolean waitingForUpdate;

    /**
     * Set from outside before the view is created; when true, loading is the first state shown.
     */
    public boolean loadPending;
    OrderCheckoutAdapter adapter;
    RecyclerView recyclerView;
    TextView emptyView;

    TextView errorView;

    public static OrderReceiptFragment newInstance() {
        OrderReceiptFragment fragment = new OrderReceiptFragment();

        Bundle args = new Bundle();
        args.putInt("layoutIdArg", R.layout.order_f_simple_rv);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void onRetryClick(View view) {
        retry();
    }

    @Override
    protected void onViewBind(View view) {
        onClick(R.id.try_again_button, this::onRetryClick);

        // Cleared on each view bind; refreshAdapter sees null until onViewCreated builds the new
        // adapter.
        adapter = null;
        recyclerView = (RecyclerView) findView(R.id.recycler_view);

        emptyView = (TextView) findView(R.id.empty_ui);
        errorView = (TextView) findView(R.id.error_label);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hideSoftKeyboard();

        View contentView = view.findViewById(R.id.content_ui);
        hideToolbar(view, null, contentView);
        // Text for the empty state shown when no order is selected.
        emptyView.setText(R.string.no_order_selected);

        viewState = new UiStateController.Builder()
                .setLoadingView(view.findViewById(R.id.loading_ui))
                .setContentView(contentView)
                .setErrorView(view.findViewById(R.id.error_ui))
                .setEmptyView(view.findViewById(R.id.empty_ui))
                .setInAnimation(R.anim.new_fade_in)
                .setOutAnimation(R.anim.new_fade_out)
                .build();

        adapter = new OrderCheckoutAdapter(new ReceiptSection(getOrderView()));

        recyclerView.setHasFixedSize(true);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // The start state is loading if a load is pending, empty on a tablet whose session is
        // fully tendered and has no order, and loading otherwise.
        if (loadPending) {
            viewState.showLoading();
        } else if (DeviceUtils.isTablet() && getSession().isFullyTendered() && getSession().getOrder() == null) {
            viewState.showEmpty();
        } else {
            viewState.showLoading();
        }

        // Calling getSession here caches session before any emission arrives, and
        // handleOrderReceipt reads that field directly.
        addSub(getSession().getReceiptObservable().subscribe(this::onOrderReceiptChanged));
        observe(this, NotificationCenter.EVENT_SHOW_LOADING, NotificationCenter.EVENT_SHOW_CONTENT);
    }

    private void onOrderReceiptChanged(Pair<Order, RestaurantOrderReceipt> orderReceiptPair) {
        handleOrderReceipt(orderReceiptPair);
    }

    private OrderView getOrderView() {
        // The parent fragment must implement OrderView, or this cast throws.
        return (OrderView) getParentFragment();
    }

    private void handleOrderReceipt(Pair<Order, RestaurantOrderReceipt> orderReceiptPair) {
        // This is a reference comparison: while an update is awaited, a pair repeating the held
        // order or receipt instance is skipped once.
        if (waitingForUpdate && (orderReceiptPair.first == order || orderReceiptPair.second == receipt)) {
            AppLogger.logDebug(LOG_TAG, "handleOrderReceipt: skip due nothing change or waitingOrderAndReceiptUpdate");
            waitingForUpdate = false;
            return;
        }

        // Skipped when the receipt is missing, or when the order is missing on a fully tendered
        // session; the previous list and state remain.
        if ((session.isFullyTendered() && orderReceiptPair.first == null) || orderReceiptPair.second == null) {
            AppLogger.logDebug(LOG_TAG, "handleOrderReceipt: skip due closed ui and one of items is null");
            return;
        }

        AppLogger.logDebug(LOG_TAG, "handleOrderReceipt: process new order and receipt");

        waitingForUpdate = false;

        order = orderReceiptPair.first;
        receipt = orderReceiptPair.second;
        // The adapter is updated before content is revealed.
        adapter.onOrderChanged(orderReceiptPair.first, orderReceiptPair.second);
        viewState.showContent();

        // At most one stamp is visible. Paid or refunded orders get the paid or refund stamp,
        // FULL_PAID_PART_REFUNDED gets the partial stamp, and anything else gets none; for
        // example, a refunded order shows only the refund stamp.
        if (order.isPaidOrRefunded()) {
            boolean isRefunded = order.isRefunded();
            paidStamp.setVisibility(isRefunded ? View.GONE : View.VISIBLE);
            refundStamp.setVisibility(isRefunded ? View.VISIBLE : View.GONE);
            partRefundStamp.setVisibility(View.GONE);
        } else {
            if (order.paymentStatus == PaymentStatus.FULL_PAID_PART_REFUNDED) {
                paidStamp.setVisibility(View.GONE);
                refundStamp.setVisibility(View.GONE);
                partRefundStamp.setVisibility(View.VISIBLE);
            } else {
                paidStamp.setVisibility(View.GONE);
                refundStamp.setVisibility(View.GONE);
                partRefundStamp.setVisibility(View.GONE);
            }
        }
    }

    void retry() {
        // Try-again opens the session's tip dialog.
        getSession().showTipDialog();
    }

    public OrderScreenController getSession() {
        if (session == null) {
            session = getOrderView().getPresenter();
        }
        return session;
    }

    @Override
    public String getLogTag() {
        return LOG_TAG;
    }

    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataChanged();
        }
    }

    public void showLoading() {
        viewState.showLoading();
    }

    public void refreshItems() {
        // Unlike refreshAdapter this has no null check, so the adapter must already exist.
        adapter.refreshTable();
    }

    public void showEmpty() {
        viewState.showEmpty();
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        // Only events whose first argument is this fragment's parent count, and args must not be
        // empty.
        if (id == NotificationCenter.EVENT_SHOW_LOADING && args[0] == getParentFragment()) {
            viewState.showLoading();
        } else if (id == NotificationCenter.EVENT_SHOW_CONTENT && args[0] == getParentFragment()) {
            viewState.showContent();
        }
    }

    /**
     * The same OrdersContext behaviour, rendered in receipt display mode.
     */
    private class ReceiptSection extends OrdersContext {
        public ReceiptSection(OrderView host) {
            super(host);
            displayMode = DisplayMode.RECEIPT;
        }
    }

    private static final String LOG_TAG = "OrderReceiptFragment";
}
