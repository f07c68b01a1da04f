/*
 * Screen that takes a counted amount and submits it as a cash drawer check through the session's
 * state. The button calls onActionClick, which shows the progress switcher, reads the amount and
 * subscribes to check. Success tracks the actionButton event and opens the summary. Failure hides
 * the switcher and shows a fail dialog built from the error.
 */
package com.ixtavex.ypos.terminal.cashdrawer.fragments;

import android.os.Bundle;
import android.view.View;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.core.errors.PosFail;

public class CashDrawerCheckFragment extends CashDrawerBaseFragment {
    private CashDrawerInputViewHolder inputPanel;

    public static BaseFragment newInstance() {
        BaseFragment fragment = new CashDrawerCheckFragment();
        Bundle args = new Bundle();
        args.putInt("layoutIdArg", R.layout.cashdrawer_f_input);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        setTitleRes(R.string.cash_drawer_check);

        // Second and fourth arguments are false, and the last is 1, the same value the cash-in
        // screen uses when not opened at shift start.
        inputPanel = new CashDrawerInputViewHolder(v, false, this, false, 1);
        inputPanel.setActionButton(R.string.cash_drawer_check, (clickedView) -> onActionClick(clickedView));
    }

    private void onActionClick(View v) {
        if (!analytics.isTracked("actionButton"))
            return;

        stateSwitcher.show();

        final double amount = inputPanel.getAmount();
        // check receives only the amount read at click time. The result itself is not used;
        // onSuccess just opens the summary.
        addSub(PosAccount.getSession().getState()
                .check(amount)
                .doOnSuccess(result -> trackEvent("actionButton"))
                .subscribe((result) -> onSuccess(result), (e) -> showError(e))
        );
    }

    private void trackEvent(String event) {
        analytics.track(event);
    }

    private void onSuccess(Object result) {
        showSummary();
    }

    private void showError(Throwable e) {
        stateSwitcher.hide();
        ErrorHandler.createFailDialog(PosFail.fromThrowable(e), getActivity());
    }

    @Override
    public String getLogTag() {
        return "CashDrawerCheckFragment";
    }
}
