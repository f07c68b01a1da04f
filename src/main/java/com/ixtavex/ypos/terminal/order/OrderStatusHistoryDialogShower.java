/*
 * Shows a dialog listing an order's status changes. showHistory builds and shows the dialog at
 * once, with a progress bar inside a linear layout, and requests the history from the payment
 * module. When the history arrives, the progress bar is replaced by one row per change, each
 * filled by an OrderStatusViewHolder. On failure it is replaced by a single error message. The
 * dialog field set in showHistory is read by the load callback to enable the OK button.
 */
package com.ixtavex.ypos.terminal.order;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.views.LayoutParamsFactory;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderStatusChange;
import com.ixtavex.ypos.terminal.order.checkout.OrderScreenController;

import java.util.ArrayList;
import java.util.List;

public class OrderStatusHistoryDialogShower {

    private final Context context;

    private final OrderScreenController presenter;

    private final BaseFragment view;

    /**
     * Collects the holder of every row added, in list order.
     */
    private List<OrderStatusViewHolder> viewHolders = new ArrayList<>();

    private final Order order;

    private AlertDialog dialog;

    public OrderStatusHistoryDialogShower(OrderScreenController presenter, BaseFragment view) {
        this.presenter = presenter;
        this.order = presenter.getOrder();
        this.context = view.getContext();
        this.view = view;
    }

    public void showHistory() {

        LayoutInflater inflater = LayoutInflater.from(this.context);

        View dialogView = inflater.inflate(R.layout.dialog_with_progressbar, null);
        LinearLayout linearLayout = dialogView.findViewById(R.id.linear_layout);

        ProgressBar progressBar = linearLayout.findViewById(R.id.progress_bar);

        // The OK handler does nothing; AlertDialog closes the dialog on a button click by itself.
        dialog = new DialogHelper.DialogBuilder(context)
                .setTitle(Formatter
                        .formatOrderTitleTemplate(R.string.order_number_history_template, order)
                        .build())
                .setCustomView(dialogView)
                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setPositiveButton(R.string.ok_button_text, OrderStatusHistoryDialogShower::onOkClicked)
                .create();

        // The subscription is passed to the fragment's addSub; both callbacks remove the progress
        // bar before adding content.
        view.addSub(PosAccount
                .getSession()
                .getPaymentModule()
                .getOrderStatusHistory(order.orderId)
                .subscribe(statusHistory ->
                                onHistoryLoaded(linearLayout, progressBar, inflater, statusHistory),
                        throwable ->
                                onHistoryError(linearLayout, progressBar, throwable)));

        view.processDialog(dialog);

        dialog.show();
    }

    private static void onOkClicked(DialogInterface dialog, int which) {
    }

    /**
     * A null list is treated as empty, leaving only the removed spinner and the OK button. Each
     * row is inflated against the layout without attaching, then added explicitly in list order.
     */
    private void onHistoryLoaded(
            LinearLayout linearLayout,
            ProgressBar progressBar,
            LayoutInflater inflater,
            List<OrderStatusChange> items) {

        linearLayout.removeView(progressBar);

        List<OrderStatusChange> itemList = (items != null)
                ? items : new ArrayList<>();

        OrderStatusViewHolder holder;
        for (int i = 0; i < itemList.size(); ++i) {

            View view = inflater.inflate(R.layout.order_li_status, linearLayout, false);

            holder = new OrderStatusViewHolder(view, itemList.get(i));
            viewHolders.add(holder);

            linearLayout.addView(view);
        }

        Button btPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btPositive.setEnabled(true);
    }

    /**
     * The shown text comes from PosFail's description of the error, and the raw throwable is also
     * logged.
     */
    private void onHistoryError(LinearLayout linearLayout,
            ProgressBar progressBar,
            Throwable error) {

        linearLayout.removeView(progressBar);

        PosFail pos = PosFail.fromThrowable(error);

        addMessage(linearLayout, pos.getErrorDescription(this.context).message);

        AppLogger.logException(error);
    }

    /**
     * Adds a wrap-content text view with the message to the list layout in place of rows.
     */
    private void addMessage(LinearLayout linearLayout, String message) {

        AppCompatTextView textMessage = new AppCompatTextView(this.context);
        textMessage.setText(message);
        linearLayout.addView(textMessage,
                LayoutParamsFactory.createLinearLayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        LinearLayout.HORIZONTAL, 16, 16, 16, 16));
    }

    /**
     * Fills one row: the title reads the status label, a colon and the status name, with the
     * status icon as the right-hand drawable; the details show the change's UTC creation time
     * formatted as date and time.
     */
    public class OrderStatusViewHolder {

        @BindView(R.id.title) TextView titleLabel;

        @BindView(R.id.details) TextView detailsLabel;

        private final View itemView;

        public OrderStatusViewHolder(View itemView, OrderStatusChange statusEntry) {
            this.itemView = itemView;
            ButterKnife.bind(this, this.itemView);

            Resources r = titleLabel.getResources();
            titleLabel.setText(r.getString(R.string.status)
                    + ": " + r.getString(statusEntry.orderStatus.getNameRes()));

            titleLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    statusEntry.orderStatus.getIcon18Res(), 0);

            detailsLabel.setText(
                    Formatter.formatDateTime(statusEntry.createdUtc, true, false, false));
        }
    }
}
