/*
 * Shows the cash drawer's details in a list beside the main screen and updates whenever the
 * session's drawer state publishes new info. It does not extend CashDrawerBaseFragment, but it is
 * also hosted by a CashDrawerFragment, which it asks for navigation and the current tag.
 * setSelectedFlag and setRefreshing may be called before the view exists: the flag is cached and
 * applied once the adapter is built, while refreshing calls are dropped until then.
 */
package com.ixtavex.ypos.terminal.cashdrawer.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.cashdrawer.adapters.CashDrawerRightAdapter;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.UiStateController;
import com.ixtavex.ypos.terminal.core.models.CashDrawerInfo;

public class CashDrawerRightFragment extends BaseFragment {

    /**
     * Cashier-open state, null until setSelectedFlag is called; boxed so that null can mean unset.
     */
    private Boolean selectedFlag;
    private CashDrawerRightAdapter adapter;

    public static BaseFragment newInstance() {
        Bundle arguments = new Bundle();
        CashDrawerRightFragment fragment = new CashDrawerRightFragment();
        arguments.putInt("layoutIdArg", R.layout.cashdrawer_f_right);
        fragment.setArguments(arguments);
        return fragment;
    }

    private UiStateController stateSwitcher;

    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Unlike the base screens, this switcher also has error and empty views.
        stateSwitcher = new UiStateController.Builder()
                .setLoadingView(view.findViewById(R.id.loading_ui))
                .setContentView(view.findViewById(R.id.content_ui))
                .setErrorView(view.findViewById(R.id.error_ui))
                .setEmptyView(view.findViewById(R.id.empty_ui))
                .setFadeIn(R.anim.new_fade_in)
                .setFadeOut(R.anim.new_fade_out)
                .build();

        adapter = new CashDrawerRightAdapter(this);
        recyclerView.setHasFixedSize(true);

        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);

        // Applies any state set earlier through setSelectedFlag (none: the rows wait for the drawer's status).
        if (selectedFlag != null) adapter.setCashierOpen(selectedFlag);

        // Failures are only logged. The stream: the info held now, then the refresh's on opening.
        addSub(PosAccount.getSession().getCashDrawerState()
                .getInfo()
                .subscribe(this::showInfo, AppLogger::logException));
    }

    private void showInfo(CashDrawerInfo info) {
        adapter.setDrawerInfo(info);
    }

    @Override
    public String getLogTag() {
        return "CashDrawerRightFragment";
    }

    /**
     * Sends the parent back to its summary screen.
     */
    public void refreshHost() {
        getCashDrawerFragment().showSummary();
    }

    public CashDrawerFragment getCashDrawerFragment() {
        return (CashDrawerFragment) getParentFragment();
    }

    public void clearItems() {
        if (adapter != null) {
            adapter.refreshVisibleRows();
        }
    }

    public String getHostTitle() {
        CashDrawerFragment host = getCashDrawerFragment();
        // Returns the empty string when the fragment has no parent.
        if (host != null) {
            return host.getCurrentTag();
        }
        return "";
    }

    public void setSelectedFlag(Boolean cashierIsOpen) {
        selectedFlag = cashierIsOpen;
        // Before onViewCreated there is no adapter, so only the cached flag is kept and applied
        // later.
        if (adapter != null) {
            adapter.setCashierOpen(cashierIsOpen);
        }
    }

    /** Loading view while refreshing, the content afterwards. Does nothing before the view is created. */
    public void setRefreshing(boolean refreshing) {
        if (stateSwitcher == null) {
            return;
        }
        if (refreshing) {
            stateSwitcher.showLoading();
        } else {
            stateSwitcher.showContent();
        }
    }
}
