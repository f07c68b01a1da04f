/*
 * Lets the cashier choose how many loyalty points to spend on the order, showing the customer's
 * earned points, the most points usable on this order and the amount to use. On tablets it is
 * embedded as a normal view. Elsewhere onCreateView returns nothing, and onCreateDialog inflates
 * the same layout, runs onViewCreated by hand and wraps the result in an alert dialog with cancel
 * and apply buttons. Keypad input and the can-be-used shortcut write the chosen count into the
 * presenter's state and re-check whether the apply button may be enabled; the presenter does the
 * actual applying. Receipt emissions and parent-scoped notifications refresh the totals or switch
 * between loading and content.
 */
package com.ixtavex.ypos.terminal.order.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.MainThreadRunner;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.common.util.UiStateController;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.common.ui.ViewUtils;
import com.ixtavex.ypos.terminal.common.views.AmountKeypad;
import com.ixtavex.ypos.terminal.common.views.LayoutParamsFactory;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt;
import com.ixtavex.ypos.terminal.order.checkout.OrderCheckoutPresenter;

import java.math.BigDecimal;

public class OrderPointsFragment extends BaseFragment implements NotificationCenter.NotificationObserver {

    @BindView(R.id.total_points)
    EditText totalAmount;

    @BindView(R.id.can_be_used_amount)
    EditText canBeUsedAmount;

    @BindView(R.id.to_use_amount)
    EditText toUseAmount;

    UiStateController viewState;
    private AmountKeypad numPad;
    /**
     * Root of the dialog layout in phone mode; while it is non-null, hasView reports true even
     * though the fragment has no view of its own.
     */
    private View dialogContent;
    private AlertDialog dialog;
    /**
     * The positive dialog button, captured when the dialog is shown; never set on tablets.
     */
    private Button applyButton;
    private Order order;
    private RestaurantOrderReceipt receipt;
    private boolean waitingForUpdate;
    TextView emptyView;
    TextView errorView;

    public static BaseFragment newInstance() {
        OrderPointsFragment fragment = new OrderPointsFragment();

        Bundle args = new Bundle();
        args.putInt("layoutIdArg", R.layout.order_f_points_input);
        fragment.setArguments(args);

        return fragment;
    }

    private void onRetryClick(View view) {
        retry();
    }

    @Override
    protected void onViewBind(View view) {
        onClick(R.id.try_again_button, this::onRetryClick);

        emptyView = (TextView) findView(R.id.empty_ui);
        errorView = (TextView) findView(R.id.error_label);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        hideSoftKeyboard();
        ViewGroup contentView = view.findViewById(R.id.content_ui);
        hideToolbar(view, null, contentView);

        viewState = new UiStateController.Builder()
                .setLoadingView(view.findViewById(R.id.loading_ui))
                .setContentView(contentView)
                .setErrorView(view.findViewById(R.id.error_ui))
                .setEmptyView(view.findViewById(R.id.empty_ui))
                .setInAnimation(R.anim.new_fade_in)
                .setOutAnimation(R.anim.new_fade_out)
                .build();

        // System keyboards are suppressed so digits come only from the on-screen keypad.
        ViewUtils.setSoftInputEnabled(totalAmount, false);
        ViewUtils.setSoftInputEnabled(canBeUsedAmount, false);
        ViewUtils.setSoftInputEnabled(toUseAmount, false);

        numPad = new AmountKeypad(view.findViewById(R.id.num_pad));
        numPad.setEditable(false);
        numPad.attachTo(toUseAmount);
        // The keypad has a target field only while the content state is showing; in the loading,
        // error or empty states it has none.
        numPad.setDisplayProvider(this::getActiveAmountField);
        numPad.setAmountCallback(this::onAmountEntered);

        // Content is shown immediately rather than after the first receipt.
        viewState.showContent();

        // The non-content states get a fixed width of 405 dp, converted to pixels.
        int kindOfStandardWidth = DeviceUtils.dpToPx(405.0F);
        LayoutParamsFactory.applyWidth(kindOfStandardWidth, view.findViewById(R.id.error_ui));
        LayoutParamsFactory.applyWidth(kindOfStandardWidth, view.findViewById(R.id.loading_ui));
        LayoutParamsFactory.applyWidth(kindOfStandardWidth, view.findViewById(R.id.empty_ui));

        addSub(getPresenter().getReceiptObservable().subscribe(this::onOrderReceiptChanged));
        // Only events whose first argument is this fragment's parent are acted on; see
        // didReceivedNotification.
        observe(this, NotificationCenter.EVENT_SHOW_CONTENT, NotificationCenter.EVENT_SHOW_LOADING, NotificationCenter.EVENT_REFRESH);
    }

    private EditText getActiveAmountField() {
        if (viewState.isContentShowing()) {
            return toUseAmount;
        }

        return null;
    }

    /**
     * intValue drops the fraction, so entering 12.7 applies 12 points.
     */
    private void onAmountEntered(EditText editText, BigDecimal bigDecimal) {
        applyPoints(bigDecimal.intValue());
    }

    private void onOrderReceiptChanged(Pair<Order, RestaurantOrderReceipt> orderReceiptPair) {
        handleOrderReceipt(orderReceiptPair);
    }

    private void applyPoints(int points) {
        getPresenter().state.usePoints = points;
        // The apply button exists only in dialog mode once the dialog is shown; it is enabled only
        // while the points can be applied.
        if (getApplyButton() != null) {
            getApplyButton().setEnabled(getPresenter().canApplyPoints());
        }
    }

    private Button getApplyButton() {
        // On tablets there is no dialog, so there is no button to toggle.
        return DeviceUtils.isTablet() ? null : applyButton;
    }

    /**
     * The binding class wires this to the can_be_used_click_catcher view, and only when that view
     * exists in the inflated layout.
     */
    @OnClick
    @Optional
    public void onCanBeUsedClick() {
        // Copies the points that can be used into the field and applies them. The caret goes to the
        // end so further keypad input appends.
        int pointsToUse = usablePoints();
        toUseAmount.setText(Integer.toString(pointsToUse));
        numPad.moveCaretToEnd(toUseAmount);
        applyPoints(pointsToUse);
    }

    private void handleOrderReceipt(Pair<Order, RestaurantOrderReceipt> orderReceiptPair) {
        // This is a reference comparison: while an update is awaited, a pair repeating the held
        // order or receipt instance is dropped once.
        if (waitingForUpdate && (orderReceiptPair.first == order || orderReceiptPair.second == receipt)) {
            waitingForUpdate = false;
            return;
        }

        waitingForUpdate = false;

        // Both values are stored with no null check; showContent then reads the order, so this
        // path needs a non-null order.
        this.order = orderReceiptPair.first;
        this.receipt = orderReceiptPair.second;

        showContent();
        refreshTotals();
    }

    void retry() {
        // The try-again button only reports that retry is not implemented, through a toast and a
        // logged failure.
        Toaster.showNotImplemented(getActivity());
        AppLogger.logException(new PosFailThrowable(PosFail.notImplemented()));
    }

    public OrderCheckoutPresenter getPresenter() {
        return OrderCheckoutFragment.getPresenterOf(this);
    }

    @Override
    public String getLogTag() {
        return LOG_TAG;
    }

    /**
     * The suggestion (all the points that can be used) is written only into an empty field, and
     * only when non-zero, so existing input is kept.
     */
    public void refreshTotals() {
        // In phone mode hasView also counts the dialog content.
        if (!hasView()) {
            AppLogger.logException(new PosFailThrowable("Strange, refresh called when view is not available"));
            return;
        }
        // Earned points fall back to 0 when there is no order or no customer.
        totalAmount.setText(Integer.toString(order == null || order.customer == null ? 0 : order.customer.getPointsEarnedSafe()));
        canBeUsedAmount.setText(Integer.toString(usablePoints()));
        int suggestion = usablePoints();
        // Example: with 150 usable points and an empty field, 150 is filled in; with 0 usable, or
        // a field already holding 40, nothing changes.
        if (Utilities.isEmpty(toUseAmount.getText()) && suggestion != 0) {
            toUseAmount.setText(Integer.toString(suggestion));
        }

        // No active field on the keypad yet: simulate a touch on the points field shortly after
        if (numPad.getDisplay() == null) {
            // The touch replay is posted to the main thread 64 ms later rather than run at once.
            MainThreadRunner.runDelayed(this::retriggerToUseTouch, 64);
        }
    }

    private int usablePoints() {
        // Zero when the order or its points info is missing; otherwise the order's maximum usable
        // points, cast to int.
        return order == null || order.pointsInfo == null ? 0 : (int) order.pointsInfo.maxPointsUsableForOrder;
    }

    private void retriggerToUseTouch() {
        View view = toUseAmount;
        if (view != null) {
            // A non-null tag on the field must be an OnTouchListener; any other type fails the
            // cast.
            View.OnTouchListener onTouchListener = (View.OnTouchListener) view.getTag();
            if (onTouchListener != null) {
                // The listener receives a null MotionEvent, so it must accept one.
                onTouchListener.onTouch(toUseAmount, null);
            }
        }
    }

    public void showLoading() {
        viewState.showLoading();
    }

    public void showContent() {
        // Paid or refunded orders never switch to content here, and the current state stays as it
        // is; order must already be set.
        if (!order.isPaidOrRefunded()) {
            viewState.showContent();
        }
    }

    @Override
    public boolean hasView() {
        // In dialog mode the fragment has no view of its own, so the dialog's inflated content
        // counts as one.
        return dialogContent != null || super.hasView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning null on phones keeps the layout out of the host container, because it is shown
        // in the dialog instead.
        return DeviceUtils.isTablet() ? super.onCreateView(inflater, container, savedInstanceState) : null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (DeviceUtils.isTablet()) {
            return null;
        }

        // The layout is inflated with no container and no saved state, then passed through
        // onViewCreated so the keypad, fields and subscriptions are set up as on tablets.
        dialogContent = super.onCreateView(LayoutInflater.from(getActivity()), null, null);
        onViewCreated(dialogContent, null);

        dialog = new DialogHelper.DialogBuilder(getActivity())
                .setCustomView(dialogContent)
                .setNegativeButton(R.string.cancel_button_text, this::onCancelClick)
                .setPositiveButton(R.string.apply, this::onApplyClick)
                .setOnCancelListener(this::onDialogCancel)
                .create();
        // The apply button exists only after the dialog is shown, so it is captured in the show
        // listener.
        dialog.setOnShowListener(this::onDialogShow);
        return dialog;
    }

    private void onCancelClick(DialogInterface dialog, int button) {
        dismiss();
    }

    private void onApplyClick(DialogInterface dialog, int button) {
        // The dialog is dismissed before the presenter applies the points held in its state.
        dismiss();
        getPresenter().applyPoints();
    }

    private void onDialogCancel(DialogInterface dialogInterface) {
        dismiss();
    }

    private void onDialogShow(DialogInterface dialogInterface) {
        applyButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The initial enabled state follows canApplyPoints; applyPoints updates it on each later
        // change.
        applyButton.setEnabled(getPresenter().canApplyPoints());
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        // args must hold at least one element; events for other parent fragments are ignored.
        if (id == NotificationCenter.EVENT_SHOW_CONTENT && getParentFragment() == args[0]) {
            showContent();
        } else if (id == NotificationCenter.EVENT_REFRESH && getParentFragment() == args[0]) {
            refreshTotals();
        } else if (id == NotificationCenter.EVENT_SHOW_LOADING && getParentFragment() == args[0]) {
            showLoading();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these lets hasView fall back to the base check once the view is gone.
        dialogContent = null;
        dialog = null;
    }

    private static final String LOG_TAG = "OrderPointsFragment";
}
