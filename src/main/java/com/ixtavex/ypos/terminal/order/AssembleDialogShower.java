/*
 * Shows a dialog that lists an order's items so staff can mark which ones are assembled, then
 * sends those marks to the server. show builds the dialog with a progress bar, starts loading the
 * items and disables confirm. onItemsLoaded replaces the progress bar with one row per item and
 * enables confirm; onItemsLoadFailed shows the error text and leaves confirm disabled. Tapping a
 * row toggles its selected state, and submitIssued reads those states back from itemHolders to
 * send one issued quantity per item.
 */
package com.ixtavex.ypos.terminal.order;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.common.views.LayoutParamsFactory;
import com.ixtavex.ypos.terminal.core.api.OrderApi;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.models.ExecutionContext;
import com.ixtavex.ypos.terminal.core.models.IssuedOrderItem;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderItem;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;

import retrofit2.Call;

import java.util.ArrayList;
import java.util.List;

public class AssembleDialogShower {
    private final BaseFragment host;
    private final Context context;
    private final Order order;
    /**
     * Filled by onItemsLoaded in item order and read by submitIssued. It stays empty when loading
     * fails or returns no items, and confirm then stays disabled.
     */
    private List<OrderItemViewHolder> itemHolders = new ArrayList<>();

    public AssembleDialogShower(Order order, BaseFragment host) {
        this.order = order;
        this.context = host.getContext();
        this.host = host;
    }

    public void show() {
        final LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_with_progressbar, null);
        LinearLayout linearLayout = dialogView.findViewById(R.id.linear_layout);
        ProgressBar progressBar = linearLayout.findViewById(R.id.progress_bar);
        AlertDialog assembleDialog = new DialogHelper.DialogBuilder(context)
                .setTitle(Formatter.formatOrderNumber(order, true))
                .setCustomView(dialogView)
                .setPositiveButton(R.string.confirm, this::onConfirmClick)
                .setNegativeButton(R.string.cancel_button_text, AssembleDialogShower::onCancelClick)
                .create();
        // Items come from the payment module by order id. The host keeps the subscription through
        // addSub.
        host.addSub(PosAccount.getSession().getPaymentModule()
                .getOrderItems(order.orderId)
                .subscribe(
                        orderItems -> onItemsLoaded(linearLayout, progressBar, inflater, assembleDialog, orderItems),
                        throwable -> onItemsLoadFailed(linearLayout, progressBar, throwable)));
        host.processDialog(assembleDialog);
        assembleDialog.show();
        // confirming is only possible once the items are loaded
        assembleDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    private void onConfirmClick(DialogInterface dialog, int which) {
        submitIssued();
    }

    private void onItemsLoaded(LinearLayout linearLayout, ProgressBar progressBar, LayoutInflater inflater, AlertDialog assembleDialog, List<OrderItem> orderItems) {
        // The progress bar is removed in both outcomes, success and failure.
        linearLayout.removeView(progressBar);
        // An empty list shows a message and leaves confirm disabled, so an order without items
        // cannot be submitted.
        if (Utilities.isEmptyCollection(orderItems)) {
            addMessage(linearLayout, context.getString(R.string.no_order_items));
        } else {
            for (int i = 0; i < orderItems.size(); i++) {
                // Each row is inflated with the list as parent, which gives it the right layout
                // params, but it is attached only by addView below.
                View orderItemLayout = inflater.inflate(R.layout.activeorders_assemble_d_li, linearLayout, false);
                itemHolders.add(new OrderItemViewHolder(orderItemLayout, orderItems.get(i)));
                linearLayout.addView(orderItemLayout);
            }
            assembleDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        }
    }

    private void onItemsLoadFailed(LinearLayout linearLayout, ProgressBar progressBar, Throwable throwable) {
        linearLayout.removeView(progressBar);
        // The failure is turned into user-facing text through PosFail and shown where the list
        // would be.
        addMessage(linearLayout, PosFail.fromThrowable(throwable).getErrorDescription(context).getDisplayText());
        AppLogger.logException(throwable);
    }

    public class OrderItemViewHolder {
        @BindView(R.id.order_item_name) TextView orderItemNameLabel;
        @BindView(R.id.modifiers) TextView modifiers;
        private final OrderItem orderItem;
        private final View itemView;

        public OrderItemViewHolder(View view, OrderItem orderItem) {
            this.itemView = view;
            this.orderItem = orderItem;
            ButterKnife.bind(this, itemView);
            orderItemNameLabel.setText(orderItem.getQtyAndFullNameSafe());
            String modifiersAsString = orderItem.getModifiersAsString();
            if (Utilities.isEmptyText(modifiersAsString)) {
                // Without modifiers, the modifiers view is collapsed to zero height. This cast
                // requires the row layout to place that view in a RelativeLayout, and it throws
                // otherwise.
                RelativeLayout.LayoutParams modifiersLp = (RelativeLayout.LayoutParams) modifiers.getLayoutParams();
                modifiersLp.height = 0;
                modifiers.setLayoutParams(modifiersLp);
            } else {
                modifiers.setText(modifiersAsString);
            }
            // A row starts selected only when its whole quantity is already issued. For example, 2
            // issued of 3 starts unselected, and submitting it unchanged sends 0 for that item.
            itemView.setSelected(orderItem.issuedQuantity == orderItem.quantity);
            itemView.setOnClickListener(v -> OrderItemViewHolder.toggleSelected(itemView, v));
        }

        /**
         * Tapping flips the row's selected state. That state is the only record of the user's
         * choice, and submitIssued reads it back.
         */
        private static void toggleSelected(View itemView, View v) {
            itemView.setSelected(!itemView.isSelected());
        }
    }

    private void submitIssued() {
        final ArrayList<IssuedOrderItem> itemList = new ArrayList<>();
        for (int i = 0; i < itemHolders.size(); i++) {
            OrderItemViewHolder holder = itemHolders.get(i);
            // Selected rows report their full quantity and unselected rows report 0, so partial
            // quantities are never sent. For a row of quantity 3, the value is either 3 or 0.
            itemList.add(new IssuedOrderItem(
                    holder.orderItem.orderItemId,
                    holder.itemView.isSelected() ? holder.orderItem.quantity : 0));
        }
        host.addSub(ApiCallback.observeForTerminal(terminalSession -> buildIssueCall(itemList, terminalSession))
                .subscribe(AssembleDialogShower::onSubmitSuccess, this::onSubmitError));
    }

    /**
     * Sends the list for this order with an execution context built from the same order id. The
     * cast throws if the order module exposes an API other than OrderApi.
     */
    private Call<BaseResponse<Object>> buildIssueCall(ArrayList<IssuedOrderItem> itemList,
                                PosSession terminalSession) {
        return ((OrderApi) terminalSession.getOrderModule().getApi())
                .updateIssuedItems(order.orderId, itemList,
                        ExecutionContext.orderId(order.orderId));
    }

    private void onSubmitError(Throwable error) {
        ErrorHandler.createErrorDialog(error, host, true);
    }

    private void addMessage(LinearLayout linearLayout, String message) {
        // Adds a wrap-content text view to the list. It is used for both the empty-list message
        // and load errors.
        AppCompatTextView textView = new AppCompatTextView(context);
        textView.setText(message);
        linearLayout.addView(textView, LayoutParamsFactory.create(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                0, 16, 16, 16, 16));
    }

    private static void onCancelClick(DialogInterface dialog, int which) {
    }

    private static void onSubmitSuccess(BaseResponse baseResponse) {
    }
}
