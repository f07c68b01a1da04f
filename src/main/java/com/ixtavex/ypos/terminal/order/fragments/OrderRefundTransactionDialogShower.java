/*
 * Shows a dialog that lists an order's payment and refund rows and hands the tender behind a
 * tapped payment row back to the caller. The constructor flattens the receipts into
 * order.transactions, one row per tender or one placeholder row per receipt without tenders, and
 * numbers the rows with a running index. show inflates one row per transaction, binds it through
 * ViewHolder, and keeps the dialog in a field. A tap on a payment row reports its index.
 * notifySelection then walks the receipts again with the same row rule to find the tender, and
 * dismisses the dialog.
 */
package com.ixtavex.ypos.terminal.order.fragments;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt;
import com.ixtavex.ypos.terminal.core.models.Transaction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rx.functions.Action1;

public class OrderRefundTransactionDialogShower {
    private final BaseFragment host;
    private final FragmentActivity activity;
    private final Order order;
    private boolean hideDetails;
    private AlertDialog dialog;
    /**
     * Wraps the caller's callback so that each row only reports an index and the index is mapped
     * back to a tender here.
     */
    private Action1<Integer> selectionCallback;

    public OrderRefundTransactionDialogShower(final BaseFragment host, final Order order, final List<RestaurantOrderReceipt> receipts,
                                              final Action1<RestaurantOrderReceipt.ReceiptTender> selectionCallback) {
        this.host = host;
        this.activity = host.getActivity();

        // With null receipts, order.transactions is left as it was, and later taps do nothing
        // because notifySelection needs the receipts.
        if (receipts != null) {
            this.hideDetails = false;

            // Replaces any earlier list on the passed order, so the caller's Order object itself
            // is changed.
            order.transactions = new ArrayList<>();

            // Running row number across all receipts. It must advance in exactly the order
            // notifySelection counts rows, or a tap would pick the wrong tender.
            int index = 0;
            for (final RestaurantOrderReceipt receipt : receipts) {
                if (!Utilities.isEmptyCollection(receipt.tenders)) {
                    for (int j = 0; j < receipt.tenders.size(); j++) {
                        final Transaction t = new Transaction();
                        t.index = index;
                        t.transactionNumber = receipt.transactionNumber;
                        t.transactionDate = receipt.dateUtc;
                        // The receipt's refund flag sets the type of every row built from it, and
                        // handleClick only lets "paid" rows through.
                        t.transactionType = receipt.isRefunded ? "refund" : "paid";
                        t.tenders = new Transaction.TransactionTender();
                        final RestaurantOrderReceipt.ReceiptTender tender = receipt.tenders.get(j);
                        t.id = tender.tenderId;
                        t.tenders.paymentTypeName = tender.getNameSafe(host.getContext());
                        // The row amount is the tender net of change: a 50.00 tender with 7.50
                        // change shows 42.50, and a null change counts as zero.
                        t.tenders.transactionAmount = tender.tenderAmount.subtract(Utilities.firstNonNull(tender.change, BigDecimal.ZERO));

                        order.transactions.add(t);
                        index++;
                    }
                } else {
                    // A receipt without tenders still takes exactly one row. It has no amount, so
                    // bind falls back to the literal Unknown text for it.
                    final Transaction transaction = new Transaction();
                    transaction.index = index;
                    transaction.transactionNumber = receipt.transactionNumber;
                    transaction.transactionDate = receipt.dateUtc;
                    transaction.transactionType = receipt.isRefunded ? "refund" : "paid";
                    transaction.tenders = new Transaction.TransactionTender();
                    transaction.tenders.paymentTypeName = activity.getString(R.string.unknown);
                    order.transactions.add(transaction);
                    index++;
                }
            }
        }

        this.order = order;

        // The lambda captures the original receipts list, not the flattened transactions, so the
        // mapping works only while that list stays unchanged until a row is tapped.
        this.selectionCallback = index -> notifySelection(receipts, selectionCallback, index);
    }

    /**
     * Passes the tender at the row index, counted across all receipts, then closes the dialog.
     * Nothing happens when receipts is null or the row belongs to a receipt without tenders.
     */
    private void notifySelection(List<RestaurantOrderReceipt> receipts, Action1<RestaurantOrderReceipt.ReceiptTender> selectionCallback, final Integer index) {
        if (receipts != null) {
            // Example: receipts with 2 tenders, none, and 1 tender give rows 0–1, 2 and 3. Index 3
            // leaves 1 after the first receipt and 0 after the second, so it selects the third
            // receipt's first tender.
            int remaining = index;
            for (final RestaurantOrderReceipt receipt : receipts) {
                final boolean hasTenders = !Utilities.isEmptyCollection(receipt.tenders);
                final int rows = hasTenders ? receipt.tenders.size() : 1;
                if (remaining < rows) {
                    // A placeholder row for a receipt without tenders still matches here, but it
                    // has no tender to return, so the dialog stays open.
                    if (hasTenders) {
                        selectionCallback.call(receipt.tenders.get(remaining));
                        // dialog is set only in show; rows exist only inside that dialog, so it is
                        // set whenever a tap reaches this line.
                        dialog.dismiss();
                    }
                    return;
                }
                remaining -= rows;
            }
        }
    }

    /**
     * Call this after construction. Each call builds a fresh dialog and overwrites the stored one,
     * which is the one notifySelection dismisses.
     */
    public void show() {
        final LayoutInflater inflater = LayoutInflater.from(activity);

        final View rootView = inflater.inflate(R.layout.order_d_transactions, null, false);

        final LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.linear_layout);

        // Rows are added in order.transactions order, which is the order the running index was
        // assigned in when receipts were given.
        for (int i = 0; i < order.transactions.size(); i++) {
            final View view = inflater.inflate(R.layout.order_li_transaction, null, false);

            final OrderRefundTransactionDialogShower.ViewHolder holder = new OrderRefundTransactionDialogShower.ViewHolder(view);

            holder.bind(order.transactions.get(i), hideDetails, selectionCallback);

            layout.addView(view);
        }

        // The only button is a cancel button; a selection is made by tapping a row.
        dialog = new DialogHelper.DialogBuilder(activity)
                .setTitle(Formatter.formatOrderTitleTemplate(R.string.select_transaction_to_refund, order).build())
                .setCustomView(rootView)
                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setHeight(300)
                .setNegativeButton(R.string.cancel_button_text, null)
                .create();

        host.processDialog(dialog);
        dialog.show();
    }

    public static class ViewHolder {
        private final View itemView;

        @BindView(R.id.root)
        View rootView;
        @BindView(R.id.transaction)
        TextView transactionLabel;
        @BindView(R.id.date_time)
        TextView dateTimeLabel;
        @BindView(R.id.customer_and_cashier)
        TextView customerAndCashierLabel;
        @BindView(R.id.type)
        TextView typeLabel;
        @BindView(R.id.amount)
        TextView amountLabel;
        @BindView(R.id.paid_icon)
        ImageView paidStatusIcon;

        public ViewHolder(final View itemView) {
            this.itemView = itemView;

            ButterKnife.bind(this, itemView);
        }

        public void bind(final Transaction transaction, final boolean hideDetails, Action1<Integer> selectionCallback) {
            // The listener is set on every bind, so it always carries this row's transaction and
            // the shared index callback.
            rootView.setOnClickListener(v -> OrderRefundTransactionDialogShower.ViewHolder.handleClick(transaction, selectionCallback, v));

            final Resources resources = itemView.getResources();

            transactionLabel.setText(resources.getString(R.string.trans_with_number_template, Integer.toString(transaction.transactionNumber)));

            if (transaction.transactionDate == null) {
                dateTimeLabel.setText(R.string.unknown_date);
            } else {
                dateTimeLabel.setText(Formatter.formatDateTime(transaction.transactionDate, true, false, false));
            }

            // The constructor leaves hideDetails false, so this line is filled in; a missing
            // customer or employee shows "-".
            if (hideDetails) {
                customerAndCashierLabel.setVisibility(View.GONE);
            } else {
                final String customerFullName = transaction.customer != null ? transaction.customer.getFullNameOrPhoneSafe() : "-";
                final String cashierFullName = transaction.employee != null ? transaction.employee.getFullNameSafe() : "-";

                customerAndCashierLabel.setText(resources.getString(R.string.customer).toLowerCase() + " " + customerFullName
                        + " / " + resources.getString(R.string.cashier).toLowerCase() + " " + cashierFullName);
            }

            // These defaults stay when the transaction has no type or tender data, and the icon
            // then stays on the unpaid drawable.
            String transactionType = "Unknown";
            String paymentType = "Unknown";
            String paymentAmount = "Unknown";
            int paidStatusResourceId = R.drawable.ic_status_unpaid;

            if (!TextUtils.isEmpty(transaction.transactionType)) {
                // Any non-empty type other than "paid", compared ignoring case, is shown as a
                // refund with the refund icon.
                final boolean isPayment = transaction.transactionType.equalsIgnoreCase("paid");
                transactionType = isPayment ? resources.getString(R.string.payment) : resources.getString(R.string.refund);
                paidStatusResourceId = isPayment ? R.drawable.ic_status_paid : R.drawable.ic_status_refund;
            }

            if (transaction.tenders != null) {
                if (!TextUtils.isEmpty(transaction.tenders.paymentTypeName)) {
                    paymentType = transaction.tenders.paymentTypeName;
                }

                if (transaction.tenders.transactionAmount != null) {
                    paymentAmount = Formatter.formatAmount(transaction.tenders.transactionAmount);
                }
            }

            // Lower-casing with Locale.US gives the same text on every device locale, so, for
            // example, an "I" in a tender name does not turn into a dotless i under Turkish rules.
            typeLabel.setText((transactionType + " / " + paymentType).toLowerCase(Locale.US));
            paidStatusIcon.setImageResource(paidStatusResourceId);

            if (hideDetails) {
                amountLabel.setVisibility(View.GONE);
            } else {
                amountLabel.setText(paymentAmount);
            }
        }

        // Only payments can be picked for a refund.
        private static void handleClick(Transaction transaction, Action1<Integer> selectionCallback, View v) {
            // Refund rows are ignored, so the callback only ever receives the indices of payment
            // rows.
            if (!transaction.transactionType.equalsIgnoreCase("paid")) {
                return;
            }

            selectionCallback.call(transaction.index);
        }
    }
}
