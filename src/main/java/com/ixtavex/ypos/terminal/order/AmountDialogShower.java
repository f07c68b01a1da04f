/*
 * Puts an EditText prefilled with the order's formatted balance due into a dialog built with
 * DialogHelper, hands the dialog to the host, then shows it. The field is read only when OK is
 * pressed. onConfirm parses the text and passes the amount to the callback inside one try block.
 * Cancel has no listener, so the callback is not called.
 */
package com.ixtavex.ypos.terminal.order;

import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.misc.DecimalInputFilter;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.ui.ViewUtils;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.order.checkout.OrderScreenController;

import java.math.BigDecimal;

import rx.functions.Action1;

/**
 * Asks for an amount during checkout, starting from the order's balance due, and hands the typed
 * amount to the callback on OK. Cancel leaves the order as it is.
 */
public class AmountDialogShower {

    private final BaseFragment host;
    private final Action1<BigDecimal> callback;
    private final OrderScreenController presenter;

    public AmountDialogShower(BaseFragment host, Action1<BigDecimal> callback, OrderScreenController presenter) {
        this.host = host;
        this.callback = callback;
        this.presenter = presenter;
    }

    public void show() {
        EditText amountField = new EditText(host.getContext());
        // Sets a numeric keyboard with the decimal flag, so a separator can be typed as well as
        // digits.
        amountField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amountField.setFilters(new InputFilter[]{new DecimalInputFilter()});
        // Prefilled with the balance due, so pressing OK straight away passes the full remaining
        // amount.
        amountField.setText(Formatter.formatAmount(presenter.getBalanceDue()));
        AlertDialog dialog = new DialogHelper.DialogBuilder(host.getContext())
                .setTitleResId(R.string.specify_amount)
                .setCustomView(amountField)
                .setPositiveButton(android.R.string.ok, (d, which) -> onConfirm(amountField))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The host receives the dialog before show(), the same order every shower here uses.
        host.processDialog(dialog);
        dialog.show();
    }

    private void onConfirm(EditText amountField) {
        // The try covers both ViewUtils.getAmount and callback.call, so a parse failure or an
        // exception thrown by the callback becomes an error dialog and does not escape the click
        // handler.
        try {
            callback.call(ViewUtils.getAmount(amountField));
        } catch (Exception e) {
            ErrorHandler.createErrorDialog(e);
        }
    }
}
