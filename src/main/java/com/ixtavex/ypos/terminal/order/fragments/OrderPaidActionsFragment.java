/*
 * Shows the outcome screen for a paid order: a status message, a styled total, the receipt's date
 * and cashier, and a row of follow-up actions. The screen starts in the loading state. It switches
 * to content only when the presenter's receipt stream delivers a pair that holds both an order and
 * a receipt while the view exists. Each accepted pair is stored, and refreshTotals then redraws
 * every label, reading the paid amount, the tax-exempt flag and the order from the presenter
 * rather than from the stored order. The state controller and the actions view holder are built in
 * onViewCreated, so showLoading, showContent and refreshTotals need that to have run.
 */
package com.ixtavex.ypos.terminal.order.fragments;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.util.Pair;

import butterknife.BindView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.UiStateController;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.common.text.TypefaceCache;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt;
import com.ixtavex.ypos.terminal.order.adapters.OrderCheckoutAdapter;
import com.ixtavex.ypos.terminal.order.checkout.OrderScreenController;

public class OrderPaidActionsFragment extends BaseFragment {
    @BindView(R.id.main_label)
    TextView mainLabel;

    @BindView(R.id.total_label)
    TextView totalLabel;

    @BindView(R.id.date_label)
    TextView dateLabel;

    @BindView(R.id.staff_member_label)
    TextView staffMemberLabel;

    UiStateController viewState;
    /**
     * The last accepted order and receipt, set together in handleOrderReceipt and only to non-null
     * values.
     */
    private Order order;
    private RestaurantOrderReceipt receipt;
    private OrderCheckoutAdapter.PaidActionsViewHolder paidActionsViewHolder;
    /**
     * When set, the next pair that repeats the held order or receipt instance is dropped and the
     * flag is cleared.
     */
    private boolean waitingForUpdate;
    TextView emptyView;
    TextView errorView;

    /**
     * The arguments carry only the layout id; the order itself arrives later through the
     * presenter's receipt stream.
     */
    public static OrderPaidActionsFragment newInstance() {
        OrderPaidActionsFragment fragment = new OrderPaidActionsFragment();

        Bundle args = new Bundle();
        args.putInt("layoutIdArg", R.layout.order_f_paid_actions);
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
        // The error screen's try-again button goes to retry, which opens the presenter's tip
        // dialog.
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

        OrderScreenController controller = getPresenter();
        paidActionsViewHolder = new OrderCheckoutAdapter.PaidActionsViewHolder(view, controller);

        // Loading stays visible until the first complete order and receipt pair is handled.
        viewState.showLoading();

        // Every later redraw is driven by this stream; handleOrderReceipt decides which emissions
        // count.
        addSub(getPresenter().getReceiptObservable().subscribe(this::onOrderReceiptChanged));
    }

    private void onOrderReceiptChanged(Pair<Order, RestaurantOrderReceipt> orderReceiptPair) {
        handleOrderReceipt(orderReceiptPair);
    }

    private void handleOrderReceipt(Pair<Order, RestaurantOrderReceipt> orderReceiptPair) {
        // This is a reference comparison: while an update is awaited, a pair matching either the
        // held order or the held receipt is swallowed once.
        if (waitingForUpdate && (orderReceiptPair.first == order || orderReceiptPair.second == receipt)) {
            waitingForUpdate = false;
            return;
        }

        // Emissions that arrive with no view are logged and dropped, since refreshTotals writes to
        // the bound labels.
        if (!hasView()) {
            AppLogger.logWarn(LOG_TAG, "handleOrderReceipt called when view doesn't available");
            return;
        }

        // An incomplete pair leaves the previous state, including the loading screen, unchanged.
        if (orderReceiptPair.first == null || orderReceiptPair.second == null) {
            AppLogger.logDebug(LOG_TAG, "handleOrderReceipt: skip due one of items is null");
            return;
        }

        waitingForUpdate = false;

        this.order = orderReceiptPair.first;
        this.receipt = orderReceiptPair.second;

        viewState.showContent();
        refreshTotals();
    }

    void retry() {
        getPresenter().showTipDialog();
    }

    public OrderScreenController getPresenter() {
        // Looked up on every call rather than cached.
        return OrderCheckoutFragment.getPresenterOf(this);
    }

    @Override
    public String getLogTag() {
        return LOG_TAG;
    }

    /**
     * Rebuilds every label from the current presenter state; the date and cashier lines keep their
     * old text when no receipt has been accepted yet.
     */
    public void refreshTotals() {
        String totalWord = getString(R.string.total).toUpperCase();
        String amountStr = Formatter.formatAmount(getPresenter().getAmountPaid());
        // The word and the amount are joined by one space; the first span covers the word plus
        // that space, the second the amount. For a five-character word and a six-character amount
        // the spans are 0 to 6 and 6 to 12.
        SpannableString spannableString = new SpannableString(totalWord + " " + amountStr);
        spannableString.setSpan(TypefaceCache.getTypefaceSpan(getActivity(), "sans-serif-light",
                Typeface.NORMAL, R.color.text_black), 0, totalWord.length() + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(TypefaceCache.getTypefaceSpan(getActivity(), "sans-serif-medium",
                Typeface.NORMAL, R.color.text_black), totalWord.length() + 1, totalWord.length() + 1 + amountStr.length(),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        totalLabel.setText(spannableString);

        // The message is chosen by the presenter's isTaxExempt flag.
        mainLabel.setText(getPresenter().isTaxExempt() ? R.string.order_was_refunded : R.string.order_was_successfully_paid);

        if (receipt != null) {
            dateLabel.setText(Formatter.formatDateTime(receipt.dateUtc, true, false, false));
            // An empty or missing cashier name is shown as Unknown in the staff template.
            staffMemberLabel.setText(getString(R.string.staff_member_template, Utilities.isEmpty((CharSequence) receipt.cashierName) ? "Unknown" : receipt.cashierName));
        }

        // Binds the presenter's current order, not the stored one, at adapter position 0.
        paidActionsViewHolder.bind(getPresenter().getOrder(), 0);
    }

    public void showLoading() {
        viewState.showLoading();
    }

    public void showContent() {
        viewState.showContent();
    }

    private static final String LOG_TAG = "OrderPaidActionsFragment";
}
