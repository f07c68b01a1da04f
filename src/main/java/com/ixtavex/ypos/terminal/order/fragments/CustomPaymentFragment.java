/*
 * Shows a grid of tenders that the user can pick to pay an order, either inline or in a dialog. In
 * notification mode, a pick or a cancel goes out as TENDER_SELECTED or TENDER_CANCELLED; otherwise
 * a pick goes to the checkout presenter through addTender and a cancel triggers recalculate.
 * Tenders load from the presenter when the view is set up. They reload without a spinner when the
 * presenter's receipt observable emits or when an ORDER_REFRESH notification names the parent
 * fragment, and LOADING_START and LOADING_END notifications for the parent toggle the spinner.
 * selectedTender mirrors the presenter's last tender so the adapter can read it.
 */
package com.ixtavex.ypos.terminal.order.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.Notifications;
import com.ixtavex.ypos.terminal.common.util.UiStateController;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt;
import com.ixtavex.ypos.terminal.core.models.Tender;
import com.ixtavex.ypos.terminal.order.adapters.CustomTendersAdapter;
import com.ixtavex.ypos.terminal.order.checkout.OrderScreenController;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class CustomPaymentFragment extends BaseFragment implements NotificationCenter.NotificationObserver {

    /**
     * Set only by onCreateDialog. It is cleared after a tender pick and in onDestroyView, so
     * onTenderSelected dismisses a given dialog at most once.
     */
    private @Nullable AlertDialog dialog;
    private @Nullable View dialogView;
    private Button dialogPositiveButton;

    /**
     * Read from arguments in onCreate. True sends results out as notifications instead of writing
     * them to the presenter, and leaves the gift card placeholder out of the list.
     */
    private boolean        postNotification;
    private CustomTendersAdapter tendersAdapter;
    UiStateController stateController;
    /**
     * Stays null in notification mode, because refreshSelectedTender returns early there.
     */
    private @Nullable Tender   selectedTender;

    @BindView(R.id.recycler_view) RecyclerView recyclerView;
    /**
     * Looked up by id in onViewBind rather than bound by annotation.
     */
    TextView     errorLabel;
    TextView     emptyUiLabel;

    public static BaseFragment newInstance(boolean postNotification) {
        CustomPaymentFragment customPaymentFragment = new CustomPaymentFragment();
        Bundle args = new Bundle();
        // The dialog layout is used on large screens or whenever postNotification is true. A small
        // screen with postNotification false gets order_f_custom.
        args.putInt(
                "layoutIdArg", 
                (DeviceUtils.isLargeScreen() || postNotification)? 
                        R.layout.order_f_custom_dialog : R.layout.order_f_custom);
        args.putBoolean("EXTRA_POST_NOTIFICATION", postNotification);
        customPaymentFragment.setArguments(args);
        return customPaymentFragment;
    }

    @Override
    public String getLogTag() {
        return "CustomPaymentFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null) {
            postNotification = args.getBoolean("EXTRA_POST_NOTIFICATION", false);
        }
    }

    @Override
    protected void onViewBind(View v) {
        emptyUiLabel = (TextView) findView(R.id.empty_ui);
        errorLabel   = (TextView) findView(R.id.error_label);
    }

    /**
     * onCreateDialog also calls this directly on its own view. The early return on an existing
     * adapter stops a second call from rebuilding the state controller and subscribing again.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(tendersAdapter != null) {
            return;
        }

        hideSoftKeyboard();

        stateController = new UiStateController
                .Builder()
                .setLoadingView(view.findViewById(R.id.loading_ui))
                .setContentView(recyclerView)
                .setErrorView(view.findViewById(R.id.error_ui))
                .setEmptyView(view.findViewById(R.id.empty_ui))
                .setInAnimation(R.anim.new_fade_in)
                .setOutAnimation(R.anim.new_fade_out)
                .build();
        // Content is shown first; loadTenders then switches to the loading view.
        stateController.showContent();

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), DeviceUtils.isTablet()? 2 : 1));
        tendersAdapter = new CustomTendersAdapter(this);
        recyclerView.setAdapter(tendersAdapter);

        observe(this, NotificationCenter.LOADING_END, NotificationCenter.LOADING_START, NotificationCenter.ORDER_REFRESH);
        addSub(getPresenter().getReceiptObservable()
                .subscribe(this::onOrderUpdated));

        loadTenders(true);
    }

    /**
     * refresh passes false so the current list stays visible while it reloads. The selected tender
     * is re-read before the request so that getSelectedTender is current when the new list is set.
     */
    private void loadTenders(boolean showSpinner) {
        if(showSpinner) {
            stateController.showLoading();
        }

        refreshSelectedTender();

        addSub(getPresenter().loadTenders()
                .subscribe(this::showTenders, this::showError));
    }

    /**
     * The list is copied before the insert so the caller's list is left unchanged. Outside
     * notification mode, three loaded tenders become four, with GIFT_CARD_HOLDER at index 0.
     */
    private void showTenders(List<Tender> tenders) {
        List<Tender> tenderList = new ArrayList<>(tenders);
        stateController.showContent();

        if(!postNotification) {
            tenderList.add(0, Tender.GIFT_CARD_HOLDER);
        }

        tendersAdapter.setTenders(tenderList);
    }

    /**
     * Any throwable is turned into a PosFail to get text for the error label.
     */
    private void showError(Throwable e) {
        stateController.showError();
        AppLogger.logException(e);
        errorLabel.setText(PosFail.fromThrowable(e).getErrorDescription(getBaseActivity()).getDisplayText());
    }

    /**
     * Reloads with the spinner shown.
     */
    @OnClick(R.id.try_again_button)
    public void onTryAgainClick() {
        loadTenders(true);
    }

    /**
     * The order and receipt pair is ignored; any receipt change just clears the spinner and
     * reloads.
     */
    private void onOrderUpdated(Pair<Order, RestaurantOrderReceipt> u) {
        hideLoading();
        refresh();
    }

    public OrderScreenController getPresenter() {
        return OrderCheckoutFragment.getPresenterOf(this);
    }

    /**
     * Without a view the call is only logged, because loadTenders touches stateController.
     */
    public void refresh() {
        if(!hasView()) {
            AppLogger.logException(
                    new PosFailThrowable("Strange, refresh called when view is not available"));
        }
        else {
            getPresenter();
            loadTenders(false);
        }
    }

    public void showLoading() {
        stateController.showLoading();
    }

    public void hideLoading() {
        stateController.showContent();
    }

    /**
     * In dialog mode the view is held in dialogView, which the base class does not track, so it
     * counts as having a view too.
     */
    @Override
    public boolean hasView() {
        return dialogView != null || super.hasView();
    }

    /**
     * Returns no view on non-tablets; onCreateDialog inflates its own copy through
     * super.onCreateView either way.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(!DeviceUtils.isTablet()) {
            return null;
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * The layout is inflated with no container, and onViewCreated is called by hand on it. Both
     * the cancel button and a cancel event end in finishSelection.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        dialogView = super.onCreateView(inflater, null, null);
        onViewCreated(dialogView, null);
        dialog = new DialogHelper
                .DialogBuilder(getActivity())
                .setTitle(R.string.custom_payment)
                .setView(dialogView)
                .setWidth(-1)
                .setHeight(-1)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel_button_text, this::onDialogButtonClick)
                .setOnCancelListener(this::onDialogCancel)
                .create();
        dialog.setOnShowListener(this::onDialogShow);
        return dialog;
    }

    private void onDialogButtonClick(DialogInterface dialog, int which) {
        finishSelection();
    }

    private void onDialogCancel(DialogInterface dialog) {
        finishSelection();
    }

    /**
     * The positive button is enabled only while the presenter reports the order as held.
     */
    private void onDialogShow(DialogInterface dialog) {
        dialogPositiveButton = this.dialog.getButton(Dialog.BUTTON_POSITIVE);
        dialogPositiveButton.setEnabled(getPresenter().isHeld());
    }

    /**
     * The negative button and cancel both end here. Notification mode posts TENDER_CANCELLED;
     * otherwise the presenter recalculates. In both cases the fragment is then dismissed.
     */
    private void finishSelection() {
        if(postNotification) {
            Notifications.postNotification(NotificationCenter.TENDER_CANCELLED);
        }
        else {
            getPresenter().recalculate();
        }
        dismiss();
    }

    /**
     * args[0] must be the fragment the event is for. Events naming any fragment other than this
     * fragment's parent are ignored.
     */
    @Override
    public void didReceivedNotification(int id, Object... args) {
        if((id == NotificationCenter.LOADING_END || id == NotificationCenter.LOADING_START) && getParentFragment() == args[0]) {
            if(id == NotificationCenter.LOADING_END) {
                hideLoading();
            }
            else {
                showLoading();
            }
        }
        else if(id == NotificationCenter.ORDER_REFRESH && getParentFragment() == args[0]) {
            refresh();
        }
    }

    /**
     * Dropping tendersAdapter lets onViewCreated run its full setup again for a new view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        tendersAdapter = null;
        dialogView     = null;
        dialog         = null;
    }

    /**
     * In notification mode the tender is posted inside a one-element array; otherwise it is added
     * to the presenter and the selection is re-read. A showing dialog is then dismissed and
     * forgotten.
     */
    public void onTenderSelected(Tender tender) {
        if(postNotification) {
            Notifications.postNotification(NotificationCenter.TENDER_SELECTED, new Object[]{tender});
        }
        else {
            getPresenter().addTender(tender);
            refreshSelectedTender();
        }

        if(dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * notifyDataSetChanged rebinds every row against the new selectedTender. The null check covers
     * calls made after onDestroyView has dropped the adapter.
     */
    private void refreshSelectedTender() {
        if(postNotification) {
            return;
        }
        selectedTender = getPresenter().getLastTender();
        if(tendersAdapter != null) {
            tendersAdapter.notifyDataSetChanged();
        }
    }

    public @Nullable Tender getSelectedTender() {
        return selectedTender;
    }
}
