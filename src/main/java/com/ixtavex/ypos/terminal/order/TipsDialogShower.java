/*
 * Shows a full-screen tip picker over the order screen and reports the chosen tip amount through a
 * callback. show inflates the layout, fills the preset slots from the order screen's tip lines,
 * sizes the view to the visible window and fades it in once attached. Tapping a preset, or
 * confirming a valid custom amount, fades the view out, dismisses the dialog and then calls the
 * callback with the amount. The dialog cannot be cancelled and is dismissed only after a choice.
 */
package com.ixtavex.ypos.terminal.order;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogDelegate;
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogShower;
import com.ixtavex.ypos.terminal.order.activeorders.DiscountCalculator;
import com.ixtavex.ypos.terminal.order.checkout.OrderScreenController;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class TipsDialogShower {
    private final BaseFragment host;
    private View tipsView;
    private Dialog dialog;
    /**
     * Receives the chosen amount after the dialog has been dismissed.
     */
    private final rx.functions.Action1<BigDecimal> tipCallback;
    /**
     * Supplies the preset tip lines, each with an amount and a percent.
     */
    private final OrderScreenController tipProvider;

    public TipsDialogShower(final BaseFragment host,
                            rx.functions.Action1<BigDecimal> tipCallback,
                            OrderScreenController tipProvider) {
        this.host = host;
        this.tipCallback = tipCallback;
        this.tipProvider = tipProvider;
    }

    public void show() {
        this.tipsView =
            LayoutInflater.from(getActivity()).inflate(
                R.layout.order_v_tips_blocking, null, false);
        this.populateTips();
        this.tipsView.findViewById(R.id.custom).setOnClickListener(
                (view) -> this.onCustomClicked(view));
        this.sizeToScreen(this.tipsView);
        this.tipsView.setAlpha(0f);
        // Translucent full-screen theme. The fade-in starts when the dialog's window attaches,
        // from the alpha of 0 set just above.
        this.dialog = new Dialog(getActivity(),
        android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {
            @Override
            public void onAttachedToWindow() {
                super.onAttachedToWindow();
                tipsView.animate().alpha(1f).start();
            }
        };
        this.dialog.setContentView(this.tipsView);
        // Back presses do not close the picker.
        this.dialog.setCancelable(false);
        this.dialog.show();
    }

    private void onCustomClicked(View _ignore) {
        this.showCustomTipDialog();
    }

    private void populateTips() {
        // Line i fills slot i, so the list may hold at most four entries.
        List<DiscountCalculator> orderLines = this.tipProvider.getOrderLines();
        List<FrameLayout> slots = new ArrayList<>();
        slots.add((FrameLayout) this.tipsView.findViewById(R.id.tips_0));
        slots.add((FrameLayout) this.tipsView.findViewById(R.id.tips_1));
        slots.add((FrameLayout) this.tipsView.findViewById(R.id.tips_2));
        slots.add((FrameLayout) this.tipsView.findViewById(R.id.tips_3));

        for (int i = 0; i < orderLines.size(); i++) {
            final DiscountCalculator calc = orderLines.get(i);
            FrameLayout slot = slots.get(i);
            // Inflated with the slot as parent only to get its layout params. It is attached later
            // by addView.
            View tipButton = LayoutInflater.from(getActivity())
                        .inflate(R.layout.tips_v_inner_button, slot, false);
            ((TextView)tipButton.findViewById(R.id.tips_amount)).setText(
                Formatter.formatAmount(calc.amount));
            ((TextView)tipButton.findViewById(R.id.tips_percent)).setText(
                calc.percent + "%");

            ImageView coin1 = (ImageView)tipButton.findViewById(R.id.tips_coin_1);
            ImageView coin2 = (ImageView)tipButton.findViewById(R.id.tips_coin_2);
            ImageView coin3 = (ImageView)tipButton.findViewById(R.id.tips_coin_3);
            // The coin icons grade the slots: slot 0 shows a single zero-tip icon, slot 1 shows
            // one coin, slot 2 shows two, and slot 3 keeps all three.
            if (i == 0) {
                coin1.setImageResource(R.drawable.ic_tips_zero_24);
                coin2.setVisibility(View.GONE);
                coin3.setVisibility(View.GONE);
            } else if (i == 1) {
                coin2.setVisibility(View.GONE);
                coin3.setVisibility(View.GONE);
            } else if (i == 2) {
                coin3.setVisibility(View.GONE);
            }

            slot.addView(tipButton);
            // calc is captured per iteration, so each slot's click passes the amount from its own
            // line.
            slot.setOnClickListener((view) -> this.onTipSelected(calc, view));
        }
    }

    private void onTipSelected(DiscountCalculator calculator, View _ignore) {
        this.animateOut(calculator.amount);
    }

    private void showCustomTipDialog() {
        new EditTextDialogShower(
                getActivity(), this.host, true,
                new EditTextDialogDelegate() {
                    @Override
                    public String getInitialText() {
                        // The custom entry starts from a formatted zero amount.
                        return Formatter.formatAmount(BigDecimal.ZERO);
                    }

                    @Override
                    public String getTitle() {
                        return getActivity().getString(R.string.custom);
                    }

                    @Override
                    public void onFinish(String text) {
                        try {
                            // Rounds to two decimals using half-down, so "12.345" becomes 12.34
                            // and "12.346" becomes 12.35. Non-numeric text throws
                            // NumberFormatException into the catch below.
                            BigDecimal am = new BigDecimal(text)
                                                .setScale(2, BigDecimal.ROUND_HALF_DOWN);
                            // Negative amounts are rejected with INVALID_TIPS, while zero is
                            // accepted.
                            if (am.compareTo(BigDecimal.ZERO) < 0) {
                                throw new PosFailThrowable(PosFailType.INVALID_TIPS);
                            }
                            animateOut(am);
                        } catch (Exception e) {
                            AppLogger.logException(e);
                            ErrorHandler.createErrorDialog(e);
                        }
                    }

                    @Override
                    public boolean allowDecimalNumbers() {
                        return true;
                    }

                    @Override
                    public boolean numbersOnly() {
                        return true;
                    }

                    @Override
                    public boolean selectInitialText() {
                        return true;
                    }
                }
        ).show();
    }

    /**
     * Dismissal and the callback wait for the fade's end action, so the picker is gone before the
     * amount is reported.
     */
    private void animateOut(BigDecimal amount) {
        this.tipsView.animate().alpha(0f)
            .withEndAction(() -> this.finishWithTip(amount)).start();
    }

    private void finishWithTip(BigDecimal amount) {
        this.dialog.dismiss();
        this.tipCallback.call(amount);
    }

    /**
     * Sets minimums of 99% of the visible window frame, truncated to whole pixels; for example, a
     * 1280x800 frame gives 1267x792.
     */
    private void sizeToScreen(View view) {
        Rect r = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        view.setMinimumWidth((int) (r.width() * .99f));
        view.setMinimumHeight((int) (r.height() * .99f));
    }

    private Activity getActivity() {
        return this.host.getActivity();
    }
}
