/*
 * Screen that takes an amount and records a cashier-out through the session's cash drawer state.
 * The button calls onActionClick, which shows the progress switcher and subscribes to cashierOut.
 * On success the event is tracked, and then startMode decides the next step: finish the hosting
 * activity, or call setLoading(false). Failure hides the switcher and shows a fail dialog.
 */
package com.ixtavex.ypos.terminal.cashdrawer.fragments;

import android.os.Bundle;
import android.view.View;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.core.errors.PosFail;

public class CashDrawerCashierOutFragment extends CashDrawerBaseFragment {
    private CashDrawerInputViewHolder inputPanel;

    public static BaseFragment newInstance() {
        BaseFragment fragment = new CashDrawerCashierOutFragment();
        Bundle args = new Bundle();
        args.putInt("layoutIdArg", R.layout.cashdrawer_f_input);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Sets the title directly on the host activity, where the other screens here call
        // setTitleRes.
        getActivity().setTitle(R.string.cashier_out);

        inputPanel = new CashDrawerInputViewHolder(v, false, this, true, 0);
        inputPanel.setActionButton(R.string.cashier_out, (clickedView) -> onActionClick(clickedView));
    }

    private void onActionClick(View v) {
        if (!analytics.isTracked("actionButton"))
            return;

        stateSwitcher.show();

        final double amount = inputPanel.getAmount();
        addSub(PosAccount.getSession().getState()
                .cashierOut(amount)
                .doOnSuccess(result -> trackEvent("actionButton"))
                .subscribe((result) -> onSuccess(result), (e) -> showError(e))
        );
    }

    private void trackEvent(String event) {
        analytics.track(event);
    }

    private void onSuccess(Object result) {
        // startMode belongs to the base fragment. When it is 2 the whole activity is closed. Any
        // other value keeps the activity open and calls setLoading(false).
        if (startMode == 2)
            getActivity().finish();
        else
            setLoading(false);
    }

    private void showError(Throwable e) {
        stateSwitcher.hide();
        ErrorHandler.createFailDialog(PosFail.fromThrowable(e), getActivity());
    }

    @Override
    public String getLogTag() {
        return "CashDrawerCashierOutFragment";
    }
}
