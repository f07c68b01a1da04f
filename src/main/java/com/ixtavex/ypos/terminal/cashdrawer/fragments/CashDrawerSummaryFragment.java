/*
 * Read-only summary of the cash drawer totals. When the view is created it subscribes to the
 * session state's cash drawer data and then asks the state to refresh. Each CashDrawerInfo that
 * arrives is written into the bound text views by updateViews. The surcharge row is shown only
 * when a build flag is on and a surcharge value exists. Errors are logged and shown in a fail
 * dialog.
 */
package com.ixtavex.ypos.terminal.cashdrawer.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.Clock;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.models.CashDrawerInfo;

public class CashDrawerSummaryFragment extends CashDrawerBaseFragment {
    /**
     * Text views in the summary layout, assigned by the generated binding class and cleared again
     * on unbind.
     */
    @BindView(R.id.current_date)
    TextView currentDate;
    @BindView(R.id.calculated_balance)
    TextView calculatedBalance;
    @BindView(R.id.balance)
    TextView balance;
    @BindView(R.id.cash_sales)
    TextView cashSales;
    @BindView(R.id.refund)
    TextView refund;
    @BindView(R.id.cash_in)
    TextView cashIn;
    @BindView(R.id.cash_out)
    TextView cashOut;
    @BindView(R.id.bank_withdraw)
    TextView bankWithdraw;
    @BindView(R.id.tips)
    TextView tips;
    /**
     * The label and its value are shown or hidden together in updateViews.
     */
    @BindView(R.id.surcharge_label)
    TextView surchargeLabel;
    @BindView(R.id.surcharge)
    TextView surcharge;
    @BindView(R.id.last_cashier_in)
    TextView lastCashierIn;
    @BindView(R.id.last_cashier_out)
    TextView lastCashierOut;
    @BindView(R.id.last_checked_date)
    TextView lastCheckedDate;

    public static BaseFragment newInstance() {
        BaseFragment fragment = new CashDrawerSummaryFragment();
        Bundle args = new Bundle();
        // Uses the summary layout instead of the input layout that the action screens use.
        args.putInt("layoutIdArg", R.layout.cashdrawer_summary_f);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        setTitleRes(R.string.summary);

        // The subscription is made before refresh is called, so this view is already listening
        // when the state is asked to reload. Every emission calls updateViews again.
        addSub(PosAccount.getSession().getState().getCashDrawer().subscribe((data) -> updateViews(data), (e) -> showError(e)));
        PosAccount.getSession().getState().refresh();

        // Only on tablets is the host screen's refreshing indicator turned off here.
        if (DeviceUtils.isTablet())
            getHostScreen().setRefreshing(false);
    }

    private void showError(Throwable e) {
        // The error is logged before the dialog is shown. This screen has no progress switcher to
        // hide.
        AppLogger.logException(e);
        ErrorHandler.createFailDialog(PosFail.fromThrowable(e), getActivity());
    }

    private void updateViews(CashDrawerInfo data) {
        // The header shows the device's current time at each update, not a time taken from the
        // data.
        currentDate.setText(Formatter.formatDateTimeMillis(Clock.nowMillis(), false, false, false));

        calculatedBalance.setText(Formatter.formatAmount(data.calculatedBalance));
        balance.setText(Formatter.formatAmount(data.balance));

        cashSales.setText(Formatter.formatAmount(data.sales));
        refund.setText(Formatter.formatAmount(data.refundTotal));

        cashIn.setText(Formatter.formatAmount(data.cashInTotal));
        cashOut.setText(Formatter.formatAmount(data.cashOutTotal));

        bankWithdraw.setText(Formatter.formatAmount(data.bankWithdrawTotal));
        tips.setText(Formatter.formatAmount(data.tipsTotal));

        // Both conditions must hold for the surcharge row to show. If the flag is off or the
        // surcharge is null, the label and value are set to GONE, so they take no space in the
        // layout.
        if (BuildFlags.isEnabled() && data.surcharge != null) {
            surcharge.setText(Formatter.formatAmount(data.surcharge));
            surcharge.setVisibility(View.VISIBLE);
            surchargeLabel.setVisibility(View.VISIBLE);
        } else {
            surcharge.setVisibility(View.GONE);
            surchargeLabel.setVisibility(View.GONE);
        }

        lastCashierIn.setText(Formatter.formatAmount(data.cashierIn));
        lastCashierOut.setText(Formatter.formatAmount(data.cashierOut));

        // A null last check date becomes 0 millis, so it is formatted as that instant instead of
        // leaving the text empty.
        long lastDate = data.lastCheckDate == null ? 0 : data.lastCheckDate.getMillis();
        lastCheckedDate.setText(Formatter.formatDateTimeMillis(lastDate, false, false, false));
    }

    @Override
    public String getLogTag() {
        return "CashDrawerSummaryFragment";
    }

    /** The cash drawer screen this summary is shown in. */
    private CashDrawerFragment getHostScreen() {
        return getCashDrawerFragment();
    }
}
