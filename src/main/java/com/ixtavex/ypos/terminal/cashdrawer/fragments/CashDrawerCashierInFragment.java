/*
 * Screen that takes an amount and records a cashier-in through the session's cash drawer state,
 * passing false as the second argument to cashierIn. The button calls onActionClick, which shows
 * the progress switcher and subscribes. Success tracks the actionButton event and calls
 * setLoading(true) rather than moving to another screen. Failure hides the switcher and shows a
 * fail dialog.
 */
package com.ixtavex.ypos.terminal.cashdrawer.fragments;

import android.os.Bundle;
import android.view.View;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.core.errors.PosFail;

public class CashDrawerCashierInFragment extends CashDrawerBaseFragment {
    private CashDrawerInputViewHolder inputPanel;

    public static BaseFragment newInstance() {
        BaseFragment fragment = new CashDrawerCashierInFragment();
        Bundle args = new Bundle();
        args.putInt("layoutIdArg", R.layout.cashdrawer_f_input);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        setTitleRes(R.string.cashier_in);

        // The fourth argument is true here, as on the cashier-out screen, and the last is 0. The
        // cash-in and cash-out screens pass false and a nonzero value.
        inputPanel = new CashDrawerInputViewHolder(v, false, this, true, 0);
        inputPanel.setActionButton(R.string.cashier_in, (clickedView) -> onActionClick(clickedView));
    }

    private void onActionClick(View v) {
        if (!analytics.isTracked("actionButton"))
            return;

        stateSwitcher.show();

        final double amount = inputPanel.getAmount();
        addSub(PosAccount.getSession().getState()
                .cashierIn(amount, false)
                .doOnSuccess(result -> trackEvent("actionButton"))
                .subscribe((result) -> onSuccess(result), (e) -> showError(e))
        );
    }

    private void trackEvent(String event) {
        analytics.track(event);
    }

    private void onSuccess(Object result) {
        // Success stays on this screen and only calls setLoading(true). showError is the only path
        // in this class that hides the switcher.
        setLoading(true);
    }

    private void showError(Throwable e) {
        stateSwitcher.hide();
        ErrorHandler.createFailDialog(PosFail.fromThrowable(e), getActivity());
    }

    @Override
    public String getLogTag() {
        return "CashDrawerCashierInFragment";
    }
}
