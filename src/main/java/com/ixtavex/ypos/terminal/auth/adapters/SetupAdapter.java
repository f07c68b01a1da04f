/*
 * Base adapter for the setup screen's selectable lists. A subclass's load() fetches items and
 * passes them to updateList(), or passes a failure to onLoadError(). filterItems() then derives
 * visibleItems from items using the current filter before the RecyclerView draws them. The loading
 * flag makes refresh() ignore calls while a load is running, and finishLoading() clears it along
 * with the swipe spinner. Text input reaches setFilter() through a debounce, and each re-filter
 * asks the subclass to drop a selection that is no longer visible.
 */
package com.ixtavex.ypos.terminal.auth.adapters;

import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;

import com.ixtavex.ypos.terminal.auth.fragments.InitialSetupFragment;
import com.ixtavex.ypos.terminal.common.misc.ErrorUIViewHolder;
import com.ixtavex.ypos.terminal.common.misc.StringCallback;
import com.ixtavex.ypos.terminal.common.util.MainThreadRunner;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.fixers.TerminalRepository;

import java.util.ArrayList;
import java.util.List;

public abstract class SetupAdapter<T> extends RecyclerView.Adapter implements StringCallback {
    /**
     * True from refresh() until finishLoading(); a load() that never reaches finishLoading()
     * leaves every later refresh ignored.
     */
    protected boolean loading;
    protected final TerminalRepository dataSource;
    protected InitialSetupFragment fragment;
    /**
     * With an empty filter this is the same list object as items; otherwise it is a newly built
     * filtered list.
     */
    protected List<T> visibleItems = new ArrayList<>();
    protected List<T> items = new ArrayList<>();
    protected ErrorUIViewHolder errorView;
    protected final SwipeRefreshLayout refreshLayout;

    public SetupAdapter(InitialSetupFragment fragment, ErrorUIViewHolder errorView, SwipeRefreshLayout refreshLayout) {
        this.fragment = fragment;
        this.errorView = errorView;
        this.refreshLayout = refreshLayout;

        this.refreshLayout.setOnRefreshListener(() -> onRefresh());
        dataSource = this.fragment.getTerminalService();

        // loading is still false here, so the first load does not force the spinner on. load()
        // runs before any subclass constructor body, so it can rely only on fields set by this
        // constructor.
        refresh(loading);
    }

    private void onRefresh() {
        refresh(false);
    }

    public void refresh(boolean fullLoadingMode) {
        if (loading)
            return;

        if (fullLoadingMode)
            refreshLayout.setRefreshing(true);

        errorView.hideAnimated();
        loading = true;
        load();
    }

    private String filter = "";

    protected abstract void load();

    public abstract void select(T item);

    protected abstract boolean matchesFilter(T item, String filter);

    public abstract void clearInvalidSelection();

    private void filterItems() {
        if (TextUtils.isEmpty(filter))
            visibleItems = items;
        else {
            visibleItems = new ArrayList<>();
            // The filter is upper-cased once, so matchesFilter() receives upper-case text; typing
            // "cafe" tests items against "CAFE".
            String upperCase = filter.toUpperCase();
            for (int i = 0; i < items.size(); i++)
                if (matchesFilter(items.get(i), upperCase))
                    visibleItems.add(items.get(i));
        }

        // The selection is checked against the new visibleItems before redraw, so a selected row
        // that is filtered out gets deselected instead of staying selected while hidden.
        clearInvalidSelection();
        notifyDataSetChanged();

        // An empty result, including an empty loaded list with no filter, shows the NO_RESULTS
        // error in place of the list.
        if (visibleItems.isEmpty())
            errorView.showError(PosFail.fromType(PosFailType.NO_RESULTS), true);
        else
            errorView.hideAnimated();
    }

    protected void updateList() {
        filterItems();
        notifyDataSetChanged();
        finishLoading();
    }

    protected void onLoadError(Throwable throwable) {
        finishLoading();
        errorView.showError(PosFail.fromThrowable(throwable), true);
    }

    protected void finishLoading() {
        loading = false;
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because each subclass's onCreateViewHolder returns an ItemHolder for the
        // same T.
        bindViewHolder((ItemHolder<T>) holder, position);
    }

    public void bindViewHolder(ItemHolder<T> holder, int position) {
        holder.bind(visibleItems.get(position));
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    public static class ItemHolder<T> extends RecyclerView.ViewHolder {
        protected final SetupAdapter<T> adapter;
        protected T item;

        public ItemHolder(SetupAdapter<T> adapter, View itemView) {
            super(itemView);
            this.adapter = adapter;

            // Fills the @BindView fields declared on the concrete holder subclass, so they are
            // usable once super() returns.
            ButterKnife.bind(this, itemView);
        }

        public void bind(T item) {
            this.item = item;
        }
    }

    // Debounces filter input by 300 ms before re-filtering
    @Override
    public void onTextChanged(String text) {
        MainThreadRunner.debounce(() -> setFilter(text), 300, filterLock);
    }

    private Object filterLock = new Object();

    private void setFilter(String filter) {
        this.filter = filter;
        filterItems();
    }
}
