/*
 * Asks for the cash amount received for the current order and applies it to the order controller
 * on OK. The field starts at zero when partial payment is allowed, otherwise at the balance due.
 * Tapping the total or its label copies that total into the field, and optional hot cash buttons
 * add configured whole amounts. The dialog cannot be cancelled by back or outside touch, so it
 * closes through OK, which applies the amount, or Cancel, which recalculates the order. The
 * keyboard's Done action presses OK.
 */
package com.ixtavex.ypos.terminal.order;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.misc.DecimalInputFilter;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.common.ui.ViewUtils;
import com.ixtavex.ypos.terminal.order.fragments.OrderFragment;
import com.ixtavex.ypos.terminal.order.checkout.OrderScreenController;

import java.math.BigDecimal;

public class ReceivedAmountDialog {

    private final OrderFragment orderFragment;
    private EditText amountField;


    public ReceivedAmountDialog(OrderFragment orderFragment) {
        this.orderFragment = orderFragment;
    }

    public void show() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.order_d_received, null);
        TextView totalTextView = (TextView) view.findViewById(R.id.total_amount);
        // Read once when shown, so later order changes are not reflected in the label or the
        // tap-to-fill value.
        final BigDecimal total = getOrder().getAmountChange();
        totalTextView.setText(Formatter.formatAmount(total));
        // One listener serves both the amount and its label, so either tap fills the field.
        View.OnClickListener clickToEnterTotalListener = v -> fillAmount(total, v);
        totalTextView.setOnClickListener(clickToEnterTotalListener);
        View totalLabel = view.findViewById(R.id.total_label);
        totalLabel.setOnClickListener(clickToEnterTotalListener);
        amountField = (EditText) view.findViewById(R.id.edit_text_amount);
        // Limits typing to decimal input so ViewUtils.getAmount can parse the text.
        amountField.setFilters(new InputFilter[]{new DecimalInputFilter()});
        amountField.setText(Formatter.formatAmount(AppSettings.isAllowPartialPayment() ? BigDecimal.ZERO : getOrder().getBalanceDue()));
        ViewGroup hotCashContainer = (ViewGroup) view.findViewById(R.id.hot_cash_container);
        Button hotCash0Button = (Button) view.findViewById(R.id.hot_cash_0);
        Button hotCash1Button = (Button) view.findViewById(R.id.hot_cash_1);
        Button hotCash2Button = (Button) view.findViewById(R.id.hot_cash_2);

        // Three configured slots, indexes 0 to 2. When hot cash is off, the whole container is
        // hidden.
        if (AppSettings.isHotCash()) {
            bindHotCashButton(hotCash0Button, AppSettings.getHotCashValue(0));
            bindHotCashButton(hotCash1Button, AppSettings.getHotCashValue(1));
            bindHotCashButton(hotCash2Button, AppSettings.getHotCashValue(2));
        } else {
            hotCashContainer.setVisibility(View.GONE);
        }

        final AlertDialog dialog = new DialogHelper.DialogBuilder(getContext())
                .setTitleResId(R.string.received)
                .setCustomView(view)
                .setPositiveButton(R.string.ok_button_text, this::onConfirm)
                .setNegativeButton(R.string.cancel_button_text, this::onCancelClick)
                .setCancelable(false)
                .create();
        // The listener needs the dialog to press its OK button, so it is attached after create.
        amountField.setOnEditorActionListener((v, actionId, event) -> handleEditorAction(dialog, v, actionId, event));
        orderFragment.processDialog(dialog);
        dialog.show();
        // Fixes the window width at 320dp, with height wrapping content.
        dialog.getWindow().setLayout(DeviceUtils.dpToPx(320.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
        orderFragment.showKeyboard(amountField);
    }

    private void fillAmount(BigDecimal total, View v) {
        amountField.setText(Formatter.formatAmount(total));
    }


    private void onConfirm(DialogInterface dialog, int which) {
        try {
            // Any exception from parsing or applying is logged and shown as an error toast. The
            // dialog still closes like any button press.
            getOrder().applyAmount(ViewUtils.getAmount(amountField), false, false);
        } catch (Exception e) {
            AppLogger.logException(e);
            Toaster.show(getContext(), R.string.error);
        }
    }

    private void onCancelClick(DialogInterface dialog, int which) {
        getOrder().recalculate();
    }


    /**
     * Returns true only for Done, so other editor actions keep their default handling. Done clicks
     * OK, which runs onConfirm and closes the dialog.
     */
    private static boolean handleEditorAction(AlertDialog dialog, TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            return true;
        }
        return false;
    }

    private void bindHotCashButton(Button button, final int value) {
        button.setOnClickListener(v -> addAmount(value, v));
        // The label is the plain integer, unformatted.
        button.setText(Integer.toString(value));
    }

    /**
     * Text that cannot be parsed counts as zero. For example, a field holding 12.50 and a 20
     * button give 32.50, which is written back formatted with the cursor moved to the end.
     */
    private void addAmount(int value, final View v) {
        BigDecimal amount = BigDecimal.ZERO;
        try {
            amount = ViewUtils.getAmount(amountField);
        } catch (Exception e) {
            e.printStackTrace();
        }
        amount = amount.add(new BigDecimal(value));
        String s = Formatter.formatAmount(amount);
        amountField.setText(s);
        amountField.setSelection(s.length());
    }

    private OrderScreenController getOrder() {
        return orderFragment.getOrderController();
    }

    private Context getContext() {
        return orderFragment.getContext();
    }

}
