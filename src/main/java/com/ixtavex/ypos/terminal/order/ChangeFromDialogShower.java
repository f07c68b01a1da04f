/*
 * Shows a dialog where the user chooses how a delivery order will be paid: cash with change from
 * an entered amount, cash with no change, or card. The choice is written into the given
 * AddToDeliveryRequest. The result goes back through the rx SingleSubscriber, with onSuccess after
 * the request is filled in and onError if the user cancels or the amount cannot be read. show()
 * builds the dialog, then setupButtons() takes over OK so that the dialog closes only through
 * confirm() or Cancel.
 */
package com.ixtavex.ypos.terminal.order;

import android.content.Context;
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

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.textfield.TextInputLayout;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.misc.DecimalInputFilter;
import com.ixtavex.ypos.terminal.common.ui.ViewUtils;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.models.AddToDeliveryRequest;
import com.ixtavex.ypos.terminal.core.models.PaidByStatus;
import com.ixtavex.ypos.terminal.core.models.PaymentType;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

import java.math.BigDecimal;

public class ChangeFromDialogShower {

    private final BaseFragment host;
    private final rx.SingleSubscriber<? super Object> subscriber;
    private final AddToDeliveryRequest request;
    private Context context;
    private AlertDialog dialog;
    /**
     * The full amount to pay; it prefills the field and is put back whenever card or no-change is
     * picked.
     */
    private BigDecimal amount;

    public ChangeFromDialogShower(BaseFragment host, rx.SingleSubscriber<? super Object> subscriber, AddToDeliveryRequest request, BigDecimal amount) {
        this.host = host;
        this.subscriber = subscriber;
        this.request = request;
        this.context = host.getContext();
        this.amount = amount;
    }

    public void show() {
        ViewGroup root = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.changefrom_d, null);
        ViewHolder h = new ViewHolder(root, this);
        dialog = new DialogHelper.DialogBuilder(context)
            .setCustomView(root)
            .setWidth(300)
            .setCancelable(false)
            .setHeight(-2)
            .setPositiveButton(R.string.ok_button_text, null)
            .setNegativeButton(R.string.cancel_button_text, (dlg, which) -> h.cancel())
            .create();
        host.processDialog(dialog);
        dialog.show();
        // setupButtons() must follow dialog.show(), since getButton only returns the positive
        // button once the dialog is shown.
        h.setupButtons();
    }

    public static class ViewHolder {
        @BindView(R.id.payment_cash)
        TextView paymentCash;
        @BindView(R.id.payment_cash_no_change)
        TextView paymentCashNoChange;
        @BindView(R.id.payment_card)
        TextView paymentCard;
        @BindView(R.id.changeFromAmount)
        EditText amountEdit;
        @BindView(R.id.amountLayout)
        TextInputLayout amountEditLayout;

        private final ViewGroup root;
        private final ChangeFromDialogShower shower;
        private Button okButton;
        private boolean cancelled;
        private PaidByStatus paidBy;
        /**
         * True only while cash without change is chosen, and in that case changeFrom is sent as
         * null.
         */
        private boolean cashNoChange;

        public ViewHolder(ViewGroup root, ChangeFromDialogShower shower) {
            this.root = root;
            this.shower = shower;
            ButterKnife.bind(this, root);

            amountEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});
            amountEdit.setOnEditorActionListener(this::onEditorAction);
            initState(shower);
        }

        private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                DeviceUtils.hideKeyboard(amountEdit);
                amountEdit.clearFocus();
                return true;
            }
            return false;
        }

        private void confirm() {
            // The dialog is closed before the amount is read, so a parse failure still closes it
            // and is reported through onError.
            shower.dialog.dismiss();
            shower.host.hackyCloseKeyboard();
            try {
                if (cashNoChange) {
                    shower.request.changeFrom = null;
                } else {
                    shower.request.changeFrom = ViewUtils.getAmount(amountEdit);
                }
                // Any choice other than cash is sent as CARD.
                shower.request.wantPayBy = paidBy == PaidByStatus.CASH ? PaymentType.CASH : PaymentType.CARD;
                shower.subscriber.onSuccess(Utilities.ignoreToken);
            } catch (Exception e) {
                e.printStackTrace();
                shower.subscriber.onError(e);
            }
        }

        private void initState(ChangeFromDialogShower shower) {
            // Defaults to cash. A wantPayBy already on the request is kept only if it maps to CASH
            // or CREDIT_CARD; any other value falls back to cash. cashNoChange starts false, so a
            // request with a null changeFrom opens in cash-with-change mode showing the full
            // amount.
            paidBy = PaidByStatus.CASH;
            if (shower.request.wantPayBy != null) {
                PaidByStatus p = shower.request.wantPayBy.toPaidByStatus();
                if (p == PaidByStatus.CASH || p == PaidByStatus.CREDIT_CARD) {
                    paidBy = p;
                }
            }
            updatePaymentViews();

            // Hint is disabled while the text is set so it does not animate
            amountEditLayout.setHintEnabled(false);
            if (shower.request.changeFrom == null) {
                amountEdit.setText(Formatter.formatAmount(shower.amount));
            } else {
                amountEdit.setText(Formatter.formatAmount(shower.request.changeFrom));
            }
            // Selecting all lets the first keystroke replace the prefilled amount.
            amountEdit.selectAll();
            amountEditLayout.setHintEnabled(true);
        }

        @OnClick
        public void onPaymentClick(View v) {
            int id = v.getId();
            // Reset first so that only the no-change branch leaves it set.
            cashNoChange = false;

            if (id == R.id.payment_cash) {
                paidBy = PaidByStatus.CASH;
                updatePaymentViews();
            } else if (id == R.id.payment_card) {
                paidBy = PaidByStatus.CREDIT_CARD;
                // Card and no-change both reset the field to the full amount, because the field is
                // disabled in those modes.
                amountEdit.setText(Formatter.formatAmount(shower.amount));
                updatePaymentViews();
            } else if (id == R.id.payment_cash_no_change) {
                cashNoChange = true;
                paidBy = PaidByStatus.CASH;
                amountEdit.setText(Formatter.formatAmount(shower.amount));
                updatePaymentViews();
            }
        }

        private void updatePaymentViews() {
            // For CASH and CREDIT_CARD these conditions exclude each other, so exactly one label
            // is visible; for example, CASH with cashNoChange shows only paymentCashNoChange.
            ViewUtils.setVisible(paymentCash, paidBy == PaidByStatus.CASH && !cashNoChange);
            ViewUtils.setVisible(paymentCashNoChange, paidBy == PaidByStatus.CASH && cashNoChange);
            ViewUtils.setVisible(paymentCard, paidBy == PaidByStatus.CREDIT_CARD);
            // The amount can only be edited for cash with change, and while disabled it is drawn
            // at half opacity.
            amountEdit.setEnabled(paidBy == PaidByStatus.CASH && !cashNoChange);
            amountEdit.setAlpha(amountEdit.isEnabled() ? 1f : 0.5f);
        }

        public void cancel() {
            cancelled = true;
            // Cancelling is reported to the subscriber as a USER_CANCELS_OPERATION failure.
            shower.subscriber.onError(new PosFailThrowable(PosFail.fromType(PosFailType.USER_CANCELS_OPERATION)));
            shower.host.hackyCloseKeyboard();
        }

        public void setupButtons() {
            okButton = shower.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            okButton.setOnClickListener(v -> onOkClick());

            // The keyboard request is posted with a 32 ms delay, so it runs on the UI thread after
            // setupButtons and show have returned.
            amountEdit.postDelayed(this::showKeyboard, 32);
        }

        private void onOkClick() {
            confirm();
        }

        private void showKeyboard() {
            shower.host.showKeyboard(amountEdit);
        }
    }
}
