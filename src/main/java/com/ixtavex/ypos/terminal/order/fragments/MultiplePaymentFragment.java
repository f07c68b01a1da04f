/*
 * Shows and edits how a restaurant order's payment is split across cash, two card slots, gift card
 * and a custom tender. Every amount comes from the OrderScreenController owned by the enclosing
 * checkout fragment, and this fragment keeps only the latest order and receipt. Data enters in two
 * ways. The controller's receipt observable replaces the order and receipt and triggers a full
 * redraw. NotificationCenter events refresh single fields or switch between the loading and
 * content states. Button taps push tender choices back to the controller, and the handlers do not
 * redraw anything themselves; the fields change when the controller emits or notifies.
 */
package com.ixtavex.ypos.terminal.order.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.DrawerActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.UiStateController;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.ui.ViewUtils;
import com.ixtavex.ypos.terminal.common.views.LayoutParamsFactory;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.PaidByStatus;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt;
import com.ixtavex.ypos.terminal.core.models.TenderType;
import com.ixtavex.ypos.terminal.order.checkout.OrderScreenController;

public class MultiplePaymentFragment extends BaseFragment implements NotificationCenter.NotificationObserver {

    /**
     * Bound by MultiplePaymentFragment_ViewBinding. Note that totalAmount shows the controller's
     * amount paid (getAmountPaid), not the order total.
     */
    @BindView(R.id.totalAmount)
    EditText totalAmount;
    @BindView(R.id.subtotalAmount)
    EditText subtotalAmount;
    @BindView(R.id.receivedAmount)
    EditText receivedAmount;
    @BindView(R.id.tipsAmount)
    EditText tipsAmount;
    @BindView(R.id.changeAmount)
    TextView changeAmount;

    /**
     * Cash and card read slot 0 of their tender type and card2 reads card slot 1, while gift card
     * and custom use getTenderTotal instead of a single slot.
     */
    @BindView(R.id.cash_amount)
    EditText cashAmount;
    @BindView(R.id.card_amount)
    EditText cardAmount;
    @BindView(R.id.card2_amount)
    EditText card2Amount;

    @BindView(R.id.giftcard_amount)
    EditText giftcardAmount;

    @BindView(R.id.custom_amount)
    EditText customAmount;

    @BindView(R.id.app_toolbar)
    Toolbar toolbar;

    /**
     * Optional in the layout: the binding leaves this null when the view is absent, so every use
     * checks for null.
     */
    @BindView(R.id.pay_button)
    Button payButton;

    /**
     * Built in onViewCreated, so the methods that switch states assume the view has already been
     * created.
     */
    UiStateController stateManager;
    TextView emptyView;
    TextView errorView;
    /**
     * Latest values from the receipt observable; both are null until the first emission arrives.
     */
    private Order order;
    private RestaurantOrderReceipt receipt;
    private boolean skipNextUpdate;

    /**
     * Creates a new instance of the fragment.
     *
     * @return new instance of the fragment.
     */
    public static MultiplePaymentFragment newInstance() {
        // Only the layout resource travels in the arguments, under layoutIdArg; the order data
        // arrives later from the parent's controller.
        MultiplePaymentFragment fragment = new MultiplePaymentFragment();
        Bundle extras = new Bundle();
        extras.putInt("layoutIdArg", R.layout.order_f_multiple_payment);
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onViewBind(final View view) {
        // The retry button reloads the order through the controller; the empty and error labels
        // are looked up here, while the other views bind through annotations.
        this.onClick(R.id.try_again_button, this::onTryAgainClick);
        this.emptyView = findView(R.id.empty_ui);
        this.errorView = findView(R.id.error_label);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hideSoftKeyboard();
        ViewGroup contentUi = view.findViewById(R.id.content_ui);

        // A toolbar exists only in some layouts. When it is present, the host is cast to
        // DrawerActivity, so hosting this fragment in another activity type throws
        // ClassCastException.
        if (toolbar != null) {
            ((DrawerActivity) getActivity()).setToolbar(toolbar);
            toolbar.setTitle(R.string.multiple);
        } else {
            hideToolbar(view, null, contentUi);
        }

        // The screen starts in loading and shows content only once an order arrives that is
        // neither paid nor refunded.
        stateManager = new UiStateController.Builder()
                .loadingView(view.findViewById(R.id.loading_ui))
                .contentView(contentUi)
                .errorView(view.findViewById(R.id.error_ui))
                .emptyView(view.findViewById(R.id.empty_ui))
                .inAnimation(Integer.valueOf(R.anim.new_fade_in))
                .outAnimation(Integer.valueOf(R.anim.new_fade_out))
                .build();

        // Soft input is switched off for every amount field, so values change through the add
        // buttons and click catchers rather than by typing.
        ViewUtils.setSoftInputEnabled(subtotalAmount, false);
        ViewUtils.setSoftInputEnabled(totalAmount, false);
        ViewUtils.setSoftInputEnabled(receivedAmount, false);
        ViewUtils.setSoftInputEnabled(tipsAmount, false);
        ViewUtils.setSoftInputEnabled(cashAmount, false);
        ViewUtils.setSoftInputEnabled(cardAmount, false);
        ViewUtils.setSoftInputEnabled(card2Amount, false);
        ViewUtils.setSoftInputEnabled(giftcardAmount, false);
        ViewUtils.setSoftInputEnabled(customAmount, false);

        stateManager.showLoading();

        // The three state panels share one fixed width, converted from dp to pixels.
        int orderPanelWidth = DeviceUtils.dpToPx(405.0F);
        LayoutParamsFactory.setWidth(orderPanelWidth, view.findViewById(R.id.error_ui));
        LayoutParamsFactory.setWidth(orderPanelWidth, view.findViewById(R.id.loading_ui));
        LayoutParamsFactory.setWidth(orderPanelWidth, view.findViewById(R.id.empty_ui));

        // Each receipt emission goes to onOrderChanged, and the subscription is handed to addSub.
        addSub(getOrderPresenter().getReceiptObservable().subscribe(this::onOrderChanged));

        // Only these seven ids reach didReceivedNotification, so a new branch there also needs its
        // id listed here.
        this.observe(this, NotificationCenter.paymentBalanceChanged, NotificationCenter.receivedAmountChanged,
                NotificationCenter.totalAmountChanged, NotificationCenter.tipsAmountChanged,
                NotificationCenter.orderPaymentsUpdated, NotificationCenter.orderLoadingStarted,
                NotificationCenter.orderLoadingFinished);
    }

    /**
     * Receives a raw Pair from the observable and passes it on as Pair<Order,
     * RestaurantOrderReceipt>, which is an unchecked conversion.
     */
    private void onOrderChanged(Pair value) {
        applyOrderUpdate(value);
    }

    /**
     * If skipNextUpdate is set and either the order or the receipt is the same instance already
     * stored, the emission is dropped and the flag is cleared. Otherwise the flag is cleared and
     * both values are stored before refreshIfUnpaid and updateViews, because both of those read
     * them.
     */
    private void applyOrderUpdate(Pair<Order, RestaurantOrderReceipt> value) {
        if (skipNextUpdate && (value.first == order || value.second == receipt)) {
            skipNextUpdate = false;
            return;
        }
        skipNextUpdate = false;
        this.order = value.first;
        this.receipt = value.second;
        refreshIfUnpaid();
        updateViews();
    }

    private void onTryAgainClick(final View v) {
        reloadOrder();
    }

    /**
     * Only asks the controller to reload; the screen reacts through the receipt emissions and
     * notifications that follow.
     */
    void reloadOrder() {
        getOrderPresenter().reloadOrder();
    }

    /**
     * Not cached: each call asks OrderCheckoutFragment for the controller tied to this fragment,
     * and the notification filters compare senders against this result.
     */
    public OrderScreenController getOrderPresenter() {
        return OrderCheckoutFragment.getPresenterOf(this);
    }

    /**
     * Redraws every field from the controller and is skipped when there is no view. The subtotal
     * keeps its old text while no receipt is loaded, and whether the pay button is enabled comes
     * from toggleSelection(false).
     */
    public void updateViews() {
        if (!hasView()) {
            return;
        }

        OrderScreenController presenter = getOrderPresenter();
        if (receipt != null) {
            subtotalAmount.setText(Formatter.formatAmount(presenter.getSubtotal()));
        }
        updateTotal(presenter);
        receivedAmount.setText(Formatter.formatAmount(presenter.getAmountTendered()));
        tipsAmount.setText(Formatter.formatAmount(presenter.getTipAmount()));
        changeAmount.setText(Formatter.formatAmount(presenter.getChangeDue()));
        cashAmount.setText(Formatter.formatAmount(presenter.getTenderAmount(TenderType.CA, 0)));
        cardAmount.setText(Formatter.formatAmount(presenter.getTenderAmount(TenderType.CC, 0)));
        card2Amount.setText(Formatter.formatAmount(presenter.getTenderAmount(TenderType.CC, 1)));
        giftcardAmount.setText(Formatter.formatAmount(presenter.getTenderTotal(TenderType.EG)));
        customAmount.setText(Formatter.formatAmount(presenter.getTenderTotal(TenderType.CUSTOM)));

        onBalanceChanged();

        if (payButton != null) {
            payButton.setEnabled(presenter.toggleSelection(false));
        }

    }

    private void onBalanceChanged() {
    }

    /**
     * Worked example: add_card2 maps to CC with slot 1, which matches card2Amount; every other
     * button uses slot 0. No views are refreshed here.
     */
    @OnClick
    public void onAddAmountClick(final View btn) {
        OrderScreenController presenter = getOrderPresenter();
        int id = btn.getId();
        presenter.setTenderAmount(tenderTypeForView(id), id == R.id.add_card2 ? 1 : 0);
    }

    /**
     * Each add button and its click catcher share one tender type. Both card slots map to CC, and
     * the caller chooses the slot. An unknown id is logged, shown as an error and falls back to
     * cash, so the tap still acts on the cash entry.
     */
    private TenderType tenderTypeForView(final int viewId) {
        switch (viewId) {
            case R.id.add_cash:
            case R.id.cash_click_catcher:
                return TenderType.CA;
            case R.id.add_card:
            case R.id.card_click_catcher:
            case R.id.add_card2:
            case R.id.card2_click_catcher:
                return TenderType.CC;
            case R.id.add_giftcard:
            case R.id.giftcard_click_catcher:
                return TenderType.from(PaidByStatus.GIFT_CARD);
            case R.id.add_custom:
            case R.id.custom_click_catcher:
                return TenderType.CUSTOM;
        }
        PosFailThrowable reportThrowable = new PosFailThrowable("Unknown amount click");
        AppLogger.logException(reportThrowable);
        ErrorHandler.showErrorMessage(reportThrowable, false);
        return TenderType.CA;
    }

    @Optional
    @OnClick
    public void onPayClick(final View btn) {
        // Leaves the screen through the back action before calling the controller's onStart.
        getActivity().onBackPressed();
        getOrderPresenter().onStart();
    }

    @OnClick
    public void onResetClick(final View btn) {
        // The reset runs only after the user confirms; no negative action is passed, so cancelling
        // does nothing.
        AlertDialogHelper.showConfirmDialogById(getActivity(), R.string.reset, this::resetPayments, null);
    }

    /**
     * Resetting is delegated to reopenOrder, and the fields update when the controller emits or
     * notifies.
     */
    private void resetPayments() {
        getOrderPresenter().reopenOrder();
    }

    @OnClick
    public void onCardCashClickCatcherClick(final View btn) {
        OrderScreenController presenter = getOrderPresenter();
        // Uses the same slot rule as onAddAmountClick: only card2_click_catcher selects slot 1,
        // and the index is passed to setTenderCount.
        int index = btn.getId() == R.id.card2_click_catcher ? 1 : 0;
        presenter.setTenderCount(tenderTypeForView(btn.getId()), index);
    }

    private void updateTotal(final OrderScreenController presenter) {
        totalAmount.setText(Formatter.formatAmount(presenter.getAmountPaid()));
    }

    public void showLoading() {
        stateManager.showLoading();
    }

    /**
     * For a paid or refunded order the current state is left as it is, so loading stays visible.
     * Requires order to have been set.
     */
    public void refreshIfUnpaid() {
        if (!order.isPaidOrRefunded()) {
            stateManager.showContent();
        }
    }

    @Override
    public String getLogTag() {
        return "MultiplePaymentFragment";
    }

    /**
     * Balance, received, total and tips events count only when this screen's controller sent them.
     * Payment and loading events count only when the parent fragment sent them, so events from
     * other senders are ignored. Single-field updates also require a live view, and every id reads
     * params[0].
     */
    @Override
    public void didReceivedNotification(int notificationId, Object... params) {
        OrderScreenController presenter = getOrderPresenter();
        if (notificationId == NotificationCenter.paymentBalanceChanged && params[0] == presenter) {
            onBalanceChanged();
        } else if (notificationId == NotificationCenter.receivedAmountChanged && params[0] == presenter && hasView()) {
            receivedAmount.setText(Formatter.formatAmount(presenter.getAmountTendered()));
        } else if (notificationId == NotificationCenter.totalAmountChanged && params[0] == presenter && hasView()) {
            updateTotal(presenter);
        } else if (notificationId == NotificationCenter.tipsAmountChanged && params[0] == presenter && hasView()) {
            tipsAmount.setText(Formatter.formatAmount(presenter.getTipAmount()));
        } else if (notificationId == NotificationCenter.orderPaymentsUpdated && params[0] == getParentFragment()) {
            updateViews();
        } else if (notificationId == NotificationCenter.orderLoadingStarted && params[0] == getParentFragment()) {
            showLoading();
        } else if (notificationId == NotificationCenter.orderLoadingFinished && params[0] == getParentFragment()) {
            refreshIfUnpaid();
        }
    }

}
