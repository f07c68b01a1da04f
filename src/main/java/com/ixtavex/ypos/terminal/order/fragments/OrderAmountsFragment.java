/*
 * Shows an order's subtotal, total, amount received, tip and change, and lets the cashier type the
 * received and tip amounts on an on-screen keypad. Receipts from the controller's stream go
 * through handleOrderReceipt. That method stores the order and receipt, shows the content unless
 * the order is paid or refunded, and fills the fields through refreshAmounts. NotificationCenter
 * events from the same controller then update single fields. Keypad input flows the other way: it
 * reaches the controller through applyAmount or payAmount, depending on which field is the
 * keypad's target. receivedValue and lastCardDiscount carry keypad state from one event to the
 * next.
 */
package com.ixtavex.ypos.terminal.order.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.DrawerActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.ui.ViewUtils;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.MainThreadRunner;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.UiStateController;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.common.views.AmountKeypad;
import com.ixtavex.ypos.terminal.common.views.LayoutParamsFactory;
import com.ixtavex.ypos.terminal.common.views.QuickAmountButtons;
import com.ixtavex.ypos.terminal.order.checkout.OrderScreenController;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.PaidByStatus;
import com.ixtavex.ypos.terminal.core.models.PaymentStatus;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt;
import com.ixtavex.ypos.terminal.pin.views.HotCashNumPadView;

import java.math.BigDecimal;

/**
 * Fragment to show order amounts and received tips.
 */
public class OrderAmountsFragment extends BaseFragment implements NotificationCenter.NotificationObserver {
    @BindView(R.id.subtotalAmount)
    EditText subtotalAmount;
    @BindView(R.id.totalAmount)
    EditText totalAmount;
    @BindView(R.id.receivedAmount)
    EditText receivedAmount;
    @BindView(R.id.tipsAmount)
    EditText tipsAmount;
    @BindView(R.id.changeAmount)
    TextView changeAmount;
    @BindView(R.id.change_container)
    View changeContainer;
    @Nullable
    @BindView(R.id.app_toolbar)
    Toolbar toolbar;
    @Nullable
    @BindView(R.id.add_button)
    Button addButton;

    TextView emptyLabel;
    TextView errorLabel;

    UiStateController stateController;

    /**
     * Set only by handleOrderReceipt, so showContentIfUnpaid must not run before the first receipt
     * has been accepted.
     */
    private Order order;
    private RestaurantOrderReceipt receipt;
    /**
     * Starts as CASH, so the first updateReceivedEnabled call changes the fields only if the
     * controller reports some other status.
     */
    private PaidByStatus paidByStatus = PaidByStatus.CASH;
    /**
     * When true, handleOrderReceipt drops one receipt whose order or receipt object is identical
     * to the one already held, then clears the flag.
     */
    private boolean ignoreNextReceipt;

    private AmountKeypad numPad;
    /**
     * Created only when hot cash is enabled in the settings; otherwise it stays null.
     */
    private QuickAmountButtons hotCashPad;

    // remember current numpad input
    private BigDecimal receivedValue = BigDecimal.ZERO;
    // amount tendered that was last applied to the received value
    private BigDecimal lastCardDiscount = BigDecimal.ZERO;

    /**
     * Puts the layout resource in the arguments under the key layoutIdArg; creating the fragment
     * any other way leaves that argument unset.
     */
    public static OrderAmountsFragment newInstance() {
        OrderAmountsFragment instance = new OrderAmountsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("layoutIdArg", R.layout.order_f_amounts_input);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void onTryAgainClick(View v) {
        finishOrderEdit();
    }

    /**
     * Wires the try-again button and looks up the two labels that the binding class does not bind.
     */
    @Override
    protected void onViewBind(@NonNull View v) {
        onClick(R.id.try_again_button, this::onTryAgainClick);

        emptyLabel = findView(R.id.empty_ui);
        errorLabel = findView(R.id.error_label);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hideSoftKeyboard();

        final ViewGroup contentUI = view.findViewById(R.id.content_ui);

        if (toolbar != null) {
            // Casting to DrawerActivity requires the host activity to be one; any other host
            // throws ClassCastException here.
            DrawerActivity activity = (DrawerActivity) getActivity();
            activity.setToolbar(toolbar);
            toolbar.setTitle(R.string.ypos_amount);
        } else {
            hideToolbar(view, null, contentUI);
        }

        stateController = new UiStateController.Builder()
            .setLoadingView(view.findViewById(R.id.loading_ui))
            .setContentView(contentUI)
            .setErrorView(view.findViewById(R.id.error_ui))
            .setEmptyView(view.findViewById(R.id.empty_ui))
            .setInAnimation(R.anim.new_fade_in)
            .setOutAnimation(R.anim.new_fade_out)
            .build();

        // The system keyboard is turned off for all four fields, so only the on-screen keypad
        // edits them.
        ViewUtils.setSoftInputEnabled(subtotalAmount, false);
        ViewUtils.setSoftInputEnabled(totalAmount, false);

        ViewUtils.setSoftInputEnabled(receivedAmount, false);
        ViewUtils.setSoftInputEnabled(tipsAmount, false);

        numPad = new AmountKeypad(view.findViewById(R.id.num_pad));

        numPad.attachTo(receivedAmount);
        numPad.attachTo(tipsAmount);
        // The keypad asks getFocusedAmountField for its target each time, so the enabled state of
        // the received field decides whether keys go to received or to tips.
        numPad.setDisplayProvider(this::getFocusedAmountField);

        // The controller is fetched once and captured by the keypad callback below.
        final OrderScreenController presenter = getOrderController();

        numPad.setAmountCallback((dispatcher, amount) ->
            OrderAmountsFragment.this.applyNumPadInput(presenter, dispatcher, amount));

        if (AppSettings.isHotCash()) {
            // The stub is inflated only when hot cash is enabled, and its quick amount buttons
            // feed the same keypad.
            HotCashNumPadView hotCash = (HotCashNumPadView) ((ViewStub)
                view.findViewById(R.id.hot_cash_stub)).inflate();
            hotCash.setVisibility(View.VISIBLE);

            hotCashPad = new QuickAmountButtons(hotCash, numPad);
        }

        if (!DeviceUtils.isChangeDisplayEnabled()) {
            changeContainer.setVisibility(View.GONE);
        }

        // start in the loading state until the receipt arrives
        stateController.showLoading();

        // setup UI state content container max width
        final int deviceWidth = DeviceUtils.dpToPx(405f);

        // The error, loading and empty views are all capped at 405dp, converted to pixels for the
        // device.
        LayoutParamsFactory.setMaxWidth(deviceWidth,
            view.findViewById(R.id.error_ui));
        LayoutParamsFactory.setMaxWidth(deviceWidth,
            view.findViewById(R.id.loading_ui));
        LayoutParamsFactory.setMaxWidth(deviceWidth,
            view.findViewById(R.id.empty_ui));

        updateAddButton();

        // Every receipt emitted by the controller reaches handleOrderReceipt, and addSub keeps the
        // subscription with the fragment.
        addSub(presenter.getReceiptObservable().subscribe(this::onOrderReceiptChanged));

        // Registers for five events; didReceivedNotification acts only on events whose first
        // argument is this fragment's controller.
        observe(this, NotificationCenter.paidByStatusChanged,
            NotificationCenter.paymentsChanged, NotificationCenter.totalChanged,
            NotificationCenter.gratuityChanged, NotificationCenter.paymentsReset);
    }

    /**
     * Returns received while that field is enabled and tips otherwise. Outside the content state
     * it returns null, so the keypad has no field to write into.
     */
    private EditText getFocusedAmountField() {
        if(stateController.isContentShown()) {
            return receivedAmount.isEnabled() ? receivedAmount : tipsAmount;
        } else {
            // if active state UI is other then content that we have NO edit field as target
            return null;
        }
    }

    /**
     * Input into received is remembered in receivedValue and sent with applyAmount; input into
     * tips goes to payAmount. Any other field is ignored, but the add button state is refreshed
     * either way.
     */
    private void applyNumPadInput(@NonNull OrderScreenController presenter, @NonNull EditText dispatcher, @NonNull BigDecimal amount) {
        if (dispatcher == receivedAmount) {
            receivedValue = amount;
            presenter.applyAmount(amount, false, false);
        } else if (dispatcher == tipsAmount) {
            presenter.payAmount(amount, null, true, false);
        }

        // catch up possible changes in the presenter state
        updateAddButton();
    }

    private void onOrderReceiptChanged(@NonNull Pair<Order, RestaurantOrderReceipt> pair) {
        handleOrderReceipt(pair);
    }

    /**
     * Does nothing when the layout has no add button; otherwise the button is enabled only for
     * table orders.
     */
    private void updateAddButton() {
        if (addButton != null) {
            addButton.setEnabled(getOrderController().isTableOrder());
        }
    }

    @Optional
    @OnClick(R.id.total_click_catcher)
    public void onTotalClickCatcherClick() {
        // For example, a total of 12.50 is written into received, the caret is placed after the
        // dot, and 12.50 goes to applyAmount with true as the first flag, where keypad input
        // passes false.
        final OrderScreenController presenter = getOrderController();

        // The total is the same figure shown in totalAmount. Tapping the total copies it into
        // received.
        BigDecimal payable = presenter.getTotalAmount();
        receivedValue = payable;

        receivedAmount.setText(Formatter.formatAmount(payable));
        numPad.moveCaretAfterDot(receivedAmount, 0);

        presenter.applyAmount(payable, true, false);
    }

    @Optional
    @OnClick(R.id.cancel_button)
    public void onCancelClick() {
        getActivity().onBackPressed();
    }

    @Optional
    @OnClick(R.id.add_button)
    public void onAddClick() {
        // implement back navigation with voiding order
        getActivity().onBackPressed();
        // The controller is fetched and asked to void only after the back press has been
        // dispatched.
        getOrderController().voidOrder();
    }

    /**
     * Identity comparison is used, and a match on either the order or the receipt is enough for
     * the skip.
     */
    private void handleOrderReceipt(@NonNull Pair<Order, RestaurantOrderReceipt> pair) {
        if (ignoreNextReceipt && (pair.first == order || pair.second == receipt)) {
            ignoreNextReceipt = false;
            return;
        }

        // Without a view, the receipt is dropped and the previous order and receipt stay in place.
        if (!hasView()) {
            AppLogger.logWarn("OrderAmountsFragment", "handleOrderReceipt called when view doesn't available");
            return;
        }

        // Any accepted receipt also clears a pending skip.
        ignoreNextReceipt = false;

        order = pair.first;
        receipt = pair.second;

        showContentIfUnpaid();
        refreshAmounts();
    }

    void finishOrderEdit() {
        getOrderController().showTipDialog();
    }

    @NonNull
    public OrderScreenController getOrderController() {
        return OrderCheckoutFragment.getPresenterOf(this);
    }

    /**
     * Fills only the fields that are empty, so a value the cashier has already typed survives a
     * refresh.
     */
    public void refreshAmounts() {
        if (!hasView()) {
            return;
        }

        final OrderScreenController controller = getOrderController();

        // The subtotal field shows the controller's tip total, and only once a receipt has
        // arrived.
        if (receipt != null) {
            subtotalAmount.setText(Formatter.formatAmount(controller.getTipTotal()));
        }

        updateTotalText(controller);

        final boolean isMultiPay = controller.getPaidByStatus() == PaidByStatus.MULTIPLE;
        final boolean isPartPayMode = controller.getPaymentStatus() == PaymentStatus.PART_PAID_NOT_REFUNDED;
        final boolean isCustomPay = controller.getPaidByStatus() == PaidByStatus.CUSTOM && AppSettings.isAllowPartialPayment();

        if (Utilities.isEmptyText(receivedAmount.getText())) {
            // For example, a cash order with a balance due of 20.00 and an empty received field
            // gets 20.00 in both the field and receivedValue. Multiple, part-paid or, when partial
            // payment is allowed, custom payment start at zero instead.
            receivedValue = (isMultiPay || isCustomPay || isPartPayMode ? BigDecimal.ZERO : controller.getBalanceDue());
            receivedAmount.setText(Formatter.formatAmount(receivedValue));
        }

        // Unlike received, the custom payment status does not zero the tip; only multiple or
        // part-paid do.
        if(Utilities.isEmptyText(tipsAmount.getText())) {
            tipsAmount.setText(Formatter.formatAmount(isMultiPay || isPartPayMode
                               ? BigDecimal.ZERO : controller.getGratuityAmount()));
        }

        // The change label shows the change due.
        changeAmount.setText(Formatter.formatAmount(controller.getServiceChargeAmount()));

        if(numPad.getDisplay() == null) {
            // simulate a touch on the received amount field after a short delay
            // so the numpad gets a display
            MainThreadRunner.runDelayed(this::triggerReceivedTouch, 64);
        }

        updateReceivedEnabled();
    }

    /**
     * Uses the touch listener stored as the field's tag and calls it with a null event. The null
     * field check covers runs that happen after the bindings have been cleared.
     */
    private void triggerReceivedTouch() {
        if(receivedAmount != null) {
            final View.OnTouchListener listener = (View.OnTouchListener) receivedAmount.getTag();
            if (listener != null && numPad.getDisplay() == null) {
                listener.onTouch(receivedAmount, null);
            }
        }
    }

    private void updateTotalText(@NonNull OrderScreenController presenter) {
        totalAmount.setText(Formatter.formatAmount(presenter.getTotalAmount()));
    }

    public void onRefreshRequest() {
        refreshAmounts();
    }

    public void showLoading() {
        stateController.showLoading();
    }

    public void showContentIfUnpaid() {
        // Paid or refunded orders stay in whatever state is already shown, which is loading after
        // onViewCreated.
        if (!order.isPaidOrRefunded()) {
            stateController.showContent();
        }
    }

    public void onOrderUpdated() {
        refreshAmounts();
    }

    /**
     * Each branch handles one event only when it was sent by this fragment's own controller.
     */
    @Override
    public void didReceivedNotification(int id, Object... args) {
        final OrderScreenController presenter = getOrderController();

        if (id == NotificationCenter.paidByStatusChanged && args[0] == presenter) {
            updateReceivedEnabled();
        } else if (id == NotificationCenter.paymentsChanged && args[0] == presenter) {
            // Without partial payment, received always resets to the balance due. With partial
            // payment, it changes only for credit card when the conditions below hold. For
            // example, with total 30, tendered 5, lastCardDiscount 0, received 25 and remaining
            // 30, received becomes 30 and lastCardDiscount becomes 5. A later event with the same
            // figures keeps 30, because 30 minus 5 still equals 30 minus 5.
            if (!AppSettings.isAllowPartialPayment()) {
                receivedValue = presenter.getBalanceDue();
            } else if (
                receivedValue.subtract(lastCardDiscount).compareTo(presenter.getTotalAmount().subtract(presenter.getAmountTendered())) == 0 &&
                presenter.getTotalAmount().compareTo(presenter.getAmountRemaining()) == 0 &&
                presenter.getPaidByStatus() == PaidByStatus.CREDIT_CARD) {

                receivedValue = presenter.getTotalAmount();
                lastCardDiscount = presenter.getAmountTendered();
            }

            // The field is rewritten even when receivedValue did not change.
            receivedAmount.setText(Formatter.formatAmount(receivedValue));
        } else if (id == NotificationCenter.totalChanged && args[0] == presenter) {
            updateTotalText(presenter);
        } else if (id == NotificationCenter.gratuityChanged && args[0] == presenter) {
            tipsAmount.setText(Formatter.formatAmount(presenter.getGratuityAmount()));
        } else if (id == NotificationCenter.paymentsReset && args[0] == presenter) {
            // With partial payment both fields reset to zero; otherwise they reset to the balance
            // due and the gratuity. The payAmount call with zero then clears the tip
            // before the total is redrawn.
            final BigDecimal paid = AppSettings.isAllowPartialPayment() ? BigDecimal.ZERO : presenter.getBalanceDue();
            // receivedValue is reset together with the field, so later paymentsChanged comparisons
            // start from the new value.
            receivedValue = paid;
            receivedAmount.setText(Formatter.formatAmount(paid));

            final BigDecimal tips = AppSettings.isAllowPartialPayment() ? BigDecimal.ZERO : presenter.getGratuityAmount();
            tipsAmount.setText(Formatter.formatAmount(tips));
            getOrderController().payAmount(BigDecimal.ZERO, null, false, false);
            updateTotalText(presenter);
        }
    }

    /**
     * Does nothing unless the controller's status differs from the one seen on the last call.
     */
    private void updateReceivedEnabled() {
        PaidByStatus previous = paidByStatus;
        paidByStatus = getOrderController().getPaidByStatus();

        if (previous == paidByStatus) return;

        // With partial payment, received is always enabled and made the keypad target. For a card
        // status with received enabled, received is disabled and tips becomes the target. In every
        // other case, a disabled received field is re-enabled and targeted.
        if (AppSettings.isAllowPartialPayment()) {
            setReceivedEnabled(true);
            numPad.simulateTouch(receivedAmount);
        } else if (isCardPayment() && receivedAmount.isEnabled()) {
            setReceivedEnabled(false);
            numPad.simulateTouch(tipsAmount);
        } else if (!receivedAmount.isEnabled()) {
            setReceivedEnabled(true);
            numPad.simulateTouch(receivedAmount);
        }
    }

    private boolean isCardPayment() {
        return paidByStatus == PaidByStatus.CREDIT_CARD || paidByStatus == PaidByStatus.GIFT_CARD;
    }

    private void setReceivedEnabled(boolean enabled) {
        receivedAmount.setEnabled(enabled);
        // A disabled field is drawn at half opacity.
        receivedAmount.setAlpha(enabled ? 1 : 0.5f);
    }

    @Override
    public String getLogTag() {
        return "OrderAmountsFragment";
    }
}
