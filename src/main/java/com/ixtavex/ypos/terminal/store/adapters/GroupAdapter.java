/*
 * Drives a RecyclerView of modifier groups built from a list of CartTotals, choosing each row's
 * layout and holder class from the group's type. Beside the usual row recycling it runs a second,
 * hand-kept pool of ListItemViewHolder objects: group holders ask obtainHolder for item rows, and
 * rows they drop move from activeHolders into recycledHolders for reuse. Selection is refreshed in
 * two ways: refreshIfStateChanged updates the rows on screen when the fragment's current group key
 * changes, and onViewAttachedToWindow updates each row as it comes back on screen.
 */
package com.ixtavex.ypos.terminal.store.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ixtavex.ypos.terminal.store.adapters.vh.modifier.ListItemViewHolder;
import com.ixtavex.ypos.terminal.store.adapters.vh.modifier.ModifierGroupItem;
import com.ixtavex.ypos.terminal.store.adapters.vh.modifier.ModifierGroupViewType;
import com.ixtavex.ypos.terminal.store.adapters.vh.modifier.SelectableViewHolder;
import com.ixtavex.ypos.terminal.store.fragments.ModifiersTabletFragment;
import com.ixtavex.ypos.terminal.store.groupkey.MVGroupKey;
import com.ixtavex.ypos.terminal.store.cart.CartTotals;
import com.ixtavex.ypos.terminal.store.cart.ListItem;

import java.util.ArrayList;
import java.util.List;

public class GroupAdapter extends RecyclerView.Adapter<SelectableViewHolder> {

    public final ModifiersTabletFragment fragment;
    /**
     * Item-row holders in use and holders free for reuse. obtainHolder moves a holder from the
     * free list to the in-use list, and group holders move it back when they remove its view.
     */
    public List<ListItemViewHolder> activeHolders = new ArrayList<ListItemViewHolder>();
    public List<ListItemViewHolder> recycledHolders = new ArrayList<ListItemViewHolder>();
    /**
     * Group key seen by the last refreshIfStateChanged call; it starts null.
     */
    public MVGroupKey cachedState;
    private List<ModifierGroupItem> items = new ArrayList<>();
    /**
     * Set only while attached, so refreshIfStateChanged can reach the visible children.
     */
    private RecyclerView recyclerView;

    public GroupAdapter(ModifiersTabletFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public SelectableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is a group type's ordinal (see getItemViewType), turned back into the type
        // that supplies the layout and the holder.
        ModifierGroupViewType byId = ModifierGroupViewType.getById(viewType);
        return byId.getViewHolder(LayoutInflater.from(parent.getContext()).inflate(byId.layoutRes, parent, false), this);
    }

    @Override
    public void onBindViewHolder(SelectableViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Wraps each CartTotals in a new ModifierGroupItem, swaps in the whole list and redraws every
     * row; an empty list leaves the adapter with no rows.
     */
    public void setItems(List<CartTotals> list) {
        List<ModifierGroupItem> items = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            CartTotals cartTotals = list.get(i);
            items.add(new ModifierGroupItem(cartTotals));
        }
        this.items = items;
        notifyDataSetChanged();
    }

    public void refreshHolder(SelectableViewHolder selectableViewHolder) {
        selectableViewHolder.updateSelection();
    }

    @Override
    public long getItemId(int i) {
        return items.get(i).modifierGroup.order.hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).groupType.ordinal();
    }

    public void refreshIfStateChanged() {

        MVGroupKey newState = fragment.getModifierHelper().getCurrentGroupKey();
        // Rows are touched only when the key differs from the cached one, so repeated calls with
        // an unchanged key do no view work.
        if (!newState.equals(cachedState)) {

            cachedState = newState;

            if (recyclerView != null) {
                // Only attached children are walked; rows off screen pick up the new state in
                // onViewAttachedToWindow.
                for (int i = 0; i < recyclerView.getChildCount(); i++) {
                    View child = recyclerView.getChildAt(i);
                    RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
                    if (holder instanceof SelectableViewHolder) {
                        ((SelectableViewHolder) holder).updateSelection();
                    }
                }
            }

        }
    }

    @Override
    public void onViewAttachedToWindow(SelectableViewHolder holder) {
        refreshHolder(holder);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    /**
     * Takes the first free holder whose viewType matches expectedId, or inflates a new one with no
     * parent, so the caller supplies layout params when it adds the view. Either way the holder is
     * bound and recorded as active.
     */
    public ListItemViewHolder obtainHolder(ListItem listItem, int expectedId) {
        ListItemViewHolder found = findRecycledHolder(expectedId);
        if (found == null) {
            View itemView = LayoutInflater.from(fragment.getContext()).inflate(ListItemViewHolder.getLayoutRes(expectedId), null, false);
            found = ListItemViewHolder.create(this, itemView, expectedId);
        }

        found.bindListItem(listItem);
        activeHolders.add(found);
        return found;
    }

    private ListItemViewHolder findRecycledHolder(int expectedId) {
        for(int i = 0; i < recycledHolders.size(); i++) {
            ListItemViewHolder holder = recycledHolders.get(i);
            if (holder.viewType == expectedId) {
                recycledHolders.remove(holder);
                return holder;
            }
        }
        return null;
    }
}
