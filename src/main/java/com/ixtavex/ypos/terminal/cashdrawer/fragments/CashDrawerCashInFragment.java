/*
 * Screen that takes an amount and a selected reason and records them as a cash-in. A flag in the
 * arguments marks whether it was opened at shift start. That flag changes the last value given to
 * the input panel and where a successful cash-in leads: the start screen if the flag is set, the
 * summary otherwise. Errors hide the progress switcher and show a fail dialog.
 */
package com.ixtavex.ypos.terminal.cashdrawer.fragments;

import android.os.Bundle;
import android.view.View;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.core.errors.PosFail;

public class CashDrawerCashInFragment extends CashDrawerBaseFragment {
    /**
     * Argument key for the start-of-shift flag. newInstance writes it, and onViewCreated reads it
     * with a default of false.
     */
    private static final String EXTRA_IS_ON_START_SHIFT = "EXTRA_IS_ON_START_SHIFT";
    private boolean onStartShift;
    private CashDrawerInputViewHolder inputPanel;

    public static BaseFragment newInstance(boolean onStartShift) {
        BaseFragment fragment = new CashDrawerCashInFragment();
        Bundle args = new Bundle();
        args.putInt("layoutIdArg", R.layout.cashdrawer_f_input);
        args.putBoolean(EXTRA_IS_ON_START_SHIFT, onStartShift);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        setTitleRes(R.string.cash_in);

        // The flag is read here, before the panel is built, because the panel's last argument
        // depends on it.
        onStartShift = getArguments().getBoolean(EXTRA_IS_ON_START_SHIFT, false);
        // Last argument traced: 32 when opened at shift start, otherwise 1. The second argument is
        // true here, as on the cash-out screen, while the tips and withdraw screens pass false.
        inputPanel = new CashDrawerInputViewHolder(v, true, this, false, onStartShift ? 32 : 1);
        inputPanel.setActionButton(R.string.cash_in, (clickedView) -> onActionClick(clickedView));
    }

    private void onActionClick(View v) {
        if (!analytics.isTracked("actionButton"))
            return;

        stateSwitcher.show();

        final double amount = inputPanel.getAmount();
        addSub(PosAccount.getSession().getState()
                .cashIn(amount, inputPanel.getSelectedReasonId())
                .doOnSuccess(result -> trackEvent("actionButton"))
                .subscribe((result) -> onSuccess(result), (e) -> showError(e))
        );
    }

    private void trackEvent(String event) {
        analytics.track(event);
    }

    private void onSuccess(Object result) {
        // Uses the field set in onViewCreated. A start-of-shift cash-in goes to the start screen
        // instead of the summary.
        if (onStartShift) {
            getMainActivity().showStartScreen();
        } else {
            showSummary();
        }
    }

    private void showError(Throwable e) {
        stateSwitcher.hide();
        ErrorHandler.createFailDialog(PosFail.fromThrowable(e), getActivity());
    }

    @Override
    public String getLogTag() {
        return "CashDrawerCashInFragment";
    }
}
