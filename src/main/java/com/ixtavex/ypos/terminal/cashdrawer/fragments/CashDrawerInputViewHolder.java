/*
 * Binds the input controls of a cash drawer entry screen: an amount field, an optional reason
 * spinner, optional balance figures and an action button. On large screens the amount is entered
 * on an AmountKeypad. There the action is offered in the parent CashDrawerFragment's option menu,
 * positioned by the keypad's width. On small screens the soft keyboard and the on-screen button
 * are used instead. Change reasons load asynchronously from two data manager queries, are merged
 * and filtered, then fill the spinner in the same order as changeReasons, so a spinner position
 * indexes that list.
 */
package com.ixtavex.ypos.terminal.cashdrawer.fragments;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.ui.ViewUtils;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.CollectionUtils;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.common.views.AmountKeypad;
import com.ixtavex.ypos.terminal.core.TerminalDataManager;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.models.CashDrawerInfo;
import com.ixtavex.ypos.terminal.core.models.ChangeReason;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CashDrawerInputViewHolder {

    /**
     * Static, so a keypad width measured by one holder is reused by every later holder in the
     * process; 0 means not yet measured.
     */
    private static int cachedWidth;

    public final EditText amountField;
    public final Spinner reasonSpinner;
    public final TextView reasonLabel;

    public TextView leftLabel;
    public TextView rightLabel;
    public TextView leftValue;
    public TextView rightValue;
    public final View balanceContainer;
    public final View balanceSpacer;
    private final TextInputLayout amountLayout;
    private final Button actionButton;
    private final String logTag;
    /**
     * Stays null until reasons load, and is not set when the loaded list is empty;
     * getSelectedReasonId returns null in both cases.
     */
    public List<ChangeReason> changeReasons;
    private final View rootView;
    private final BaseFragment fragment;
    /**
     * Set only on large screens, together with numPadView; on small screens both stay null, so
     * code using them first checks the screen size.
     */
    private ViewGroup numPad;
    private AmountKeypad numPadView;

    /**
     * mode chooses the first reason query and which transfer reasons are kept; showCalculated asks
     * for balances on small screens only. Every subscription is registered on the fragment through
     * addSub.
     */
    public CashDrawerInputViewHolder(View rootView, boolean isCdReasonsVisible, BaseFragment fragment, boolean showCalculated, int mode) {
        logTag = "CashDrawerInputViewHolder";
        this.fragment = fragment;

        actionButton = (Button) rootView.findViewById(R.id.action_button);
        amountField = (EditText) rootView.findViewById(R.id.edit_text_amount);

        amountLayout = (TextInputLayout) rootView.findViewById(R.id.textInputLayout);

        reasonSpinner = (Spinner) rootView.findViewById(R.id.reason_spinner);
        reasonLabel = (TextView) rootView.findViewById(R.id.reason_spinner_label);

        balanceContainer = rootView.findViewById(R.id.balance_container);
        balanceSpacer = rootView.findViewById(R.id.balance_spacer);

        if (DeviceUtils.isLargeScreen()) {
            amountLayout.setHintAnimationEnabled(false);
            amountField.setText(Formatter.formatAmount(BigDecimal.ZERO));

            numPad = (ViewGroup) rootView.findViewById(R.id.num_pad);
            numPadView = new AmountKeypad(numPad);
            numPadView.attachTo(amountField);
            numPadView.setDisplayProvider(() -> getAmountField());
            numPadView.setAmountCallback((amount, value) -> onNumPadInput(amount, value));
            // Lays out and redraws the keypad again 100 ms after it is attached to the field.
            ThreadUtils.runDelayed(() -> refreshNumPad(), 100);

        } else if (!DeviceUtils.isLargeScreen() && showCalculated) {
            leftLabel = rootView.findViewById(R.id.left_label);
            rightLabel = rootView.findViewById(R.id.right_label);
            leftValue = rootView.findViewById(R.id.left_value);
            rightValue = rootView.findViewById(R.id.right_value);

            // The left value shows the calculated balance and the right value the recorded
            // balance; a failed load is only logged, leaving both values as laid out.
            fragment.addSub(PosAccount.getSession().getCashDrawerManager().getDrawerInfo().subscribe(
                d -> showBalances(d), AppLogger::logException
            ));
        } else {
            ViewUtils.setGone(balanceContainer);
            ViewUtils.setInvisible(balanceSpacer);
        }

        if (!isCdReasonsVisible) {
            ViewUtils.setGone(reasonLabel);
            ViewUtils.setGone(reasonSpinner);
        } else {
            ArrayAdapter<String> spinnerAdapter =
                    new ArrayAdapter(rootView.getContext(),
                                     R.layout.simple_dropdown_item_1line_medium
                    );

            reasonSpinner.setAdapter(spinnerAdapter);
            reasonSpinner.setSelection(0);

            final TerminalDataManager dataManager = PosAccount.getSession().getDataManager();

            // Both queries must succeed before the spinner fills. The first passes mode with the
            // value 4 added, so mode 1 becomes 5 and mode 2 becomes 6; the second uses fixed
            // arguments. A failure in either is logged and shown in an error dialog.
            fragment.addSub(rx.Single.zip(
                dataManager.getChangeReasons(mode | 4, false),
                dataManager.getChangeReasons(36, true), (modeReasons, transferReasons) -> filterReasons(mode, modeReasons, transferReasons))
                .subscribe(r -> populateReasons(spinnerAdapter, r), e -> reportError(e)));
        }

        // Pressing Done on the keyboard clicks the action button, so an amount can be submitted
        // from the keyboard.
        amountField.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));

        this.rootView = rootView;

        // On large screens numPadView is set by this point. When the keypad has no display yet,
        // the touch listener stored on the field is fired after 64 ms.
        if (!DeviceUtils.isLargeScreen()) {
            fragment.showKeyboard(amountField);
        } else if (numPadView.getDisplay() == null) {
            ThreadUtils.runDelayed(() -> performAmountTouch(), 64);
        }
    }

    private EditText getAmountField() {
        return amountField;
    }

    private static void onNumPadInput(EditText field, BigDecimal amount) {

    }

    private void refreshNumPad() {
        numPad.requestLayout();
        numPad.postInvalidate();
    }

    private void showBalances(CashDrawerInfo drawerInfo) {
        leftValue.setText(Formatter.formatAmount(drawerInfo.calculatedBalance));
        rightValue.setText(Formatter.formatAmount(drawerInfo.balance));
    }

    /**
     * Null lists count as empty. Bit 1 of mode keeps TransferCashIn from transferReasons and bit 2 keeps
     * TransferCashOut, so mode 3 keeps both. Hidden reasons are then dropped from the merged list.
     */
    private List filterReasons(int mode, List modeReasons, List transferReasons) {
        List reasons = new ArrayList();
        if (modeReasons != null) {
            reasons.addAll(modeReasons);
        }
        if (transferReasons != null) {
            Iterator<ChangeReason> i = transferReasons.iterator();
            while (i.hasNext()) {
                ChangeReason reason = i.next();
                if ((mode & 1) == 1 &&
                    reason.internalReasonType == ChangeReason.InternalReasonType.TransferCashIn ||
                    (mode & 2) == 2 &&
                        reason.internalReasonType == ChangeReason.InternalReasonType.TransferCashOut) {
                    reasons.add(reason);
                }
            }
        }

        // Hidden reasons are gathered first and removed afterwards, because removing from the list
        // while the for-each loop walks it would throw ConcurrentModificationException.
        List<ChangeReason> toRemove = new ArrayList<ChangeReason>();
        for (ChangeReason reason : (List<ChangeReason>) reasons) {
            if (reason.shouldBeHidden()) {
                toRemove.add(reason);
            }
        }
        reasons.removeAll(toRemove);

        return reasons;
    }

    /**
     * A null or empty result shows an error dialog and leaves changeReasons and the spinner
     * unchanged. Otherwise names are added in list order, keeping spinner positions aligned with
     * changeReasons.
     */
    private void populateReasons(ArrayAdapter<String> spinnerAdapter, List data) {

        if (CollectionUtils.isEmptyCollection(data)) {
            ErrorHandler.createErrorDialog(new PosFailThrowable("Empty cash drawer reasons!"));
            return;
        }

        changeReasons = data;

        for (ChangeReason reason : (List<ChangeReason>) data) {
            spinnerAdapter.add(reason.getLocalizedName());
        }
        spinnerAdapter.notifyDataSetChanged();
    }

    private static void reportError(Throwable e) {
        AppLogger.logException(e);
        ErrorHandler.createErrorDialog(e);
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        if (actionId == EditorInfo.IME_ACTION_DONE) {

            if (actionButton != null) {
                actionButton.performClick();
                return true;
            }
        }
        return false;
    }

    /**
     * Fires the OnTouchListener kept in the amount field's tag, passing a null MotionEvent; with
     * no tag nothing happens.
     */
    private void performAmountTouch() {

        if (amountField != null) {
            View.OnTouchListener l = (View.OnTouchListener) amountField.getTag();
            if (l != null) {
                l.onTouch(amountField, null);
            }
        }
    }

    /**
     * Parses the field text as a double: empty text gives 0. Text that Double.valueOf rejects is
     * logged, shown as an error toast and also gives 0, so callers see a failed parse as zero.
     * Example: "12.50" gives 12.5.
     */
    public double getAmount() {
        try {
            String amountString = amountField.getText().toString();
            if (TextUtils.isEmpty(amountString)) {
                return 0;
            }

            return Double.valueOf(amountString);
        } catch (Exception e) {
            AppLogger.logException(e);
            Toaster.show(rootView.getContext(), R.string.error);
            return 0;
        }
    }

    /**
     * Uses the spinner's selected position as an index into changeReasons, which relies on
     * populateReasons adding names in list order.
     */
    public String getSelectedReasonId() {
        if (CollectionUtils.isEmptyCollection(changeReasons)) {
            return null;
        }

        return changeReasons.get(reasonSpinner.getSelectedItemPosition()).reasonId;
    }

    /**
     * Large screens show the action in the parent's option menu, offset by the keypad width. When
     * no width is known yet, a layout listener waits for a positive width, caches it in the static
     * field and calls again. Small screens put the label and listener on the button, and a missing
     * button is only logged.
     */
    public void setActionButton(final int resId, final View.OnClickListener action) {

        if (DeviceUtils.isLargeScreen()) {

            if (cachedWidth == 0 && numPad.getMeasuredWidth() <= 0) {
                // Wait until the num pad has a width before showing the menu.
                numPad.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
                        cachedWidth = numPad.getMeasuredWidth();
                        if (cachedWidth > 0) {
                            numPad.removeOnLayoutChangeListener(this);
                            setActionButton(resId, action);
                        }
                    }
                });
            } else {
                if (cachedWidth == 0) {
                    cachedWidth = numPad.getMeasuredWidth();
                }
                getCashDrawerFragment().showActionMenu(resId, action, cachedWidth);
            }
            return;
        }

        if (actionButton != null) {
            actionButton.setText(resId);
            actionButton.setOnClickListener(action);
        } else {
            AppLogger.logException(new PosFailThrowable("Strange null action button in " + logTag));
        }
    }

    /**
     * Large-screen actions reach the parent through this cast, so the holder's fragment is
     * expected to be a child of CashDrawerFragment.
     */
    private CashDrawerFragment getCashDrawerFragment() {
        return (CashDrawerFragment) fragment.getParentFragment();
    }
}
