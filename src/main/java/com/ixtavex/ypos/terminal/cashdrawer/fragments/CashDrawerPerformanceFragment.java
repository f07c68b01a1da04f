/*
 * Lists cash drawer history entries in a swipe-to-refresh list filtered by a saved time period.
 * onViewCreated runs the base setup first, then wires the adapter and refresh controller and adds
 * a period selector to the toolbar. On tablets it also opens the side menu after a short delay.
 * Picking a period updates and saves the filter, reloads the adapter and relabels the selector.
 * Tapping an entry calls showItemOptions, which highlights it and offers open, print and send, as
 * a side menu on tablets or a dialog on phones.
 */
package com.ixtavex.ypos.terminal.cashdrawer.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.cashdrawer.adapters.PerformanceAdapter;
import com.ixtavex.ypos.terminal.common.misc.ActionDialog;
import com.ixtavex.ypos.terminal.common.misc.DialogOptions;
import com.ixtavex.ypos.terminal.common.util.IntentHelper;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.views.LayoutParamsFactory;
import com.ixtavex.ypos.terminal.common.views.refresh.SwipeRefreshController;
import com.ixtavex.ypos.terminal.core.models.CashDrawerItem;
import com.ixtavex.ypos.terminal.core.models.CashDrawerItemsFilterWrapper;
import com.ixtavex.ypos.terminal.core.models.ReportTypeKt;
import com.ixtavex.ypos.terminal.core.models.TimePeriod;
import com.ixtavex.ypos.terminal.order.EmailReportDialog;

import java.util.ArrayList;
import java.util.List;

public class CashDrawerPerformanceFragment extends CashDrawerBaseFragment {

    private CashDrawerItemsFilterWrapper filter;

    /**
     * The layout resource travels in the arguments under layoutIdArg rather than being inflated
     * here.
     */
    public static BaseFragment newInstance() {
        Bundle arguments = new Bundle();
        CashDrawerPerformanceFragment fragment = new CashDrawerPerformanceFragment();
        arguments.putInt("layoutIdArg", R.layout.cashdrawer_performance_f);
        fragment.setArguments(arguments);
        return fragment;
    }

    private PerformanceAdapter adapter;

    @BindView(R.id.performance_swipe_refresh)
    SwipeRefreshLayout swipeRefresh;
    @BindView(R.id.performance_rv)
    RecyclerView recyclerView;

    private SwipeRefreshController swipeRefreshController;
    private TextView timePeriodText;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new PerformanceAdapter(this);

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext(),
                LinearLayoutManager.VERTICAL,
                false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // One controller drives the pull gesture and is also handed to the adapter.
        swipeRefreshController = new SwipeRefreshController(swipeRefresh);
        adapter.setSwipeRefreshController(swipeRefreshController);

        swipeRefreshController.setProgressOffset(0);
        swipeRefreshController.setColorSchemeResources(android.R.color.holo_red_dark, R.color.colorAccent, R.color.accent, R.color.text_secondary);

        // Tapping the toolbar returns the list to its top with a fade.
        toolbar.setOnClickListener(this::fadeOutList);

        if (DeviceUtils.isTablet()) {
            // The cast requires the swipe layout's parent to be a FrameLayout. The top margin
            // leaves room for the tablet table header.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) swipeRefresh.getLayoutParams();
            layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.tablet_table_header_height_with_toolbar);
            swipeRefresh.setLayoutParams(layoutParams);
            getCashDrawerFragment().showCloseMenu(true);
            // After 96 ms the tablet side menu is filled with its default, no-item options.
            ThreadUtils.runDelayed(this::showDefaultItemOptionsDelayed, 96);
        }

        if (toolbar != null) {
            LinearLayout toolbarArea = toolbar.findViewById(R.id.toolbarArea);
            // Full width here, where the base class uses wrap content. The period selector goes in
            // at index 0, ahead of any menu button the base class already added.
            toolbarArea.setLayoutParams(new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
            ViewGroup toolbarView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.cashdrawer_v_toolbar, toolbarArea, false);
            toolbarArea.addView(toolbarView, 0, LayoutParamsFactory.createWithGravity(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT));
            timePeriodText = toolbarView.findViewById(R.id.time_period);
            timePeriodText.setOnClickListener(this::showTimePeriodMenu);
            updateTimePeriodLabel();
        }
    }

    private void fadeOutList(View view) {
        // At the top there is nothing to do. Otherwise the list fades out over 100 ms, jumps to
        // position 0 and fades back in over 100 ms, so the jump is never seen scrolling.
        if (recyclerView.computeVerticalScrollOffset() == 0) return;
        recyclerView.animate()
                .alpha(0)
                .withEndAction(this::scrollToTopAndFadeIn)
                .setDuration(100)
                .setInterpolator(new AccelerateInterpolator())
                .start();
    }

    private void scrollToTopAndFadeIn() {
        recyclerView.scrollToPosition(0);
        recyclerView.animate()
                .alpha(1)
                .setDuration(100)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    private void showDefaultItemOptionsDelayed() {
        showItemOptions(null);
    }

    private void updateTimePeriodLabel() {
        timePeriodText.setText(getFilter().timePeriod.locResId);
    }

    /**
     * Every period except CUSTOM becomes an entry, in enum order, and each entry captures its own
     * value for applyTimePeriod.
     */
    private void showTimePeriodMenu(View anchor) {
        List<DialogOptions> options = new ArrayList<>();
        TimePeriod[] values = TimePeriod.values();
        for (int i = 0; i < values.length; i++) {
            TimePeriod value = values[i];
            switch (value) {
                case CUSTOM:
                    break;
                default:
                    options.add(new DialogOptions(getString(value.locResId), null, 0, (dialog) -> applyTimePeriod(value, dialog)));
                    break;
            }
        }
        AlertDialogHelper.showPopupMenu(options, anchor, getActivity());
    }

    private void applyTimePeriod(TimePeriod value, DialogInterface dialog) {
        // The filter is saved through saveInstance before the adapter reloads, and the label is
        // updated last from the same filter.
        getFilter().applyTimePeriod(value);
        getFilter().saveInstance();
        adapter.refresh();
        updateTimePeriodLabel();
    }

    @Override
    public void onStart() {
        super.onStart();
        adapter.reloadIfEmpty();
    }

    @Override
    public String getLogTag() {
        return "CashDrawerPerformanceFragment";
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void onReset() {

    }

    public CashDrawerItemsFilterWrapper getFilter() {
        // Loaded lazily from the saved instance on first use, then kept for this fragment's
        // lifetime.
        if (filter == null) {
            filter = CashDrawerItemsFilterWrapper.savedInstance();
        }
        return filter;
    }

    public void showDefaultItemOptions() {
        showItemOptions(null);
    }

    public void showItemOptions(CashDrawerItem item) {
        boolean isTablet = DeviceUtils.isTablet();
        // A null item means no selection. Tablets clear the highlight and show a lone Open report
        // entry whose handler does nothing; phones show nothing.
        if (item == null) {
            if (isTablet) {
                adapter.setSelectedId(null);
                List<DialogOptions> options = new ArrayList<>();
                options.add(new DialogOptions(getString(R.string.open_report),
                        null,
                        R.drawable.ic_open_report_bp,
                        CashDrawerPerformanceFragment::onCashierInClicked,
                        false));
                getCashDrawerFragment().showMenu(options);
            }
            return;
        }
        adapter.setSelectedId(item.id);
        List<DialogOptions> options = new ArrayList<>();
        // The last flag on each entry is true only for X, Z and sales-by-menu-items reports.
        boolean beaming = item.activity == CashDrawerItem.CashDrawerAct.XReport ||
                item.activity == CashDrawerItem.CashDrawerAct.ZReport ||
                item.activity == CashDrawerItem.CashDrawerAct.SalesByMenuItemsReport;
        options.add(new DialogOptions(getString(R.string.open_report),
                null,
                isTablet ? R.drawable.ic_open_report_bp : R.drawable.ic_open_report,
                (dialog) -> openReport(item, dialog), beaming));
        options.add(new DialogOptions(getString(R.string.print),
                null,
                isTablet ? R.drawable.ic_print_bp : R.drawable.ic_print_18,
                (dialog) -> printItem(item, dialog), beaming));
        options.add(new DialogOptions(getString(R.string.send),
                null,
                DeviceUtils.isTablet() ? R.drawable.ic_send_bp : R.drawable.ic_send,
                (dialog) -> sendReport(item, dialog), beaming));
        if (isTablet) {
            getCashDrawerFragment().showMenu(options);
        } else {
            // Phones get a cancelable dialog whose dismissal clears the highlight set above.
            ActionDialog dialog1 = new ActionDialog.ActionDialogBuilder(getContext())
                    .setItems(options, null)
                    .setCancelable(true);
            dialog1.setListener(new ActionDialog.ActionDialogListener() {
                @Override
                public void onDismiss() {
                    adapter.setSelectedId(null);
                }
            });
            processDialog(dialog1);
            dialog1.show();
        }
    }

    private void openReport(CashDrawerItem item, DialogInterface dialog) {
        IntentHelper.startReports(getActivity(), item);
    }

    private static void printItem(CashDrawerItem item, DialogInterface dialog) {
        PosAccount.getSession().getCashDrawer().print(item);
    }

    private void sendReport(CashDrawerItem item, DialogInterface dialog) {
        // The report type is derived from the entry's activity through ReportTypeKt.toReportType.
        new EmailReportDialog(this)
                .setReport(item.id, ReportTypeKt.toReportType(item.activity))
                .show();
    }

    private static void onCashierInClicked(DialogInterface dialog) {

    }

    // True when fewer than 10 positions separate the two values.
    public boolean isSmallRange(int position, int itemCount) {
        // Example: position 95 of 100 gives 5, so true; position 80 gives 20, so false. A position
        // beyond itemCount gives a negative difference, also true.
        return itemCount - position < 10;
    }
}
