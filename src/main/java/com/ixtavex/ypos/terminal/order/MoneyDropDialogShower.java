/*
 * Settles a delivery order's payment from the active-orders screen, either by opening the full
 * checkout screen or by showing a compact dialog. checkFees loads the store's menu cache. If any
 * tender carries fees, the order goes straight to checkout; otherwise showDialog builds the dialog
 * and its ViewHolder. The holder shows address, driver, subtotal, tips, total, change and amount
 * to drop, and recomputes them as tips are typed. The confirm button calls payOrder on the
 * terminal module, and the holder reads the outer dialog field to dismiss it on success. A
 * dismissed flag makes late payment results do nothing once the user has cancelled.
 */
package com.ixtavex.ypos.terminal.order;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.textfield.TextInputLayout;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.misc.DecimalInputFilter;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.text.SpannableTextBuilder;
import com.ixtavex.ypos.terminal.common.text.TypefaceCache;
import com.ixtavex.ypos.terminal.common.ui.ViewUtils;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.IntentHelper;
import com.ixtavex.ypos.terminal.common.util.Ref;
import com.ixtavex.ypos.terminal.common.util.UiStateController;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderPresenterState;
import com.ixtavex.ypos.terminal.core.models.PaidByStatus;
import com.ixtavex.ypos.terminal.core.models.PaymentStatus;
import com.ixtavex.ypos.terminal.core.models.PaymentType;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCacheTree;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCacheTreeHelper;
import com.ixtavex.ypos.terminal.hardware.HardwareRegister;
import com.ixtavex.ypos.terminal.order.activeorders.ActiveOrdersController;
import com.ixtavex.ypos.terminal.ui.base.BaseActivity;

import java.math.BigDecimal;

public class MoneyDropDialogShower {

    private final Context context;

    /**
     * The active-orders controller: its view supplies the context, subscription tracking and
     * dialog processing, and it is told when the order changes.
     */
    private final ActiveOrdersController view;

    private final Order order;

    /**
     * Null until showDialog; the holder dismisses it and takes the confirm button from it.
     */
    private AlertDialog dialog;

    public MoneyDropDialogShower(ActiveOrdersController view, Order order) {
        this.view = view;
        this.order = order;
        // The context is later cast to BaseActivity to start checkout, so the controller's view
        // must live in such an activity.
        this.context = view.getView().getContext();
    }

    /**
     * Entry point: maps the menu cache for the order's store to a has-fees flag and delivers it on
     * the main thread, because handleFeeCheck opens screens or dialogs; errors show an error
     * dialog and are logged.
     */
    public void checkFees() {
        view.getView().addSub(PosAccount.getSession()
                .getMenuRepository()
                .getMenuCacheTree(order.storeId)
                .map(MoneyDropDialogShower::hasFees)
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::handleFeeCheck, MoneyDropDialogShower::logError));
    }

    private static Boolean hasFees(MenuCacheTree menuCacheTree) {
        return MenuCacheTreeHelper.INSTANCE.someTendersHasFees(menuCacheTree.menuCache);
    }

    /**
     * With fees the compact dialog is skipped. Paid-by starts as NOT_SELECTED when the device
     * should ask for a payment type, and as CASH otherwise.
     */
    private void handleFeeCheck(Boolean hasFees) {
        if (hasFees) {
            PaidByStatus paidByStatus = DeviceUtils.shouldAskPaymentType() ? PaidByStatus.NOT_SELECTED :
                    PaidByStatus.CASH;
            IntentHelper.startOrderCheckout((BaseActivity) context, order, false, true, false, paidByStatus);
        } else {
            showDialog();
        }
    }

    private static void logError(Throwable e) {
        ErrorHandler.createErrorDialog(e);
        AppLogger.logException(e);
    }

    /**
     * The positive button is given a null listener here and gets its real listener only after
     * show. That real listener replaces the default dismiss-on-click, so the dialog stays open
     * while a payment is in flight.
     */
    private void showDialog() {

        ViewGroup d = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.moneydrop_d, null);
        ViewHolder holder = new ViewHolder(d, this);

        dialog = new DialogHelper.DialogBuilder(context)
                .setCustomView(d)
                .setWidth(300)
                .setHeight(-2)
                .setPositiveButton(R.string.money_drop_short, null)
                .setNegativeButton(R.string.cancel_button_text,
                        (dialog, which) -> onCancelButton(holder, dialog, which))
                .setOnCancelListener(dialog -> onCancel(holder, dialog))
                .create();

        view.getView().processDialog(dialog);

        dialog.show();

        // Must follow show(): AlertDialog creates its buttons only when shown, so getButton would
        // return null earlier.
        holder.bindConfirmButton();
    }

    /**
     * The cancel button and cancelling the dialog both mark the holder dismissed, so a payment
     * result arriving afterwards is ignored.
     */
    private static void onCancelButton(ViewHolder holder, DialogInterface dialog, int which) {
        holder.markCancelled();
    }

    private static void onCancel(ViewHolder holder, DialogInterface dialog) {
        holder.markCancelled();
    }

    /**
     * Owns the dialog's views and state: the chosen payment type, the confirm button, the
     * loading/content switch and the dismissed flag.
     */
    public static class ViewHolder {

        @BindView(R.id.delivery_address) TextView deliveryAddressLabel;

        @BindView(R.id.driver_label) TextView driverLabel;

        @BindView(R.id.payment_status_icon) ImageView paymentStatusIcon;

        @BindView(R.id.payment_card) TextView paymentCard;

        @BindView(R.id.payment_cash) TextView paymentCash;

        @BindView(R.id.tipsAmount) EditText tipsEdit;

        @BindView(R.id.tipsAmountLayout) TextInputLayout tipsEditLayout;

        @BindView(R.id.subtotal) TextView subtotalLabel;

        @BindView(R.id.total) TextView totalLabel;

        @BindView(R.id.change) TextView changeLabel;

        @BindView(R.id.money_to_drop) TextView moneyToDrop;

        private final ViewGroup root;



        private final MoneyDropDialogShower shower;

        /**
         * Swaps the content UI for the loading UI while a payment request runs, and back on error.
         */
        private final UiStateController loadingSwitcher;

        /**
         * Starts as CREDIT_CARD when the order wants to pay by card and as CASH otherwise; the
         * cash and card tiles change it, and it is passed to payOrder.
         */
        private PaidByStatus paidByStatus;

        /**
         * Null until bindConfirmButton runs; submitPayment and onPaymentError dereference it.
         */
        private Button confirmButton;

        /**
         * Set only by the two cancel callbacks; success and error handlers check it before
         * touching the dialog.
         */
        private boolean dismissed;

        /**
         * The fiscal-mode label and switch are assigned only when changing print mode is allowed
         * and a fiscal printer is present; otherwise they stay null.
         */
        TextView fiscalModeLabel;

        SwitchCompat fiscalModeSwitch;
        TextView titleLabel;

        public ViewHolder(ViewGroup root, MoneyDropDialogShower shower) {
            this.root = root;
            this.shower = shower;

            // Binding must come first: every @BindView field used below is null until it runs.
            ButterKnife.bind(this, root);

            titleLabel = root.findViewById(R.id.dialogTitle);

            loadingSwitcher = new UiStateController.Builder()
                    .setLoadingView(root.findViewById(R.id.loading_ui))
                    .setContentView(root.findViewById(R.id.content_ui))
                    .setInAnimation(R.anim.new_fade_in)
                    .setOutAnimation(R.anim.new_fade_out)
                    .build();

            // The watcher recomputes total, change and money to drop on every edit of the tips
            // field.
            tipsEdit.setFilters(new InputFilter[] {new DecimalInputFilter()});

            tipsEdit.addTextChangedListener(new TipsTextWatcher());
            tipsEdit.setOnEditorActionListener(this::onEditorAction);

            // The title uses a different string template depending on whether the fiscal switch is
            // shown; both get the order number.
            if (AppSettings.isAllowChangePrintMode() && HardwareRegister.hasFiscalPrinter()) {
                titleLabel.setText(root.getContext().getString(R.string.number_template,
                        Long.toString(shower.order.number.intValue())));
                fiscalModeLabel = root.findViewById(R.id.fiscal_mode_label);
                fiscalModeSwitch = root.findViewById(R.id.fiscal_mode_switch);
                fiscalModeLabel.setVisibility(View.VISIBLE);
                fiscalModeSwitch.setVisibility(View.VISIBLE);

                // The switch starts from the print module's current state, not from a saved
                // preference.
                fiscalModeSwitch.setChecked(PosAccount.getSession().getPrintModule().isPrintEnabled());

                // The flag is shared by the listener and revertFiscalMode so that resetting the
                // switch in code does not open another confirmation.
                Ref btnChanging = new Ref<>(false);
                fiscalModeSwitch.setOnCheckedChangeListener(
                        (buttonView, isChecked) -> onFiscalModeChanged(
                                btnChanging, root, buttonView, isChecked));
            } else {
                titleLabel.setText(root.getContext().getString(R.string.order_number_template,
                        Long.toString(shower.order.number.intValue())));
            }

            paidByStatus = shower.order.wantPayBy == PaymentType.CARD
                    ? PaidByStatus.CREDIT_CARD : PaidByStatus.CASH;

            // Runs last because updatePaymentButtons inside it reads paidByStatus, which is set
            // just above.
            bindOrder(shower);
        }

        /**
         * The Done key hides the keyboard and drops focus and is consumed; other actions are left
         * to the default handling.
         */
        private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                DeviceUtils.hideKeyboard(tipsEdit);
                tipsEdit.clearFocus();
                return true;
            }
            return false;
        }

        /**
         * Every user toggle asks for confirmation. Confirming writes the new mode to the print
         * module; declining makes revertFiscalMode reset the switch from the module's actual
         * state.
         */
        private void onFiscalModeChanged(
                Ref btnChanging,
                ViewGroup root,
                CompoundButton buttonView,
                boolean isChecked) {

            // Игнорировать вызов во время смены значения кнопки скрипт
            if ((Boolean) btnChanging.value) {
                return;
            }

            Context context = root.getContext();

            AlertDialogHelper.showConfirmDialogById(
                    context,
                    isChecked
                            ? R.string.change_print_mode_to_fiscal
                            : R.string.change_print_mode_to_test,
                    () -> MoneyDropDialogShower.ViewHolder.setFiscalMode(isChecked),
                    (dialog, which) -> revertFiscalMode(btnChanging, dialog, which));
        }

        private static void setFiscalMode(boolean isFiscalPrintMode) {
            PosAccount.getSession().getPrintModule().setPrintMode(isFiscalPrintMode);
        }

        /**
         * Example: the switch is on and the user turns it off, then declines. setChecked(true)
         * fires the listener, which sees the flag true and returns, so no second dialog appears.
         */
        private void revertFiscalMode(Ref btnChanging, DialogInterface dialog, int which) {
            btnChanging.value = true;
            fiscalModeSwitch.setChecked(
                    PosAccount.getSession().getPrintModule().isPrintEnabled());
            btnChanging.value = false;
        }

        /**
         * Received amount is the order amount plus tips, e.g. 42.00 + 3.00 = 45.00. If the tips
         * cannot be parsed, the error is logged and shown, no request is sent, and the dialog
         * stays editable.
         */
        private void submitPayment() {

            Order o = shower.order;

            OrderPresenterState state = new OrderPresenterState();

            try {
                state.tipsAmount = parseTipsAmount();
                state.receivedAmount = o.amount.add(state.tipsAmount);
            } catch (Exception e) {
                AppLogger.logException(e);
                ErrorHandler.createErrorDialog(e);
                return;
            }

            // Loading UI and a disabled confirm button block a second submission until payOrder
            // reports back.
            loadingSwitcher.showLoading();
            confirmButton.setEnabled(false);

            shower.view.getView()
                    .addSub(PosAccount.getSession()
                            .getTerminalModule()
                            .payOrder(o, state, paidByStatus, false)
                            .subscribe(pair -> onPaymentSuccess(o, pair), this::onPaymentError));

        }

        /**
         * After a cancel nothing happens. Otherwise the dialog closes, the local order is marked
         * fully paid and not refunded, and the controller is told so it can refresh.
         */
        private void onPaymentSuccess(Order o, Object pair) {
            if (dismissed) {
                return;
            }
            shower.dialog.dismiss();

            o.paymentStatus = PaymentStatus.FULL_PAID_NOT_REFUNDED;

            shower.view.onOrderChanged(o);
        }

        /**
         * Logging happens even after a cancel. Only a live dialog shows the error, returns to the
         * content UI and re-enables confirm for a retry.
         */
        private void onPaymentError(Throwable e) {

            AppLogger.logException(e);

            if (dismissed) {
                return;
            }

            ErrorHandler.createErrorDialog(e);

            loadingSwitcher.showContent();

            confirmButton.setEnabled(true);
        }

        /**
         * The address shows fullAddress when it is non-empty and the address description
         * otherwise; with no delivery details or customer address it shows a not-set text. The
         * driver line works the same way.
         */
        private void bindOrder(MoneyDropDialogShower shower) {

            Order o = shower.order;
            Resources r = root.getResources();

            paymentStatusIcon.setImageResource(o.getPaymentStatusIconResId());

            if (o.deliveryDetails != null && o.deliveryDetails.customerAddress != null) {

                String fullAddress = o.deliveryDetails.customerAddress.fullAddress;

                if (!Utilities.isEmptyText(fullAddress)) {
                    deliveryAddressLabel.setText(fullAddress);
                } else {
                    deliveryAddressLabel.setText(o.deliveryDetails.customerAddress
                            .getFancyDescription(false));
                }
            } else {
                deliveryAddressLabel.setText(R.string.address_not_set);
            }

            if (o.deliveryDetails != null && o.deliveryDetails.driver != null) {
                driverLabel.setText(r.getString(R.string.driver)
                        + ": " + o.deliveryDetails.driver.getFullNameSafe(false));
            } else {
                driverLabel.setText(R.string.driver_not_set);
            }

            BigDecimal tipsAmount = BigDecimal.ZERO;

            updatePaymentButtons();

            // The tips field is set to zero with the hint briefly disabled. Because the watcher is
            // already attached, this also fires afterTextChanged before the explicit updates
            // below.
            tipsEditLayout.setHintEnabled(false);
            tipsEdit.setText("0");
            tipsEditLayout.setHintEnabled(true);

            subtotalLabel.setText(formatLabel(R.string.subtotal, o.amount));

            updateTotal(tipsAmount);
            updateChange(tipsAmount);
            updateMoneyToDrop(tipsAmount);
        }

        /**
         * Money to drop is the customer's change-from amount, treated as zero when null, plus
         * tips. Example: 50.00 + 3.00 = 53.00.
         */
        private void updateMoneyToDrop(BigDecimal tipsAmount) {
            BigDecimal changeFrom = shower.order.changeFrom;
            if (changeFrom == null) {
                changeFrom = BigDecimal.ZERO;
            }

            BigDecimal dropAmount = changeFrom.add(tipsAmount);

            moneyToDrop.setText(formatLabel(R.string.money_drop, dropAmount));
        }

        /**
         * With no or zero change-from, the change is shown as 0. Otherwise it is changeFrom minus
         * (amount + tips): 50.00 − (42.00 + 3.00) = 5.00. The result is not clamped, so a
         * change-from below the total shows a negative value.
         */
        private void updateChange(BigDecimal tipsAmount) {
            BigDecimal changeFrom = shower.order.changeFrom;
            if (changeFrom == null) {
                changeFrom = BigDecimal.ZERO;
            }

            if (changeFrom.compareTo(BigDecimal.ZERO) == 0) {
                changeLabel.setText(formatLabel(R.string.change, BigDecimal.ZERO));
                return;
            }

            BigDecimal orderTotal = shower.order.amount.add(tipsAmount);

            BigDecimal changeAmount = changeFrom.subtract(orderTotal);

            changeLabel.setText(formatLabel(R.string.change, changeAmount));
        }

        /**
         * Cash and card only switch the selection and highlight. Other hands the order to the full
         * checkout screen with no preselected payment and closes the dialog.
         */
        @OnClick({R.id.payment_cash, R.id.payment_card, R.id.payment_other})
        public void onPaymentClick(View button) {
            int id = button.getId();
            if (id == R.id.payment_cash) {
                paidByStatus = PaidByStatus.CASH;
                updatePaymentButtons();
            } else if (id == R.id.payment_card) {
                paidByStatus = PaidByStatus.CREDIT_CARD;
                updatePaymentButtons();
            } else if (id == R.id.payment_other) {

                IntentHelper.startOrderCheckout((BaseActivity) shower.context, shower.order, false,
                        true, false, null);
                shower.dialog.dismiss();
            }
        }

        /**
         * Highlights at most one of the two tiles; neither is highlighted if paidByStatus is
         * anything other than CASH or CREDIT_CARD.
         */
        private void updatePaymentButtons() {
            ViewUtils.setSelectedState(paymentCash, paidByStatus == PaidByStatus.CASH);
            ViewUtils.setSelectedState(paymentCard, paidByStatus == PaidByStatus.CREDIT_CARD);
        }

        public void markCancelled() {
            dismissed = true;
        }

        /**
         * Replaces the positive button's default dismissing listener, so the dialog stays open
         * until onPaymentSuccess dismisses it.
         */
        public void bindConfirmButton() {
            confirmButton = shower.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            confirmButton.setOnClickListener(this::onConfirmClicked);
        }

        private void onConfirmClicked(View button) {
            submitPayment();
        }

        private BigDecimal parseTipsAmount() throws Exception {
            return ViewUtils.parseAmount(tipsEdit);
        }

        private void updateTotal(BigDecimal tipsAmount) {
            BigDecimal total = shower.order.amount.add(tipsAmount);
            totalLabel.setText(formatLabel(R.string.total, total));
        }

        /**
         * Puts the label text on one line and the formatted amount on the next, e.g. the total
         * string followed by a newline and 45.00.
         */
        private CharSequence formatLabel(int resId, BigDecimal priceCents) {
            String text = "\n" + Formatter.formatAmount(priceCents);
            return buildLabel(resId, text);
        }

        /**
         * The label from resId comes first; the sans-serif black typeface span and the 1.66× size
         * span are pushed before the amount text is appended. It uses totalLabel's resources, so
         * it only works after binding.
         */
        private SpannableStringBuilder buildLabel(int resId, String text) {
            return new SpannableTextBuilder()
                    .appendText(totalLabel.getResources().getString(resId))
                    .pushSpan(TypefaceCache
                            .getTypefaceSpan(totalLabel.getContext(), "sans-serif", Typeface.NORMAL,
                                    R.color.text_black))
                    .pushSpan(new RelativeSizeSpan(1.66f)).appendText(text).build();
        }

        /**
         * Only afterTextChanged acts: it reparses the whole field and refreshes total, change and
         * money to drop. When parsing throws, the error is logged and the labels keep their
         * previous values.
         */
        private class TipsTextWatcher implements TextWatcher {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                /*
                    Stub for redefine method
                 */
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                /*
                    Stub for redefine method
                 */
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    BigDecimal tipsAmount = parseTipsAmount();
                    updateTotal(tipsAmount);
                    updateChange(tipsAmount);
                    updateMoneyToDrop(tipsAmount);
                } catch (Exception pe) {
                    AppLogger.logException(pe);
                }
            }
        }
    }
}
