/*
 * Shows one order's checkout screen: a list of checkout rows drawn by OrderCheckoutAdapter, a
 * toolbar button that opens an actions menu, and up to six pay buttons. Orders arrive as
 * order/receipt pairs from the OrderScreenController's receipt observable. onOrderReceiptChanged
 * keeps the pair, sets the toolbar title, feeds the adapter and passes the order on to the parent
 * OrderCheckoutFragment, which also supplies the screen state. The fragment must sit inside an
 * OrderCheckoutFragment, because both getCheckoutFragment and getOrderController reach through the
 * parent. UiStateController switches among loading, content, error and empty views, driven by the
 * order events, by NotificationCenter broadcasts aimed at the parent, and by the public show
 * methods.
 */
package com.ixtavex.ypos.terminal.order.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.misc.DecimalInputFilter;
import com.ixtavex.ypos.terminal.common.misc.DialogData;
import com.ixtavex.ypos.terminal.common.misc.DialogOptions;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.ui.ViewUtils;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.IntentHelper;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.common.util.UiStateController;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt;
import com.ixtavex.ypos.terminal.order.ReceivedAmountDialog;
import com.ixtavex.ypos.terminal.order.activeorders.DisplayMode;
import com.ixtavex.ypos.terminal.order.activeorders.OrdersContext;
import com.ixtavex.ypos.terminal.order.adapters.OrderCheckoutAdapter;
import com.ixtavex.ypos.terminal.order.checkout.OrderScreenController;
import com.ixtavex.ypos.terminal.ui.base.DrawerActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OrderFragment extends BaseFragment implements NotificationCenter.NotificationObserver {
    /**
     * Cached presenter, filled on first use by getOrderController. showPopupMenu, splitBySeat,
     * confirmOrder, the delivery actions, updatePayButtons and settleWithZeroTip read this field
     * directly, so getOrderController must already have run.
     */
    private OrderScreenController orderController;

    @BindView(R.id.app_toolbar) Toolbar toolbar;
    /**
     * The six pay buttons are assigned by OrderFragment_ViewBinding and nulled on unbind;
     * updatePayButtons uses pay0 being null to tell that the views are gone.
     */
    @BindView(R.id.pay0) Button pay0;
    @BindView(R.id.pay1) Button pay1;
    @BindView(R.id.pay2) Button pay2;
    @BindView(R.id.pay3) Button pay3;
    @BindView(R.id.pay4) Button pay4;
    @BindView(R.id.pay5) Button pay5;

    OrderCheckoutAdapter checkoutAdapter;
    /**
     * currentOrder and currentReceipt stay null until the first order event is accepted, and then
     * always change together.
     */
    private Order currentOrder;
    private RestaurantOrderReceipt currentReceipt;
    /**
     * Set by markIgnoreNextUpdate and cleared by the first later event that carries the same order
     * or receipt instance already held.
     */
    private boolean ignoreNextUpdate; //true if we should ignore next update

    RecyclerView recyclerView;
    TextView emptyLabel;
    TextView errorLabel;

    UiStateController loadingState;

    /**
     * The layout resource is not inflated here; it travels in the arguments bundle under the key
     * layoutIdArg.
     */
    public static BaseFragment newInstance() {
        Bundle args = new Bundle();
        OrderFragment fragment = new OrderFragment();
        args.putInt("layoutIdArg", R.layout.order_f);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
    }

    @Override
    protected void onViewBind(View view) {
        onClick(R.id.try_again_button, this::onRetryClicked);

        // Cleared so that the null checks in onShown, onDataRefresh and similar callbacks skip the
        // adapter until onViewCreated builds a new one for this view.
        checkoutAdapter = null;
        recyclerView = findView(R.id.recycler_view);
        emptyLabel = findView(R.id.empty_ui);
        errorLabel = findView(R.id.error_label);
    }

    private void onRetryClicked(View view) {
        reloadOrder();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        // The title is set to loading on phones and replaced by onOrderReceiptChanged once an
        // order arrives. On phones the host activity must be a DrawerActivity, or the cast fails.
        hideSoftKeyboard();
        emptyLabel.setText("");
        View contentUIView = view.findViewById(R.id.content_ui);

        // Configure UI.
        if (DeviceUtils.isTablet()) {
            hideToolbar(view, toolbar, contentUIView);
        } else {
            ((DrawerActivity) getActivity()).setupToolbar(toolbar);
            getActivity().setTitle(R.string.loading);
        }

        // The four views are mutually exclusive; every later call to showLoading, showContent,
        // showError, showEmpty or showState goes through this controller.
        loadingState = new UiStateController.Builder()
                .setLoadingView(view.findViewById(R.id.loading_ui))
                .setContentView(contentUIView)
                .setErrorView(view.findViewById(R.id.error_ui))
                .setEmptyView(view.findViewById(R.id.empty_ui))
                .setFadeInAnimation(R.anim.new_fade_in)
                .setFadeOutAnimation(R.anim.new_fade_out)
                .build();

        // Set toolbar.
        LinearLayout v = (LinearLayout) toolbar.findViewById(R.id.toolbarArea);
        // Pins the toolbar area to the top right and adds one inflated button to it; tapping that
        // button opens the actions menu built by showPopupMenu.
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        v.setLayoutParams(params);
        View buttonView = LayoutInflater.from(getContext()).inflate(R.layout.toolbar_button_modern, v, false);
        ((LinearLayout) v).addView(buttonView);
        buttonView.setOnClickListener(view1 -> showPopupMenu(view1));

        // ResponsivePanel wraps the parent checkout fragment so that the adapter knows whether it
        // renders in a tablet side panel or on a phone.
        checkoutAdapter = new OrderCheckoutAdapter(new ResponsivePanel(getCheckoutFragment()));

        recyclerView.setHasFixedSize(true);
        DefaultItemAnimator animator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(animator);
        // A two-column grid is used only on phones at least 400dp wide with the setting on, and
        // the adapter's span lookup decides how wide each row is. A 390dp phone, or any tablet,
        // gets the single-column list.
        if (!DeviceUtils.isTablet() && DeviceUtils.screenWidthDp() >= 400 && AppSettings.isCheckout2ColUi()) {
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2, GridLayoutManager.VERTICAL, false);
            layoutManager.setSpanSizeLookup(checkoutAdapter.createSpanSizeLookup());
            recyclerView.setLayoutManager(layoutManager);
        } else {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
        }

        recyclerView.setAdapter(checkoutAdapter);
        // On a tablet that is still waiting for its first order, loading is shown; otherwise
        // content is shown at once and the first event sets the real state.
        if (DeviceUtils.isTablet() && getOrderController().isWaitingForOrder() && getOrderController().getOrder() == null) {
            loadingState.showLoading();
        } else {
            loadingState.showContent();
        }

        // Every emitted pair goes to onOrderReceiptChanged. An error from the stream is logged and
        // shown as an error dialog by reportError, and addSub keeps the subscription with the
        // fragment.
        addSub(getOrderController().getReceiptObservable().subscribe(orderReceipt -> {
            onOrderEvent(orderReceipt);
        }, OrderFragment::reportError));

        // Both notifications are broadcast to all observers; didReceivedNotification acts only on
        // those aimed at this fragment's parent.
        observe(this, NotificationCenter.showCheckoutContent, NotificationCenter.showCheckoutEmpty);
    }

    private void onOrderEvent(Pair<Order, RestaurantOrderReceipt> orderReceipt) {
        onOrderReceiptChanged(orderReceipt);
    }

    private static void reportError(Throwable t) {
        AppLogger.logException(t);
        ErrorHandler.createErrorDialog(t);
    }

    private OrderCheckoutFragment getCheckoutFragment() {
        // A parent of any other type throws ClassCastException here.
        return ((OrderCheckoutFragment) getParentFragment());
    }

    private void showPopupMenu(View view) {
        // The menu reads the current order. It is ignored while loading, error or empty is shown,
        // or before an order has arrived.
        if (!loadingState.isContentShown() || currentOrder == null || getOrderController().getOrder() == null) {
            return;
        }

        List<DialogOptions> items = new ArrayList<>();
        String printLabel = getString(R.string.print);

        // On an open order with printPreorderCount 2, the label becomes the print string followed
        // by " (2)". Locale.US keeps the digits plain ASCII whatever the device locale is.
        if (!getOrderController().getOrder().isClosed()
                && getOrderController().getOrder().printPreorderCount != null
                && getOrderController().getOrder().printPreorderCount > 0) {
            printLabel += String.format(Locale.US, " (%d)", getOrderController().getOrder().printPreorderCount);
        }

        items.add(new DialogOptions(printLabel, null, R.drawable.ic_print_18, this::printOrder));

        if (!AppSettings.isKitchenPrintHiddenInOrderMaker()) {
            items.add(new DialogOptions(getString(R.string.kitchen), null, R.drawable.ic_print_18, this::printKitchen));
        }

        if (currentOrder.isPaidOrRefunded()) {
            items.add(new DialogOptions(getString(R.string.send), null, R.drawable.ic_send, this::sendOrder));
        }

        // Void and refund never appear together; refund is offered only when void is not possible.
        // When the controller requires a refund permission, the refund option also depends on that
        // permission being held.
        if (currentOrder.canVoid()) {
            items.add(new DialogOptions(getString(R.string.str_void), null, R.drawable.ic_void, this::voidOrder));
        } else if (currentOrder.canRefund()) {
            if (getOrderController().requiresRefundPermission()) {
                if (getOrderController().hasRefundPermission()) {
                    addRefundOption(items);
                }
            } else {
                addRefundOption(items);
            }
        }

        if (currentOrder.canSplitBySeat()) {
            items.add(new DialogOptions(getString(R.string.split_by_seat), null, R.drawable.ic_void, this::splitBySeat));
        }

        if (orderController.canConfirm()) {
            items.add(new DialogOptions(getString(R.string.confirm), null, R.drawable.ic_status_confirmed_24, this::confirmOrder));
        }

        // Both delivery actions are offered only for a delivery order, and only when the
        // controller allows managing deliveries.
        if (orderController.canManageDelivery() && orderController.getOrder().isDelivery()) {
            items.add(new DialogOptions(getString(R.string.update), null, R.drawable.ic_reload_bp, this::reloadDelivery));
            items.add(new DialogOptions(getString(R.string.pay), null, R.drawable.ic_checkout_bp, this::payDelivery));
        }

        if (currentOrder.canEditOrder()) {
            items.add(new DialogOptions(getString(R.string.edit), null, R.drawable.ic_edit, this::editOrder));
        }

        AlertDialogHelper.showPopupMenu(items, view, getContext());
    }

    private void printOrder(DialogInterface dialogInterface) {
       getOrderController().printReceipt();
    }

    private void printKitchen(DialogInterface dialogInterface) {
        PosAccount.getSession().getPrintModule().printKitchenTicket(getOrderController().getOrder());
    }

    private void sendOrder(DialogInterface dialogInterface) {
        getOrderController().sendReceipt();
    }

    private void voidOrder(DialogInterface dialogInterface) {
        // The typed reason is passed to removeTender once the reason dialog is confirmed.
        processDialog(AlertDialogHelper.showReasonDialog(getContext(), R.string.void_order_question, this::voidOrderWithReason,
                null));
    }

    private void voidOrderWithReason(String reason) {
        getOrderController().removeTender(reason);
    }

    private void splitBySeat(DialogInterface dialogInterface) {
        orderController.splitBySeat();
    }

    private void confirmOrder(DialogInterface dialogInterface) {
        orderController.confirmOrder();
    }

    private void reloadDelivery(DialogInterface dialogInterface) {
        orderController.reloadDelivery();
    }

    private void payDelivery(DialogInterface dialogInterface) {
        orderController.payDelivery();
    }

    private void editOrder(DialogInterface dialogInterface) {
       // Opens the order maker on the current order and its table; the boolean flags are passed
       // through to IntentHelper unchanged.
       IntentHelper.startOrderMaker(getContext(), currentOrder, null, currentOrder.table, false, false, true);
    }

    private void addRefundOption(List<DialogOptions> actions) {
        actions.add(new DialogOptions(getString(R.string.refund), null, R.drawable.ic_void, this::refundOrder));
    }

    private void refundOrder(DialogInterface dialogInterface) {
        processDialog(AlertDialogHelper.showReasonDialog(getContext(), R.string.refund_order_question, this::refundOrderWithReason,
                null));
    }

    private void refundOrderWithReason(String reason) {
        // The refund target is chosen like this: a closed order with two or more receipt tenders
        // opens a chooser, and the chosen tender is refunded; with one tender, an open order or an
        // empty tender list, setTender gets a null tender.
        if (!Utilities.isEmptyCollection(currentReceipt.tenders) && currentReceipt.tenders.size() > 1 && currentOrder.isClosed()) {
            new OrderRefundTransactionDialogShower(this, currentOrder, getOrderController().getReceipts(),
                    transactionId -> refundWithTender(reason, transactionId)).show();
        } else {
            getOrderController().setTender(reason, (RestaurantOrderReceipt.ReceiptTender) null);
        }
    }

    private void refundWithTender(String reason, RestaurantOrderReceipt.ReceiptTender transactionId) {
        getOrderController().setTender(reason, transactionId);
    }

    private void onOrderReceiptChanged(Pair<Order, RestaurantOrderReceipt> orderReceipt) {
        // Drops one event that carries the same order or the same receipt instance as the one
        // held, and clears the flag so that only that single event is skipped.
        if (ignoreNextUpdate && (orderReceipt.first == currentOrder || orderReceipt.second == currentReceipt)) {
            ignoreNextUpdate = false;
            return;
        }

        // && binds tighter than ||, so a null receipt always returns here, while a null order
        // returns only while the controller is still waiting for an order.
        if (getOrderController().isWaitingForOrder() && orderReceipt.first == null || orderReceipt.second == null) {
            return;
        }

        ignoreNextUpdate = false;
        currentOrder = orderReceipt.first;
        currentReceipt = orderReceipt.second;

        // Closed wins over delivery: a closed delivery order gets order_closed, an open delivery
        // gets order_delivery, and any other open order gets order_checkout.
        int titleId = currentOrder.isClosed() ?
                R.string.order_closed :
                currentOrder.isDelivery() ? R.string.order_delivery : R.string.order_checkout;
        SpannableStringBuilder title = Formatter.formatOrderTitleTemplate(titleId, orderReceipt.first).build();

        ((androidx.appcompat.widget.Toolbar) toolbar).setTitle(title);
        // The same title is applied again after 32 ms; applyTitle skips it when the toolbar
        // binding has been cleared in the meantime.
        ThreadUtils.postDelayed(() -> applyTitle(title), 32);

        checkoutAdapter.onOrderChanged(orderReceipt.first, orderReceipt.second);

        // The visible state comes from the parent rather than from this event, and the parent is
        // told of the new order only after the adapter has it.
        loadingState.showState(getCheckoutFragment().getCheckoutState());
        getCheckoutFragment().onOrderChanged(currentOrder);
    }

    private void applyTitle(SpannableStringBuilder title) {
        if (toolbar != null) {
            ((androidx.appcompat.widget.Toolbar) toolbar).setTitle(title);
        }
    }

    /**
     * On tablets the pay buttons are always hidden and the list margin cleared. On phones the
     * buttons are hidden when pay is off, or filled from the controller's pay options when pay is
     * on. Returns early when the views are unbound.
     */
    public void updatePayButtons() {
        if (pay0 == null) {
            return;
        }

        ArrayList<Button> payButtons = new ArrayList<>(5);
        payButtons.add(pay0);
        payButtons.add(pay1);
        payButtons.add(pay2);
        payButtons.add(pay3);
        payButtons.add(pay4);
        payButtons.add(pay5);

        if (DeviceUtils.isTablet()) {
            if (pay0.getVisibility() != View.GONE) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) recyclerView.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                recyclerView.setLayoutParams(params);
                ViewUtils.hideAll(payButtons);
            }
        } else {
            OrderScreenController controller = getOrderController();
            boolean needsMargin = pay0.getVisibility() == View.VISIBLE;
            boolean hasPayActive = controller.isPayEnabled();

            if (needsMargin && !hasPayActive) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) recyclerView.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                recyclerView.setLayoutParams(params);
                ViewUtils.hideAll(payButtons);
            } else if (hasPayActive) {
                List<DialogData> dataList = orderController.getPayOptions(true);
                // With three or five options, pay1 is taken out of the list, so the options fill
                // pay0, pay2, pay3 and so on. Three options then use pay0, pay2 and pay3; five
                // options use every button except pay1.
                if (dataList.size() == 5 || dataList.size() == 3) {
                    payButtons.remove(pay1);
                    pay1.setVisibility(View.GONE);
                }

                // Each button up to the option count gets that option's title and callback and is
                // shown; the rest are hidden. Options past the sixth are not shown.
                for (int i = 0; i < payButtons.size(); i++) {
                    Button b = payButtons.get(i);
                    if (i < dataList.size()) {
                        DialogData data = dataList.get(i);
                        b.setOnClickListener(view -> onPayButtonClicked(data, view));
                        b.setText(data.getTitle());
                        b.setVisibility(View.VISIBLE);
                    } else {
                        b.setVisibility(View.GONE);
                    }
                }

                // Space kept free below the list, in dp, for one, two or three rows of pay buttons.
                int heightDp = 60;
                // One or two options leave pay2 hidden and give 60dp. Three or four options show
                // pay2 and give 122dp. Five or six options show pay4 and give 184dp.
                if (pay4.getVisibility() == View.VISIBLE) {
                    heightDp = 184;
                } else if (pay2.getVisibility() == View.VISIBLE) {
                    heightDp = 122;
                }
                ViewUtils.setBottomMargin(this.recyclerView, DeviceUtils.dpToPx(heightDp));
            }
        }
    }

    private static void onPayButtonClicked(DialogData data, View v) {
        // The clicked view is not used, and the callback receives null.
        data.getCallback().call(null);
    }

    void reloadOrder() {
        getOrderController().reloadOrder();
    }

    public void onShown() {
        updatePayButtons();
        if (checkoutAdapter != null) {
            checkoutAdapter.notifyDataChanged();
        }
    }

    public void onHidden() {
        updatePayButtons();
    }

    /**
     * The presenter is looked up from the parent once and reused for the life of this fragment
     * instance.
     */
    public OrderScreenController getOrderController() {
        if (orderController == null) {
            orderController = OrderCheckoutFragment.getPresenterOf(this);
        }
        return orderController;
    }

    public void onDataRefresh() {
        if (checkoutAdapter != null) {
            checkoutAdapter.notifyDataChanged();
        }
        updatePayButtons();
    }

    public void showOrderDetails() {
        new ReceivedAmountDialog(this).show();
    }

    public void onRefreshComplete() {
        if (checkoutAdapter != null) {
            checkoutAdapter.notifyDataChanged();
        }
        updatePayButtons();
    }

    public void onCheckoutDone() {
        checkoutAdapter.refreshPaidActions();
    }

    public void onAdapterStart() {
        if (checkoutAdapter != null) {
            checkoutAdapter.notifyDataChanged();
        }
    }

    public void onAmountChanged() {
        checkoutAdapter.refreshPaymentAndTotal();
    }

    /**
     * Sets the tip to zero, with both flags false, and redraws the payment and total rows at once,
     * without waiting for an order event.
     */
    public void settleWithZeroTip() {
        orderController.applyTip(BigDecimal.ZERO, null, false, false);
        checkoutAdapter.refreshPaymentAndTotal();
    }

    public void onAdapterPause() {
        updatePayButtons();
    }

    public void onTotalsChanged() {
        checkoutAdapter.refreshPaymentAndTotal();
    }

    /**
     * The next order event carrying the order or receipt already held is then dropped by
     * onOrderReceiptChanged.
     */
    public void markIgnoreNextUpdate() {
        ignoreNextUpdate = true;
    }

    public void onResumeAdapter() {
        if (checkoutAdapter != null) {
            checkoutAdapter.notifyDataChanged();
        }
    }

    public void onAdapterStop() {
    }

    public void showTipsDialog() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.order_d_tips, null);
        EditText amountEditText = view.findViewById(R.id.edit_text_amount);
        amountEditText.setFilters(new InputFilter[]{new DecimalInputFilter()});
        // The field starts with the current tip amount, and DecimalInputFilter limits what can be
        // typed into it.
        amountEditText.setText(Formatter.formatAmount(getOrderController().getTipAmount()));

        androidx.appcompat.app.AlertDialog dialog = new DialogHelper
                .DialogBuilder(getContext())
                .setTitle(R.string.tips)
                .setView(view)
                .setPositiveButton(R.string.ok_button_text, (dialog1, which) -> {
                    // OK applies the typed amount; Cancel closes the dialog without changing the
                    // tip.
                    applyTipAmount(amountEditText, dialog1, which);
                })
                .setNegativeButton(R.string.cancel_button_text, null)
                .create();

        amountEditText.setOnEditorActionListener((v, actionId, event) -> {
            return onTipEditorAction(dialog, v, actionId, event);
        });

        processDialog(dialog);
        dialog.show();
        // The width is set after show() so that it replaces the dialog window's default size; the
        // height still wraps the content.
        dialog.getWindow().setLayout(DeviceUtils.dpToPx(320f), ViewGroup.LayoutParams.WRAP_CONTENT);
        showKeyboard(amountEditText);
    }

    private void applyTipAmount(EditText amountEditText, DialogInterface dialog, int which) {
        try {
            String amountStr = amountEditText.getText().toString();
            // An empty field means a tip of 0, which becomes 0.00; "7.5" becomes 7.50. Text that
            // does not parse, such as ".", is caught below: it is logged, an error toast is shown,
            // and the tip stays as it was.
            double amount = TextUtils.isEmpty(amountStr) ? 0.0 : Double.valueOf(amountStr);
            BigDecimal bigDecimal = new BigDecimal(amount).setScale(2, BigDecimal.ROUND_HALF_DOWN);
            getOrderController().applyTip(bigDecimal, null, true, false);
        } catch (Exception e) {
            AppLogger.logException(e);
            Toaster.show(getContext(), R.string.error);
        }
    }

    private static boolean onTipEditorAction(androidx.appcompat.app.AlertDialog dialog, TextView v, int actionId, KeyEvent event) {
        // The keyboard's Done key clicks OK, so it runs the same path as tapping it. Any other
        // action returns false and keeps its default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            return true;
        } else {
            return false;
        }
    }

    public void showError(Throwable e) {
        loadingState.showError();
        // The error view shows the text that PosFail derives from the throwable for the current
        // activity.
        errorLabel.setText(PosFail.fromThrowable(e).getErrorDescription(getActivity()).message);
    }

    public void setChildFragment(BaseFragment fragment) {
        if (checkoutAdapter != null) {
            // Ignored before onViewCreated has built the adapter.
            checkoutAdapter.refreshChooserRows(fragment);
        }
    }

    public void showLoading() {
        loadingState.showLoading();
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        // args[0] names the checkout fragment the broadcast is meant for, so only the
        // OrderFragment inside that parent changes state.
        if (id == NotificationCenter.showCheckoutContent && args[0] == getParentFragment()) {
            loadingState.showContent();
        } else if (id == NotificationCenter.showCheckoutEmpty && args[0] == getParentFragment()) {
            loadingState.showEmpty();
        }
    }

    @Override
    public String getLogTag() {
        return "OrderFragment";
    }

    /**
     * An OrdersContext over the parent checkout fragment, in RIGHT_PANEL mode on tablets and in
     * PHONE mode elsewhere.
     */
    private class ResponsivePanel extends OrdersContext {

        public ResponsivePanel(OrderCheckoutFragment fragment) {
            super(fragment);
            displayMode = DeviceUtils.isTablet() ? DisplayMode.RIGHT_PANEL : DisplayMode.PHONE;
        }

    }

}
