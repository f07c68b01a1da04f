/*
 * Drives the search header of an inventory act screen. Typed text flows from a text watcher into a
 * subject, is debounced, and is handed to the parent's presenter, whose results show or hide the
 * clear-search button. On phones the header also shows a back button, and shortly after the view
 * appears it focuses the search field and raises the keyboard. Audit acts get a working filter
 * button and search with the presenter's findItems; all other act types hide the filter and use
 * searchItems. The presenter comes from the enclosing act fragment in onViewCreated, so every
 * search path depends on that parent being present.
 */
package com.ixtavex.ypos.terminal.inventory.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.OnClick;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.misc.LabeledValue;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.core.models.InventoryActType;
import com.ixtavex.ypos.terminal.inventory.InventoryDataSource;

import java.util.concurrent.TimeUnit;

public class ActHeaderFragment extends BaseFragment implements NotificationCenter.NotificationObserver {

    @BindView(R.id.back_button)
    View backButton;
    @BindView(R.id.close_search)
    View closeSearch;
    @BindView(R.id.filter_button)
    ImageButton filterButton;
    @BindView(R.id.search_query_edit)
    TextView searchQueryEdit;

    /**
     * Holds the latest query for the search pipeline; only SearchTextWatcher feeds it.
     */
    private rx.subjects.BehaviorSubject<String> searchQuerySubject = rx.subjects.BehaviorSubject.create();
    private InventoryDataSource inventoryPresenter;
    private SearchTextWatcher searchWatcher;

    public static BaseFragment newInstance() {
        ActHeaderFragment fragment = new ActHeaderFragment();
        Bundle args = new Bundle();

        args.putInt("layoutIdArg", R.layout.inventoryact_f_header);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        hideToolbar(rootView, null, null);

        if (!DeviceUtils.isTablet()) {
            rootView.setBackgroundResource(R.drawable.white);

            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(this::onBackClick);
        }

        // Must be set before the pipelines below subscribe, because their switchMap callbacks call
        // into it.
        inventoryPresenter = getInventoryParent().presenter;

        if (inventoryPresenter.getActType() == InventoryActType.Audit) {
            filterButton.setOnClickListener(this::onFilterClick);
            // Debounce waits for 250 ms without input on the main thread, so quickly typing four
            // letters issues one search instead of four; switchMap then drops an in-flight search
            // once a newer query arrives. An error is logged and ends the subscription.
            addSub(searchQuerySubject
                    .debounce(250, TimeUnit.MILLISECONDS, rx.android.schedulers.AndroidSchedulers.mainThread())
                    .switchMap(this::searchAuditItems)
                    .subscribe(this::updateCloseButtonAudit, AppLogger::logException));
        } else {
            filterButton.setVisibility(View.GONE);
            addSub(searchQuerySubject
                    .debounce(250, TimeUnit.MILLISECONDS, rx.android.schedulers.AndroidSchedulers.mainThread())
                    .switchMap(this::searchItems)
                    .subscribe(this::updateCloseButton, AppLogger::logException));
        }

        searchWatcher = new SearchTextWatcher();
        searchQueryEdit.addTextChangedListener(searchWatcher);

        if (!DeviceUtils.isTablet()) {
            // The 100 ms delay gives the view time to settle before focus is requested;
            // focusSearch rechecks that the activity and the view still exist.
            ThreadUtils.runDelayed(this::focusSearch, 100);
        }
    }

    private void onBackClick(View ignored) {
        getInventoryParent().toggleCartPane(false);
    }

    private void onFilterClick(View ignored) {
        getInventoryParent().showCatalog(inventoryPresenter.getCatalog());
    }

    /**
     * The raw cast lets the presenter's result pass as an observable of LabeledValue.
     */
    private rx.Observable<LabeledValue> searchAuditItems(String s) {
        return (rx.Observable) inventoryPresenter.findItems(s);
    }

    /**
     * Shows the clear button when the result label is empty and hides it otherwise, touching
     * visibility only when it is not already in that state.
     */
    private void updateCloseButtonAudit(LabeledValue result) {
        if (closeSearch.getVisibility() == View.VISIBLE && !result.isLabelEmpty()) {
            closeSearch.setVisibility(View.GONE);
        } else if (closeSearch.getVisibility() == View.GONE && result.isLabelEmpty()) {
            closeSearch.setVisibility(View.VISIBLE);
        }
    }

    private rx.Observable<LabeledValue> searchItems(String s) {
        return (rx.Observable) inventoryPresenter.searchItems(s);
    }

    /**
     * Same toggle as the audit path, fed by the general item search.
     */
    private void updateCloseButton(LabeledValue result) {
        if (closeSearch.getVisibility() == View.VISIBLE && !result.isLabelEmpty()) {
            closeSearch.setVisibility(View.GONE);
        } else if (closeSearch.getVisibility() == View.GONE && result.isLabelEmpty()) {
            closeSearch.setVisibility(View.VISIBLE);
        }
    }

    private void focusSearch() {
        if (getActivity() == null || searchQueryEdit == null)
            return;
        // Forces the soft keyboard open so a phone user can type at once.
        searchQueryEdit.requestFocus();
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the watcher so later edits stop feeding this fragment's subject; the null check
        // covers a view whose binding is already cleared.
        if (searchQueryEdit != null)
            searchQueryEdit.removeTextChangedListener(searchWatcher);
    }

    private class SearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each edit, including clearing the field, emits the whole current text, not just the
            // change.
            searchQuerySubject.onNext(s.toString());
        }
    }

    /**
     * Returns the parent when it is the act fragment, otherwise the grandparent; the cast throws
     * ClassCastException if that is not an act fragment either.
     */
    public InventoryActFragment getInventoryParent() {
        Fragment parent = getParentFragment();
        // The header may sit one level deeper than the act fragment.
        return (InventoryActFragment) (parent instanceof InventoryActFragment ? parent : parent.getParentFragment());
    }

    @OnClick
    public void onCloseSearchClick() {
        // Clearing the text fires the watcher, so the empty query also runs through the debounced
        // search and its result sets the clear button.
        searchQueryEdit.setText("");
        hideSoftKeyboard();
    }

    @Override
    public String getLogTag() {
        return "ActHeaderFragment";
    }


    /**
     * Ignores every notification it receives.
     */
    @Override
    public void didReceivedNotification(int id, Object... args) {
    }

}
