/*
 * Screen that takes an amount and sends it as a bank withdrawal through the session's cash drawer
 * state. The input panel's button calls onActionClick, which shows the progress switcher, reads
 * the amount and subscribes to bankWithdraw. A success tracks the actionButton event and opens the
 * summary. A failure hides the switcher and shows a fail dialog built from the error.
 */
package com.ixtavex.ypos.terminal.cashdrawer.fragments;

import android.os.Bundle;
import android.view.View;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.core.errors.PosFail;

public class CashDrawerBankWithdrawFragment extends CashDrawerBaseFragment {
    private CashDrawerInputViewHolder inputPanel;

    /**
     * Stores the shared input layout id under layoutIdArg. No other arguments are passed.
     */
    public static BaseFragment newInstance() {
        BaseFragment fragment = new CashDrawerBankWithdrawFragment();
        Bundle args = new Bundle();
        args.putInt("layoutIdArg", R.layout.cashdrawer_f_input);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        setTitleRes(R.string.bank_withdraw);

        inputPanel = new CashDrawerInputViewHolder(v, false, this, false, 0);
        inputPanel.setActionButton(R.string.bank_withdraw, (clickedView) -> onActionClick(clickedView));
    }

    private void onActionClick(View v) {
        // Returns at once unless analytics reports actionButton as tracked. Only then is the
        // switcher shown and the request made.
        if (!analytics.isTracked("actionButton"))
            return;

        stateSwitcher.show();

        final double amount = inputPanel.getAmount();
        // The amount is read when the button is clicked, not when the view is set up. The
        // subscription is kept through addSub.
        addSub(PosAccount.getSession().getState()
                .bankWithdraw(amount)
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
        return "CashDrawerBankWithdrawFragment";
    }
}
