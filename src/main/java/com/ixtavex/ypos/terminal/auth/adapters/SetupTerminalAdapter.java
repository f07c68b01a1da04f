/*
 * Supplies the terminal list for the store currently chosen on the fragment, following the same
 * load, sort, filter and select path as the store list. With no store chosen it shows an empty
 * list, which the base class reports as no results and which ends the loading state. The chosen
 * terminal is kept on the fragment. addFirst() lets callers put a terminal at the top without
 * reloading.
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
import com.ixtavex.ypos.terminal.core.models.Terminal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SetupTerminalAdapter extends SetupAdapter<Terminal> {

    public SetupTerminalAdapter(InitialSetupFragment fragment, ErrorUIViewHolder errorView) {
        super(fragment, errorView, fragment.terminalSwipeRefresh);
    }

    @Override
    protected void load() {
        Store store = fragment.getStore();
        // No request is made here, but updateList() still runs so that the loading flag clears and
        // the NO_RESULTS error shows.
        if (store == null) {
            items = new ArrayList<>(0);
            updateList();
            return;
        }

        fragment.addSub(dataSource.getTerminalsForStore(store.id)
                .subscribe(terminals -> applyItems(terminals), (Throwable throwable) -> onLoadError(throwable)));
    }

    private void applyItems(List<Terminal> terminals) {
        items = terminals;
        if (items == null)
            items = new ArrayList<>(); // empty stub
        // In-place, case-sensitive character sort; for example "T10" sorts before "T2".
        Collections.sort(items, (s1, s2) -> s1.getNameSafe().compareTo(s2.getNameSafe()));
        updateList();
    }

    @Override
    public void clearInvalidSelection() {
        if (fragment.getTerminal() != null && !visibleItems.contains(fragment.getTerminal()))
            fragment.setTerminal(null);
    }

    @Override
    protected boolean matchesFilter(Terminal item, String filter) {
        return item.getNameSafe().toUpperCase().contains(filter);
    }

    @Override
    public void select(Terminal item) {
        fragment.setTerminal(item);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public static class TerminalViewHolder extends ItemHolder<Terminal> {
        @BindView(R.id.setup_li_label)
        TextView label;

        public TerminalViewHolder(SetupAdapter<Terminal> adapter, View itemView) {
            super(adapter, itemView);
            itemView.setOnClickListener((v) -> onClick(adapter, v));
        }

        private void onClick(SetupAdapter adapter, View view) {
            adapter.select(item);
        }

        @Override
        public void bind(Terminal item) {
            super.bind(item);
            label.setText(item.getNameSafe());
            itemView.setSelected(item == adapter.fragment.getTerminal());
        }
    }

    public ItemHolder createHolder(ViewGroup parent, int viewType) {
        return new TerminalViewHolder(this, LayoutInflater.from(parent.getContext()).inflate(R.layout.setup_li, parent, false));
    }

    public void addFirst(Terminal item) {
        // Inserted at index 0 of the full list without re-sorting, so it stays first until the
        // next load sorts again. With a filter active, it appears only if its name matches.
        items.add(0, item);
        updateList();
    }
}
