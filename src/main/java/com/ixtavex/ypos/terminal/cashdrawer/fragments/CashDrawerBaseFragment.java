/*
 * Shared base for the cash drawer screens hosted inside a parent CashDrawerFragment. onCreate
 * reads a start mode from the activity's intent. onViewCreated then sets up a loading/content
 * switcher, lays out the toolbar and refreshes the drawer state. Tablets hide the toolbar; phones
 * add a menu button when the start mode is 0. The menu button fetches whether the cashier is open
 * and builds a popup that leaves out the screen already shown, and each entry asks the parent
 * fragment to swap in another screen. ActionTracker throttles repeated action clicks per key.
 */
package com.ixtavex.ypos.terminal.cashdrawer.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.ui.base.DrawerActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.misc.DialogOptions;
import com.ixtavex.ypos.terminal.common.misc.OperationStage;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.Clock;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.UiStateController;
import com.ixtavex.ypos.terminal.common.views.LayoutParamsFactory;
import com.ixtavex.ypos.terminal.core.errors.PosFail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses are told apart with instanceof in onViewCreated and buildMenu, so adding a screen
 * type means revisiting those checks.
 */
public abstract class CashDrawerBaseFragment extends BaseFragment {
    @BindView(R.id.app_toolbar)
    Toolbar toolbar;

    /**
     * Set once in onCreate. It stays 0 when the intent has no extras or no such key, and 0 is the
     * only value for which phones get the menu button.
     */
    protected int startMode;
    protected UiStateController stateSwitcher;
    protected OperationStage subscriptions = new OperationStage();
    /**
     * One tracker per fragment instance, so click times are not shared between screens.
     */
    protected final ActionTracker analytics = new ActionTracker();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The mode comes from the activity's intent, not the fragment arguments, so every screen
        // in the same activity sees the same value.
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null) {
            startMode = bundle.getInt("EXTRA_CASH_DRAWER_START_MODE", 0);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Built only once the view exists, so stateSwitcher is null before onViewCreated.
        stateSwitcher = new UiStateController.Builder()
                .setLoadingView(view.findViewById(R.id.loading_ui))
                .setContentView(view.findViewById(R.id.content_ui))
                .setFadeIn(R.anim.new_fade_in)
                .setFadeOut(R.anim.new_fade_out)
                .build();

        // The toolbar binding is optional, so layouts without app_toolbar skip this. The host
        // activity must be a DrawerActivity or the cast throws.
        if (toolbar != null) {
            ((DrawerActivity) getActivity()).setToolbar(toolbar);
        }
        // On tablets every screen except performance hides its toolbar and pads the root by the
        // status bar height. The performance screen keeps its toolbar, which holds its period
        // selector.
        if (DeviceUtils.isTablet()) {
            if (!(this instanceof CashDrawerPerformanceFragment)) {
                hideToolbar(view, toolbar, view.findViewById(R.id.content_ui_real));
                view.setPadding(0, DeviceUtils.statusBarHeight, 0, 0);
            }
        } else {
            if (toolbar != null && startMode == 0) {
                LinearLayout toolbarArea = toolbar.findViewById(R.id.toolbarArea);
                toolbarArea.setLayoutParams(new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
                View menuButton = LayoutInflater.from(getContext()).inflate(R.layout.toolbar_button_modern, toolbarArea, false);
                menuButton.setOnClickListener(this::loadMenu);
                // An empty area takes the button directly. Otherwise the area's first child must
                // be a FrameLayout (the cast throws if not), and the button is right-aligned
                // inside it.
                if (toolbarArea.getChildCount() == 0) {
                    toolbarArea.addView(menuButton);
                } else {
                    ((FrameLayout) toolbarArea.getChildAt(0)).addView(menuButton, LayoutParamsFactory.create(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
                }
            }
        }

        // Summary and performance skip this refresh of the drawer state; every other screen
        // triggers it when its view is created.
        if (!(this instanceof CashDrawerSummaryFragment ||
                this instanceof CashDrawerPerformanceFragment)) {
            PosAccount.getSession().getCashDrawerState().refresh();
        }
    }

    protected void setLoading(boolean loading) {
        getCashDrawerFragment().setDrawerOpen(loading);
    }

    protected void loadMenu(View anchor) {
        // Waits at most 3 seconds for the cashier status. A timeout arrives as an error and, like
        // any other failure, shows a fail dialog instead of the menu.
        addSub(PosAccount.getSession().getCashDrawerState()
                .getStatus()
                .timeout(3L, TimeUnit.SECONDS)
                .subscribe(cashierOpen -> buildMenu(anchor, cashierOpen), this::showError));
    }

    private void buildMenu(View anchor, Boolean cashierOpen) {
        // Entries leading to the current screen's own type are left out. Example: on the cash-in
        // screen with the cashier open, the menu holds Summary, Cashier out, Cash drawer check,
        // Add tips, Cash out, Performance and Open cash drawer; with the cashier closed it holds
        // Summary and Cashier in.
        List<DialogOptions> options = new ArrayList<>();
        if (!(this instanceof CashDrawerSummaryFragment)) {
            options.add(new DialogOptions(getString(R.string.summary), this::onSummaryClicked));
        }
        if (cashierOpen) {
            if (!(this instanceof CashDrawerCashierOutFragment)) {
                options.add(new DialogOptions(getString(R.string.cashier_out), this::onCashierOutClicked));
            }
            if (!(this instanceof CashDrawerCheckFragment)) {
                options.add(new DialogOptions(getString(R.string.cash_drawer_check), this::onCashDrawerCheckClicked));
            }
            if (!(this instanceof CashDrawerAddTipsFragment)) {
                options.add(new DialogOptions(getString(R.string.add_tips), this::onAddTipsClicked));
            }
            if (!(this instanceof CashDrawerCashInFragment)) {
                options.add(new DialogOptions(getString(R.string.cash_in), this::onCashInClicked));
            }
            if (!(this instanceof CashDrawerCashOutFragment)) {
                options.add(new DialogOptions(getString(R.string.cash_out), this::onCashOutClicked));
            }
            if (!(this instanceof CashDrawerPerformanceFragment)) {
                options.add(new DialogOptions(getString(R.string.performance), this::onPerformanceClicked));
            }
            // Added on every screen while the cashier is open, since no screen class corresponds
            // to it.
            options.add(new DialogOptions(getString(R.string.open_cash_drawer), CashDrawerBaseFragment::onOpenCashDrawerClicked));
        }
        if (!cashierOpen && !(this instanceof CashDrawerCashierInFragment)) {
            options.add(new DialogOptions(getString(R.string.cashier_in), this::onCashierInClicked));
        }
        AlertDialogHelper.showPopupMenu(options, anchor, getContext());
    }

    private void onCashierInClicked(DialogInterface dialog) {
        showFragment(CashDrawerCashierInFragment.newInstance());
    }

    private void onSummaryClicked(DialogInterface dialog) {
        showSummary();
    }

    private void onPerformanceClicked(DialogInterface dialog) {
        showPerformance();
    }

    private void onCashierOutClicked(DialogInterface dialog) {
        showFragment(CashDrawerCashierOutFragment.newInstance());
    }

    private void onCashDrawerCheckClicked(DialogInterface dialog) {
        showFragment(CashDrawerCheckFragment.newInstance());
    }

    private void onAddTipsClicked(DialogInterface dialog) {
        showFragment(CashDrawerAddTipsFragment.newInstance());
    }

    private void onCashInClicked(DialogInterface dialog) {
        showFragment(CashDrawerCashInFragment.newInstance(false));
    }

    private void onCashOutClicked(DialogInterface dialog) {
        showFragment(CashDrawerCashOutFragment.newInstance());
    }

    /**
     * Static because it needs only the session, not the fragment.
     */
    private static void onOpenCashDrawerClicked(DialogInterface dialog) {
        PosAccount.getSession().getCashDrawer().open(true);
    }

    private void showError(Throwable error) {
        // Any throwable, timeouts included, is converted to a PosFail before it is shown.
        ErrorHandler.createFailDialog(PosFail.fromThrowable(error), getContext());
    }

    @Override
    public String getLogTag() {
        return "CashDrawerBaseFragment";
    }

    /**
     * Assumes the parent fragment is a CashDrawerFragment: the cast throws otherwise, and the
     * result is null when there is no parent.
     */
    protected CashDrawerFragment getCashDrawerFragment() {
        return (CashDrawerFragment) getParentFragment();
    }

    protected void showSummary() {
        showFragment(CashDrawerSummaryFragment.newInstance());
    }

    /**
     * Phones only. Tablets hide the toolbar on most screens, so the activity title is left
     * unchanged there.
     */
    protected void setTitleRes(int titleId) {
        if (DeviceUtils.isTablet()) {
            return;
        }
        getActivity().setTitle(titleId);
    }

    protected void showPerformance() {
        showFragment(CashDrawerPerformanceFragment.newInstance());
    }

    /**
     * All navigation goes through the parent fragment, which owns the screen swap.
     */
    private void showFragment(BaseFragment fragment) {
        getCashDrawerFragment().showFragment(fragment);
    }

    /**
     * The action buttons' clicks: a key is let through again one second after its last click, so a
     * double tap sends one request; a completed request is logged under its key.
     */
    protected static class ActionTracker {
        /**
         * Last accepted click time per key, in Clock milliseconds; entries are never removed.
         */
        private final java.util.Map<String, Long> lastClick = new java.util.HashMap<>();

        /**
         * Example: clicks at 0 ms and 1200 ms pass, and one at 600 ms is refused. A refused click
         * does not move the stored time, so the window counts from the last accepted click. A gap
         * of exactly 1000 ms passes.
         */
        boolean isTracked(String key) {
            long now = Clock.nowMillis();
            Long last = lastClick.get(key);
            if (last != null && now - last < 1000) {
                return false;
            }
            lastClick.put(key, now);
            return true;
        }

        void track(String key) {
            AppLogger.logDebug("CashDrawer", key + " done");
        }
    }
}
