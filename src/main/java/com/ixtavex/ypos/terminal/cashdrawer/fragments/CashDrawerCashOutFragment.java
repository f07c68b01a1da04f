/*
 * Screen that takes an amount and a selected reason and records them as a cash-out through the
 * session's cash drawer state. The button calls onActionClick, which shows the progress switcher
 * and subscribes to cashOut. Success tracks the event and then opens either the start screen or
 * the summary, depending on an argument. Errors hide the switcher and show a fail dialog.
 */
package com.ixtavex.ypos.terminal.cashdrawer.fragments;

import android.os.Bundle;
import android.view.View;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.core.errors.PosFail;

public class CashDrawerCashOutFragment extends CashDrawerBaseFragment {
    private CashDrawerInputViewHolder inputPanel;

    public static BaseFragment newInstance() {
        BaseFragment fragment = new CashDrawerCashOutFragment();
        Bundle args = new Bundle();
        args.putInt("layoutIdArg", R.layout.cashdrawer_f_input);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        setTitleRes(R.string.cash_out);

        // Built with true as the second argument and a fixed 2 as the last. The panel also
        // supplies the selected reason id used below.
        inputPanel = new CashDrawerInputViewHolder(v, true, this, false, 2);
        inputPanel.setActionButton(R.string.cash_out, (clickedView) -> onActionClick(clickedView));
    }

    private void onActionClick(View v) {
        if (!analytics.isTracked("actionButton"))
            return;

        stateSwitcher.show();

        final double amount = inputPanel.getAmount();
        addSub(PosAccount.getSession().getState()
                .cashOut(amount, inputPanel.getSelectedReasonId())
                .doOnSuccess(result -> trackEvent("actionButton"))
                .subscribe((result) -> onSuccess(result), (e) -> showError(e))
        );
    }

    private void trackEvent(String event) {
        analytics.track(event);
    }

    private void onSuccess(Object result) {
        // newInstance never puts this key, so for arguments built there Bundle.getBoolean returns
        // its default of false and the summary is shown.
        if (getArguments().getBoolean("EXTRA_IS_ON_START_SHIFT"))
            getMainActivity().showStartScreen();
        else
        showSummary();
    }

    private void showError(Throwable e) {
        stateSwitcher.hide();
        ErrorHandler.createFailDialog(PosFail.fromThrowable(e), getActivity());
    }

    @Override
    public String getLogTag() {
        return "CashDrawerCashOutFragment";
    }
}
