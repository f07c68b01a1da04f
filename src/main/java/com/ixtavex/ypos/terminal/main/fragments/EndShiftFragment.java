/*
 * Runs the end-shift screen, which enables the end-shift action only while the cash-out and
 * close-orders buttons are both disabled and the content view is shown. Cashier state comes from a
 * subscription started in onViewCreated, and order state is checked in onResume. Each change
 * disables the matching button and calls refreshButtons, which works out whether end shift is
 * allowed. Pressing end shift shows the loading view and calls the shift manager: success returns
 * to the main screen, and an error restores the content. On tablets the action moves into the
 * bottom panel as a single menu item.
 */
package com.ixtavex.ypos.terminal.main.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.OnClick;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.misc.DialogOptions;
import com.ixtavex.ypos.terminal.common.misc.OperationStage;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.IntentHelper;
import com.ixtavex.ypos.terminal.common.util.UiStateController;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

import java.util.ArrayList;

import rx.functions.Action1;

public class EndShiftFragment extends BaseFragment {
    private PosSession authSession;
    private ArrayList<DialogOptions> menuItems;
    private OperationStage progressTracker;
    private UiStateController stateSwitcher;

    @BindView(R.id.cashier_out)
    Button cashierOutButton;
    @BindView(R.id.close_orders)
    Button closeOrdersButton;
    @BindView(R.id.end_shift_button)
    Button endShiftButton;
    @BindView(R.id.app_toolbar)
    Toolbar toolbar;

    /**
     * Stores the layout resource id in the arguments under layoutIdArg; no other state is passed
     * to the new fragment.
     */
    public static BaseFragment newInstance() {
        EndShiftFragment fragment = new EndShiftFragment();
        Bundle b = new Bundle();
        b.putInt("layoutIdArg", R.layout.endshift_f);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The state switcher must exist before refreshButtons runs, because refreshButtons reads
        // isContentShown from it.
        progressTracker = new OperationStage();
        stateSwitcher = new UiStateController.Builder()
                .setLoadingView(view.findViewById(R.id.loading_ui))
                .setContentView(view.findViewById(R.id.content_ui))
                .setShowAnimation(Integer.valueOf(R.anim.new_fade_in))
                .setHideAnimation(Integer.valueOf(R.anim.new_fade_out))
                .build();
        getMainActivity().setToolbar(toolbar);
        getActivity().setTitle(R.string.end_shift);
        authSession = PosAccount.getSession();
        // The subscription is handed to addSub; each emitted flag sets the cash-out button's
        // enabled state directly, and a stream error opens an error dialog.
        addSub(authSession.getCashDrawerModule().cashierStateChanges().subscribe(value -> this.onCashierStateChanged(value), error -> {
            this.onNetworkError(error);
        }));
        // The first refresh runs before any cashier state arrives, so it uses the buttons' enabled
        // states as the layout defines them.
        refreshButtons();
    }

    private void onCashierStateChanged(Boolean isOpened) {
        cashierOutButton.setEnabled(isOpened);
        refreshButtons();
    }

    private void onNetworkError(Throwable e) {
        ErrorHandler.createErrorDialog(e, this, true);
    }

    @OnClick(R.id.end_shift_button)
    public void onEndShiftClick() {
        // Showing the loading view first makes isContentShown false, so the refresh below disables
        // the end-shift action while the request is pending.
        stateSwitcher.showLoading();
        refreshButtons();
        addSub(PosAccount.getSession().getShiftManager().endShift().subscribe(o -> this.onEndShiftSuccess(o), e -> this.onEndShiftError(e)));
    }

    private void onEndShiftSuccess(Object o) {
        getMainActivity().returnToMain();
    }

    private void onEndShiftError(Throwable e) {
        // an operation already running reports its own result
        if (e instanceof PosFailThrowable && ((PosFailThrowable) e).posFail.isType(PosFailType.OPERATION_IN_PROGRESS)) {
            return;
        }
        // The content is restored before the refresh so the end-shift action can be enabled again
        // if the other two conditions still hold.
        stateSwitcher.showContent();
        refreshButtons();
        ErrorHandler.createErrorDialog(e, getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing in this class enables the close-orders button again, so once it is disabled the
        // orders query is skipped on later resumes.
        if (!closeOrdersButton.isEnabled()) {
            return;
        }
        addSub(authSession.getTerminalModule().hasAnyOrders().subscribe(value -> {
            this.onCloseOrdersStateChanged(value);
        }, (Action1<Throwable>) AppLogger::logException));
    }

    private void onCloseOrdersStateChanged(Boolean hasOrders) {
        // Only a false result changes anything; when orders exist the button stays enabled and end
        // shift stays blocked.
        if (!hasOrders) {
            closeOrdersButton.setEnabled(false);
            refreshButtons();
        }
    }

    @OnClick(R.id.close_orders)
    public void onCloseOrdersClick() {
        // Tapping close orders only disables the button; this handler makes no orders request.
        closeOrdersButton.setEnabled(false);
        refreshButtons();
    }

    @OnClick(R.id.cashier_out)
    public void onCashierOutClick() {
        IntentHelper.startCashDrawerActivity(getActivity());
    }

    private void refreshButtons() {
        // Example: close-orders disabled, cash-out disabled and content shown gives true; if
        // either button is enabled or the loading view is up, it gives false.
        boolean isEnabled = !closeOrdersButton.isEnabled() && !cashierOutButton.isEnabled() && stateSwitcher.isContentShown();
        if (DeviceUtils.isTablet()) {
            // on tablets the end shift action lives in the bottom panel instead of the button
            if (menuItems == null) {
                endShiftButton.setVisibility(View.GONE);
                // The menu list is built once, using the hidden button's text as the item label
                // and onEndShiftConfirmed as its action.
                menuItems = new ArrayList<>(1);
                menuItems.add(new DialogOptions(endShiftButton.getText(), null, 0, (dialog) -> {
                    onEndShiftConfirmed(dialog);
                }));
            }
            // On tablets the enabled state is carried in the item's cancelable field, and the
            // panel items are added again on every refresh with a width of three times 120 dp.
            menuItems.get(0).cancelable = isEnabled;
            getBaseActivity().addBottomPanelItems(menuItems, 0, new int[]{DeviceUtils.dpToPx(120.0F) * 3});
            return;
        }
        endShiftButton.setEnabled(isEnabled);
    }

    /**
     * The dialog argument is not used; confirming runs the same path as tapping the button.
     */
    private void onEndShiftConfirmed(DialogInterface dialog) {
        onEndShiftClick();
    }

    @Override
    public String getLogTag() {
        return "EndShiftFragment";
    }
}
