/*
 * Supplies the setup screen's store list. load() subscribes to the repository's stores through the
 * fragment's subscription list, and applyItems() sorts the result by name before handing it to the
 * base class for filtering and display. The chosen store lives on the fragment, not in the
 * adapter. Tapping a row sets it there and redraws every row, and each row highlights itself when
 * its store is that same object.
 */
package com.ixtavex.ypos.terminal.auth.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.fragments.InitialSetupFragment;
import com.ixtavex.ypos.terminal.common.misc.ErrorUIViewHolder;
import com.ixtavex.ypos.terminal.core.models.Store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SetupStoreAdapter extends SetupAdapter<Store> {
    public SetupStoreAdapter(InitialSetupFragment fragment, ErrorUIViewHolder errorView) {
        super(fragment, errorView, fragment.storeSwipeRefresh);
    }

    @Override
    protected void load() {
        fragment.addSub(dataSource.getStores()
                .subscribe(stores -> applyItems(stores), (Throwable throwable) -> onLoadError(throwable)));
    }

    private void applyItems(List<Store> stores) {
        items = stores;
        if (items == null)
            items = new ArrayList<>(); // empty stub
        // Sorts in place with case-sensitive compareTo, so "Zeta" comes before "apple".
        Collections.sort(items, (s1, s2) -> s1.getNameSafe().compareTo(s2.getNameSafe()));
        updateList();
    }

    @Override
    public void clearInvalidSelection() {
        // contains() compares with equals(), while the row highlight in bind() compares by
        // reference.
        if (fragment.getStore() != null && !visibleItems.contains(fragment.getStore()))
            fragment.setStore(null);
    }

    @Override
    protected boolean matchesFilter(Store item, String filter) {
        // filter already arrives upper-cased from SetupAdapter, so only the name needs
        // upper-casing here.
        return item.getNameSafe().toUpperCase().contains(filter);
    }

    @Override
    public void select(Store item) {
        fragment.setStore(item);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public static class StoreViewHolder extends ItemHolder<Store> {
        @BindView(R.id.setup_li_label)
        TextView label;

        public StoreViewHolder(SetupAdapter<Store> adapter, View itemView) {
            super(adapter, itemView);
            itemView.setOnClickListener((v) -> onClick(adapter, v));
        }

        private void onClick(SetupAdapter adapter, View view) {
            adapter.select(item);
        }

        @Override
        public void bind(Store item) {
            super.bind(item);
            label.setText(item.getNameSafe());
            itemView.setSelected(item == adapter.fragment.getStore());
        }
    }

    public ItemHolder createHolder(ViewGroup parent, int viewType) {
        return new StoreViewHolder(this, LayoutInflater.from(parent.getContext()).inflate(R.layout.setup_li, parent, false));
    }
}
