/*
 * Lets the user pick a discount for an order and sends it to the presenter. show() opens a dialog
 * with a progress bar and loads discounts for the order and its first item. populateDiscounts then
 * puts a zero discount and two open discounts (money and percent) in front of the loaded ones and
 * adds one row each. A row click dismisses the picker. A fixed discount is submitted at once,
 * while an open one first opens a keypad dialog whose amount is written into the Discount and sent
 * on Apply. submitDiscount chains an optional aggregate-or-override prompt, the presenter's
 * addDiscount call, and then a reload on success or a fail dialog on error.
 */
package com.ixtavex.ypos.terminal.order;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.textfield.TextInputLayout;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.text.SpannableTextBuilder;
import com.ixtavex.ypos.terminal.common.text.TypefaceCache;
import com.ixtavex.ypos.terminal.common.ui.ViewUtils;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.common.views.AmountKeypad;
import com.ixtavex.ypos.terminal.common.views.LayoutParamsFactory;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.models.AddDiscountRequest;
import com.ixtavex.ypos.terminal.core.models.Discount;
import com.ixtavex.ypos.terminal.core.models.DiscountType;
import com.ixtavex.ypos.terminal.core.models.DiscountValueType;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderItem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DiscountDialogShower {

    /**
     * Non-static, so it uses the outer dialog, context, host, presenter, order and orderItems.
     */
    public class DiscountViewHolder {

        @BindView(R.id.discount_amount)
        TextView discountAmount;

        @BindView(R.id.discount_name)
        TextView discountName;
        private final View itemView;
        private final Discount discount;

        public DiscountViewHolder(View itemView, Discount discount) {
            this.itemView = itemView;
            this.discount = discount;
            ButterKnife.bind(this, itemView);

            discountName.setText(formatMarkup(discount.getNameSafe()));
            discountAmount.setText(formatMarkup(discount.getFormattedValue()));
            itemView.setOnClickListener(v -> onDiscountClicked(discount, v));
        }

        private void onDiscountClicked(Discount discount, View view) {
            // The picker closes before either branch runs, so an open discount's keypad dialog
            // replaces it rather than stacking on it.
            dialog.dismiss();

            if (discount.discountType == DiscountType.OpenDiscount) {
                View v = LayoutInflater.from(context).inflate(R.layout.custom_d_discount, null);
                AmountKeypad amountKeypad = new AmountKeypad((ViewGroup) v.findViewById(R.id.num_pad));
                EditText discountValue = (EditText) v.findViewById(R.id.discount_value);
                TextInputLayout discountValueLayout = (TextInputLayout) v.findViewById(R.id.discount_value_layout);

                // The format's %% gives a literal percent sign, so if R.string.discount were
                // "Discount", the hint would read "Discount, %". Money discounts keep the layout's
                // own hint.
                if (discount.type == DiscountValueType.PERCENT) {
                    discountValueLayout.setHint(String.format("%s, %%", context.getString(R.string.discount)));
                }

                // TYPE_NULL together with the disabled soft keyboard means the field gets its
                // input from the AmountKeypad attached below, starting from a formatted zero.
                discountValue.setInputType(InputType.TYPE_NULL);
                discountValue.setText(Formatter.formatAmount(BigDecimal.ZERO));

                ViewUtils.setSoftKeyboardEnabled(discountValue, false);
                amountKeypad.attachTo(discountValue);
                amountKeypad.simulateTouch(discountValue);
                // Every keypad amount is written into the shared Discount object, so whatever was
                // entered last is what the request built on Apply carries.
                amountKeypad.setAmountCallback((editText, bigDecimal) -> setDiscountValue(discount, editText, bigDecimal));

                // This local dialog shadows the picker field. Cancel only closes it, and Apply
                // goes to applyDiscount.
                AlertDialog dialog = new DialogHelper.DialogBuilder(context)
                        .setCustomView(v)
                        .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                        .setHeight(400)
                        .setNegativeButton(R.string.cancel_button_text, DiscountDialogShower::onCancelClicked)
                        .setPositiveButton(R.string.apply, (dialog1, which) -> applyDiscount(discount, dialog1, which))
                        .create();

                host.processDialog(dialog);
                dialog.show();
            } else {
                // Fixed discounts skip the keypad: the request is built from the discount, all
                // order items and the order, then submitted with isOpen false.
                AddDiscountRequest addDiscountRequest = new AddDiscountRequest(discount, orderItems, order);
                submitDiscount(discount, addDiscountRequest, false);
            }
        }

        /**
         * The Discount itself carries the amount into the AddDiscountRequest created in
         * applyDiscount.
         */
        private static void setDiscountValue(Discount discount, EditText editText, BigDecimal bigDecimal) {

            discount.value = bigDecimal;
        }

        /**
         * Open discounts are sent with isAggregate and isOpen both true. requestIfAggregatable may
         * still ask the user and overwrite isAggregate before the request goes out.
         */
        private void applyDiscount(Discount discount, DialogInterface dialog, int which) {
            dialog.dismiss();

            AddDiscountRequest addDiscountRequest = new AddDiscountRequest(discount, orderItems, order);
            addDiscountRequest.isAggregate = true;
            submitDiscount(discount, addDiscountRequest, true);
        }

        private void submitDiscount(Discount discount, AddDiscountRequest request, boolean isOpen) {

            // isOpen is set before the chain starts, so every later step sees the final value.
            request.isOpen = isOpen;
            // The chain starts from a plain token, so its first step can be either an immediate
            // pass-through or the deferred prompt. Any error, including the user cancelling the
            // prompt, ends in handleDiscountError.
            host.addSub(rx.Single.just(Utilities.ignoreToken)
                    .flatMap(token -> requestIfAggregatable(discount, request, token))
                    .flatMap(token -> sendDiscountRequest(request, token))
                    .subscribe(discountResultResponse -> refreshOrder(discountResultResponse),
                            error -> handleDiscountError(discount, error)));
        }

        // When the item already carries aggregatable discounts, the user chooses between aggregate and override first.
        private rx.Single<?> requestIfAggregatable(Discount d, AddDiscountRequest request, Object token) {
            // Only the first order item is checked. When orderItems is empty, firstOrderItemId
            // stays null, so get(0) is never reached and the request goes straight out.
            if (firstOrderItemId != null && orderItems.get(0).hasAggregatableDiscounts() && d.isAggregatable()) {
                return lazyDiscountRequest(request);
            }
            return rx.Single.just(token);
        }

        /**
         * The incoming token is ignored, because by now the prompt has already set
         * request.isAggregate.
         */
        private rx.Single<?> sendDiscountRequest(AddDiscountRequest request, Object token) {

            return presenter.addDiscount(request);
        }

        private void refreshOrder(Object discountResultResponse) {
            // The response body is not read; the order is refreshed through the presenter's reload
            // instead.
            presenter.reload();
        }

        private void handleDiscountError(Discount discount, Throwable error) {
            // Network failures and a user cancelling the prompt both arrive here. Before the fail
            // dialog is built, the fail is passed through hackyFixDiscountError with the order,
            // discount and resources.
            PosFail fail = PosFail.fromThrowable(error);
            fail.hackyFixDiscountError(order, discount, host.getResources());
            ErrorHandler.createFailDialog(fail, host, true);
        }

        private CharSequence formatMarkup(CharSequence name) {
            // Reads this holder's discount rather than a parameter, so both the name and the value
            // are styled when it is a markup. The markup_fill resource id is passed on to
            // getTypefaceSpan.
            if (discount.isMarkup) {
                int color = R.color.markup_fill;
                return new SpannableTextBuilder()
                        .pushSpan(TypefaceCache.getTypefaceSpan(itemView.getContext(), "sans-serif", 0, color))
                        .appendCharSequence(name)
                        .build();
            }
            return name;
        }

        private rx.Single<Object> lazyDiscountRequest(final AddDiscountRequest request) {

            // Single.create defers the prompt until flatMap subscribes, and the Single completes
            // only when one of the prompt's buttons is pressed.
            return rx.Single.create(subscriber -> askAggregateOrOverride(request, subscriber));
        }

        /**
         * Each of the three buttons settles the Single exactly once. Cancel ends it with an error.
         * Aggregate and Override both succeed, after setting request.isAggregate to true or false
         * respectively.
         */
        private void askAggregateOrOverride(AddDiscountRequest request, rx.SingleSubscriber s) {

            AlertDialog dialog = new DialogHelper.DialogBuilder(context)
                    .setMessageResId(R.string.aggregate_dialog_msg)
                    .setCancelable(false)
                    .setNeutralButton(R.string.cancel_button_text, (dialog1, which) -> cancelDiscount(s, dialog1, which))
                    .setPositiveButton(R.string.aggregate, (dialog1, which) -> aggregateDiscount(request, s, dialog1, which))
                    .setNegativeButton(R.string.override, (dialog1, which) -> overrideDiscount(request, s, dialog1, which))
                    .create();
            host.processDialog(dialog);
            dialog.show();
        }

        private static void cancelDiscount(rx.SingleSubscriber s, DialogInterface dialog1, int which) {
            // Turning the cancel into a PosFailThrowable routes it through the same error handler
            // as a failed request.
            s.onError(new PosFailThrowable(PosFail.fromType(PosFailType.USER_CANCELS_OPERATION)));
        }

        private static void aggregateDiscount(AddDiscountRequest request, rx.SingleSubscriber s, DialogInterface dialog1, int which) {
            request.isAggregate = true;
            s.onSuccess(Utilities.ignoreToken);
        }

        private static void overrideDiscount(AddDiscountRequest request, rx.SingleSubscriber s, DialogInterface dialog1, int which) {
            request.isAggregate = false;
            s.onSuccess(Utilities.ignoreToken);
        }
    }

    private final Context context;
    private final BaseFragment host;
    private final DiscountPresenter presenter;
    /**
     * Filled by populateDiscounts, with one holder per row added.
     */
    private final List<DiscountViewHolder> discountViewHolders = new ArrayList<>();
    private final List<OrderItem> orderItems;
    private final Order order;
    /**
     * Stays null when orderItems is empty. It is passed to loadDiscounts and gates the aggregate
     * prompt.
     */
    private String firstOrderItemId;
    /**
     * The picker dialog. show() assigns it, row clicks dismiss it and populateDiscounts enables
     * its positive button.
     */
    private AlertDialog dialog;

    public DiscountDialogShower(DiscountPresenter presenter, BaseFragment host, List<OrderItem> orderItems) {

        this.presenter = presenter;
        this.orderItems = orderItems;
        if (!Utilities.isEmpty(orderItems)) {
            this.firstOrderItemId = orderItems.get(0).orderItemId;
        }
        // The order is taken from the presenter once, here. Later requests and the error fix-up
        // all use this instance.
        this.order = presenter.getOrder();
        context = host.getContext();
        this.host = host;
    }

    public void show() {

        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.dialog_with_progressbar, null);
        LinearLayout linearLayout = (LinearLayout) root.findViewById(R.id.linear_layout);
        ProgressBar progressBar = (ProgressBar) linearLayout.findViewById(R.id.progress_bar);

        // The dialog is assigned before the load subscription because both result handlers depend
        // on it having been built.
        dialog = new DialogHelper.DialogBuilder(context)
                .setTitleResId(R.string.select_discount)
                .setCustomView(root)
                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setNegativeButton(R.string.cancel_button_text, DiscountDialogShower::onCancelClicked)
                .create();

        host.addSub(presenter.loadDiscounts(order, firstOrderItemId)
                .subscribe(discounts -> populateDiscounts(linearLayout, progressBar, inflater, discounts),
                        error -> showLoadError(linearLayout, progressBar, error)));

        host.processDialog(dialog);

        dialog.show();
        // Kept disabled until populateDiscounts has added the rows. A load error leaves it
        // disabled.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * A null result counts as an empty list. Three entries are inserted at indexes 0 to 2 ahead of
     * the loaded ones: for example, two loaded discounts give five rows, in the order zero, open
     * money, open percent, then the two loaded.
     */
    private void populateDiscounts(LinearLayout linearLayout, ProgressBar progressBar, LayoutInflater inflater, List<Discount> d) {

        linearLayout.removeView(progressBar);

        if (d == null) {
            d = new ArrayList<>();
        }

        // Each load creates these two open discounts with value zero and a fresh random UUID, so
        // their ids differ between loads.
        Discount openMoneyDiscount = new Discount();
        openMoneyDiscount.name = context.getString(R.string.open_money_discount);
        openMoneyDiscount.value = new BigDecimal(0);
        openMoneyDiscount.discountId = UUID.randomUUID().toString();
        openMoneyDiscount.discountType = DiscountType.OpenDiscount;
        openMoneyDiscount.type = DiscountValueType.MONEY_OFF;
        openMoneyDiscount.bitSettings = 4;

        Discount openPercentDiscount = new Discount();
        openPercentDiscount.name = context.getString(R.string.open_percentage_discount);
        openPercentDiscount.value = new BigDecimal(0);
        openPercentDiscount.discountId = UUID.randomUUID().toString();
        openPercentDiscount.discountType = DiscountType.OpenDiscount;
        openPercentDiscount.type = DiscountValueType.PERCENT;
        openPercentDiscount.bitSettings = 4;

        // Discount.ZERO is a shared instance, inserted as-is rather than copied.
        d.add(0, Discount.ZERO);
        d.add(1, openMoneyDiscount);
        d.add(2, openPercentDiscount);

        for (int i = 0; i < d.size(); i++) {

            View view = inflater.inflate(R.layout.discount_d_li, linearLayout, false);
            discountViewHolders.add(new DiscountViewHolder(view, d.get(i)));
            linearLayout.addView(view);
        }

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
    }

    private void showLoadError(LinearLayout linearLayout, ProgressBar progressBar, Throwable error) {

        // On failure the progress bar is replaced by the error's description text, and the
        // exception is logged.
        linearLayout.removeView(progressBar);
        addMessage(linearLayout, PosFail.fromThrowable(error).getErrorDescription(context).message);
        AppLogger.logException(error);
    }

    private void addMessage(LinearLayout linearLayout, String message) {

        // Adds the text as a plain wrap-content TextView below any existing children of the
        // container.
        final TextView textView = new AppCompatTextView(context);
        textView.setText(message);
        linearLayout.addView(textView, LayoutParamsFactory.create(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0,
                16, 16, 16, 16));
    }

    /**
     * Both the picker and the keypad dialog use this. The AlertDialog button closes the dialog, so
     * nothing more is needed.
     */
    private static void onCancelClicked(DialogInterface dialog, int which) {}
}
