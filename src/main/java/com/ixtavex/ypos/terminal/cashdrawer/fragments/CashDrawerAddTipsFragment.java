/*
 * Screen that takes an amount and records it as tips through the session's cash drawer state. Once
 * the view is built, the input panel's button calls onActionClick, which shows the progress
 * switcher, reads the amount and subscribes to addTips. On success the analytics event is tracked
 * and the summary is opened. On failure the switcher is hidden and a fail dialog is shown.
 */
package com.ixtavex.ypos.terminal.cashdrawer.fragments;

import android.os.Bundle;
import android.view.View;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.core.errors.PosFail;

public class CashDrawerAddTipsFragment extends CashDrawerBaseFragment {
    private CashDrawerInputViewHolder inputPanel;

    /**
     * Puts the shared input layout id into the arguments under layoutIdArg, the same key and
     * layout that the other input screens here use.
     */
    public static BaseFragment newInstance() {
        BaseFragment fragment = new CashDrawerAddTipsFragment();
        Bundle args = new Bundle();
        args.putInt("layoutIdArg", R.layout.cashdrawer_f_input);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        setTitleRes(R.string.add_tips);

        inputPanel = new CashDrawerInputViewHolder(v, false, this, false, 0);
        inputPanel.setActionButton(R.string.add_tips, (clickedView) -> onActionClick(clickedView));
    }

    private void onActionClick(View v) {
        // Nothing happens unless analytics reports addTips as tracked. The same key is passed to
        // track after a successful call.
        if (!analytics.isTracked("addTips"))
            return;

        stateSwitcher.show();

        final double amount = inputPanel.getAmount();
        // The subscription goes to addSub so the fragment holds it. doOnSuccess tracks the event
        // before onSuccess opens the summary.
        addSub(PosAccount.getSession().getState()
                .addTips(amount)
                .doOnSuccess(result -> trackEvent("addTips"))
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
        return "CashDrawerAddTipsFragment";
    }
}
