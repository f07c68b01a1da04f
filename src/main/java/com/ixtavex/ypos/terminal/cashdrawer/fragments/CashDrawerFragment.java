/*
 * Hosts the cash drawer screens once the current employee is confirmed to have cash register
 * access. It fills a right pane (large screens only) and a center pane chosen from the start mode
 * in its arguments. The drawer's state lives in drawerOpen, which is null until known. It is set
 * by the start mode, by the status from the cash drawer manager, by a status error (false) or by
 * setDrawerOpen. Child screens switch the center pane through showFragment and its named wrappers.
 * showActionMenu and showCloseMenu build the activity's option menus, sized from the right pane's
 * measured width.
 */
package com.ixtavex.ypos.terminal.cashdrawer.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentTransaction;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment2;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.misc.DialogOptions;
import com.ixtavex.ypos.terminal.common.misc.DialogExtras;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.views.LayoutParamsFactory;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.models.Employee;
import com.ixtavex.ypos.terminal.core.models.FrontEndFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CashDrawerFragment extends BaseFragment2 {

    /**
     * Created by showError the first time it runs and reused afterwards, so later errors replace
     * the text instead of adding more views.
     */
    private TextView errorView;
    /**
     * Log tag of the screen in the center pane; it is also the fragment tag when the first screen
     * is added, and callers read it through getCurrentTag.
     */
    private String currentTag;
    /**
     * 0 unless the arguments carry a mode; createModeFragment gives 1, 2 and 3 their own screens.
     */
    private int startMode;
    /**
     * Null until known; the menu checks and updatePerformanceFragment treat null as not open,
     * while createModeFragment picks cashier-in only for an explicit false.
     */
    private Boolean drawerOpen;

    /**
     * The layout id and start mode travel in the arguments bundle, so they are kept when the
     * fragment is recreated; onViewCreated reads the mode back with 0 as its default.
     */
    public static CashDrawerFragment newInstance(int startMode) {
        CashDrawerFragment fragment = new CashDrawerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("layoutIdArg", R.layout.cashdrawer_f);
        bundle.putInt("EXTRA_CASH_DRAWER_START_MODE", startMode);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public String getLogTag(){
        return "CashDrawerFragment";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        view.setPadding(0, 0, 0, 0);

        Bundle arguments = getArguments();
        startMode = arguments.getInt("EXTRA_CASH_DRAWER_START_MODE", 0);

        // Content is built only after the current employee arrives; an employee without
        // CashRegisterAccess, or a failed lookup, gets the error view instead.
        addSub(PosAccount.getSession().getDataManager().getCurrentEmployee().subscribe(
            emp -> checkCashRegisterAccess(emp),
            throwable -> showError(throwable)
        ));
    }

    private void checkCashRegisterAccess(Employee emp) {
        if (!emp.hasFeature(FrontEndFeature.CashRegisterAccess)) {
            showError(new PosFailThrowable(PosFailType.PERMISSION_DENIED_ACCESS_CASH_DRAWER));
            return;
        }

        showCashDrawerContent();
    }

    /**
     * Logs the failure and shows its display text in a view added to the center pane; when the
     * layout has no center pane it falls back to an error dialog and returns before the toolbar
     * refresh.
     */
    private void showError(Throwable throwable){

        AppLogger.logException(throwable);
        if (errorView == null) {

            ViewGroup container = (ViewGroup) getView().findViewById(R.id.center_pane);
            if (container == null) {
                ErrorHandler.createErrorDialog(throwable);
                return;
            }

            errorView = new AppCompatTextView(getActivity());
            errorView.setTextAppearance(getActivity(), R.style.TextAppearance_Default_Light_XLarge_24);
            errorView.setLines(5);
            errorView.setGravity(Gravity.CENTER);
            container.addView(errorView, LayoutParamsFactory.create(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        errorView.setText(ErrorHandler.describeError(throwable, this).getDisplayText());

        getBaseActivity().refreshToolbar();
    }

    /**
     * Refreshes the cash drawer manager, then builds both panes; on small screens no right pane is
     * added, so the right-pane lookups below return null and are skipped.
     */
    public void showCashDrawerContent() {
        PosAccount.getSession().getCashDrawerManager().refresh();

        FragmentTransaction tx = getChildFragmentManager()
                .beginTransaction();

        if (DeviceUtils.isLargeScreen()) {
            tx.replace(R.id.right_pane, CashDrawerRightFragment.newInstance(), "CashDrawerRightFragment");
        }

        // Committed now: the drawer's status may answer at once, and it goes to the right pane.
        tx.commitNowAllowingStateLoss();

        // Asked before the center pane is chosen: a status known at once picks it (a closed drawer
        // starts on cashier-in), so no performance screen opens only to be replaced.
        loadDrawerStatus();

        BaseFragment modeFragment = createModeFragment();
        currentTag = modeFragment.getLogTag();

        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.center_pane, modeFragment, currentTag)
                .commitNowAllowingStateLoss();

        // The right pane's rows, bound on the status, mark the screen now shown.
        CashDrawerRightFragment rightFragment = getRightFragment();
        if (rightFragment != null) {
            rightFragment.clearItems();
        }
    }

    /**
     * Does nothing when the device disables drawer status, leaving drawerOpen as the start mode
     * left it. The 3-second timeout on the main thread turns an unanswered request into an error,
     * which onDrawerStatusError treats as a closed drawer.
     */
    private void loadDrawerStatus() {
        if (DeviceUtils.isDrawerStatusDisabled()) return;

        addSub(PosAccount.getSession().getCashDrawerManager()
                .loadDrawerStatus().timeout(3L, TimeUnit.SECONDS, rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(b -> applyDrawerStatus(b), e -> onDrawerStatusError(e)));
    }

    /**
     * Stores the answer, sets the right pane's flag from it, and for a closed drawer moves a shown
     * performance screen to cashier-in.
     */
    private void applyDrawerStatus(Boolean drawerOpen) {
        this.drawerOpen = drawerOpen;
        CashDrawerRightFragment rightFragment = getRightFragment();
        if (rightFragment != null) {
            rightFragment.setSelectedFlag(this.drawerOpen);
        }
        updatePerformanceFragment();
    }

    /**
     * A failed or timed-out status counts as closed, so the screens take the closed path before
     * the fail dialog appears.
     */
    private void onDrawerStatusError(Throwable error) {
        this.drawerOpen = false;
        CashDrawerRightFragment rightFragment = getRightFragment();
        if (rightFragment != null) {
            rightFragment.setSelectedFlag(drawerOpen);
        }
        updatePerformanceFragment();
        ErrorHandler.createFailDialog(PosFail.fromThrowable(error), getContext());
    }

    /**
     * Acts only on large screens when the drawer is not known open, and only if a fragment tagged
     * CashDrawerPerformanceFragment is present. Example: start mode 0, and the status answers
     * false after the center pane was built, so the performance screen gives way to cashier-in.
     */
    private void updatePerformanceFragment() {
        if (!DeviceUtils.isLargeScreen() || drawerOpen != null && drawerOpen) {
            return;
        }

        if (getChildFragmentManager().findFragmentByTag("CashDrawerPerformanceFragment") != null) {
            showFragment(CashDrawerCashierInFragment.newInstance());
        }
    }

    /**
     * Mode 2 gives cashier-out and mode 1 gives cash-in, and both mark the drawer open. Mode 3
     * gives cashier-in. Any other value gives performance on large screens (cashier-in for a drawer
     * already known closed) and summary otherwise.
     */
    private BaseFragment createModeFragment() {
        if (startMode == 2) {
            drawerOpen = true;
            return CashDrawerCashierOutFragment.newInstance();
        } else if (startMode == 3) {
            return CashDrawerCashierInFragment.newInstance();
        } else if (startMode == 1) {
            drawerOpen = true;
            return CashDrawerCashInFragment.newInstance(true);
        }

        if (DeviceUtils.isLargeScreen()) {
            if (drawerOpen != null && !drawerOpen) return CashDrawerCashierInFragment.newInstance();
            return CashDrawerPerformanceFragment.newInstance();
        } else {
            return CashDrawerSummaryFragment.newInstance();
        }
    }

    /**
     * Records the new screen's log tag, replaces the screen through the base class, and clears the
     * right pane's items.
     */
    public void showFragment(BaseFragment f) {
        currentTag = f.getLogTag();
        replaceFragment(f);

        CashDrawerRightFragment rightFragment = getRightFragment();
        if (rightFragment != null) {
            rightFragment.clearItems();
        }
    }

    private CashDrawerRightFragment getRightFragment() {
        return (CashDrawerRightFragment) getChildFragmentManager().findFragmentByTag("CashDrawerRightFragment");
    }

    /**
     * The only show method here that also refreshes the toolbar.
     */
    public void showSummary() {
        showFragment(CashDrawerSummaryFragment.newInstance());
        getBaseActivity().refreshToolbar();
    }

    public String getCurrentTag() {
        return currentTag;
    }

    public void showFirstFragment() {
        showFragment(CashDrawerCashierOutFragment.newInstance());
    }

    public void showSecondFragment() {
        showFragment(CashDrawerCheckFragment.newInstance());
    }

    public void showClosedDrawer() {
        showFragment(CashDrawerCashierInFragment.newInstance());
    }

    /**
     * An open drawer lands on the summary and a closed one on cashier-in, with the right pane's
     * flag updated first in both cases.
     */
    public void setDrawerOpen(boolean open) {
        drawerOpen = open;
        CashDrawerRightFragment rightFragment = getRightFragment();
        if (rightFragment != null) {
            rightFragment.setSelectedFlag(open);
        }
        if (open) {
            showFragment(CashDrawerSummaryFragment.newInstance());
        } else {
            showFragment(CashDrawerCashierInFragment.newInstance());
        }
    }

    public void showThirdFragment() {
        showFragment(CashDrawerBankWithdrawFragment.newInstance());
    }

    public void showFourthFragment() {
        showFragment(CashDrawerAddTipsFragment.newInstance());
    }

    public void showClosedInputFragment() {
        showFragment(CashDrawerCashInFragment.newInstance(false));
    }

    public void showFifthFragment() {
        showFragment(CashDrawerCashOutFragment.newInstance());
    }

    public void showPerformance() {
        showFragment(CashDrawerPerformanceFragment.newInstance());
    }

    /**
     * Builds a menu whose first entry runs action. When the right pane has no width yet, a layout
     * listener reruns the whole call later and this call shows nothing. With the drawer known
     * open, an open-cash-drawer entry is added and the four-argument showOptions gets 0, offset
     * and the pane width. Otherwise the three-argument form gets the pane width and offset. The
     * activity's option list is then emptied through showMenu.
     */
    public void showActionMenu(int resId, View.OnClickListener action, int offset) {
        List<DialogOptions> options = new ArrayList<>();

        options.add(new DialogOptions(
                getString(resId),
                null,
                0,
                dialog -> invokeListener(action, dialog)
        ));

        View paneView = getView().findViewById(R.id.right_pane);
        int paneWidth = paneView.getMeasuredWidth();

        if (paneWidth <= 0) {
            // Retry once the pane has been measured.
            paneView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Removed before retrying so this listener retries only once; a retry that
                    // still finds no width registers a new listener.
                    paneView.removeOnLayoutChangeListener(this);
                    showActionMenu(resId, action, offset);
                }
            });
            return;
        }

        if (drawerOpen != null && drawerOpen) {
            options.add(new DialogOptions(
                    getString(R.string.open_cash_drawer),
                    null,
                    0,
                    dialog -> onOpenDrawerConfirmed(dialog),
                    DialogExtras.create()
            ));

            getBaseActivity().showOptions(options, 0, offset, paneWidth);
        } else {
            getBaseActivity().showOptions(options, paneWidth, offset);
        }

        showMenu(new ArrayList<>());
    }

    /**
     * The action receives a null view, and the dialog is not passed on.
     */
    private static void invokeListener(View.OnClickListener action, DialogInterface dialog) {
        action.onClick(null);
    }

    private void onOpenDrawerConfirmed(DialogInterface dialog) {
        requestDrawerClose();
    }

    /**
     * The width wait and the open-cash-drawer entry apply only when the drawer is known open;
     * otherwise an empty menu is shown with width 0. Passing false for show then also empties the
     * activity's option list.
     */
    public void showCloseMenu(boolean show) {
        List<DialogOptions> options = new ArrayList<>();

        int paneWidth = 0;
        if (drawerOpen != null && drawerOpen) {
            View paneView = getView().findViewById(R.id.right_pane);
            paneWidth = paneView.getMeasuredWidth();

            if (paneWidth <= 0) {
                // Retry once the pane has been measured.
                paneView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        paneView.removeOnLayoutChangeListener(this);
                        showCloseMenu(show);
                    }
                });
                return;
            }

            options.add(new DialogOptions(
                    getString(R.string.open_cash_drawer),
                    null,
                    0,
                    dialog -> onCloseDrawerConfirmed(dialog),
                    DialogExtras.create()
            ));
        }
        getBaseActivity().showOptions(options, 0, paneWidth);

        if (!show) {
            showMenu(new ArrayList<>());
        }
    }

    private void onCloseDrawerConfirmed(DialogInterface dialog) {
        requestDrawerClose();
    }

    /**
     * Both menu entries end here, which calls the cash drawer manager's openDrawer.
     */
    private void requestDrawerClose() {
        PosAccount.getSession().getCashDrawerManager().openDrawer();
    }

    /**
     * Passes the list to the activity's setOptions with true; both menu builders call this with an
     * empty list.
     */
    public void showMenu(List<DialogOptions> options) {
        getBaseActivity().setOptions(options, true);
    }

    /** Shows or clears the right pane's loading view; without a right pane it does nothing. */
    public void setRefreshing(boolean refreshing) {
        CashDrawerRightFragment rightFragment = getRightFragment();
        if (rightFragment != null) {
            rightFragment.setRefreshing(refreshing);
        }
    }
}
