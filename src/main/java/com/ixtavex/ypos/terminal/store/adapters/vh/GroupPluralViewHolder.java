/*
 * Shows one modifier group as a card: header views, then one row per modifier item whose quantity
 * is above zero, all stacked in the LinearLayout that is the item view's first child. On each
 * bind, rows already in that layout are rebound in place, missing rows are taken from the
 * adapter's holder pool and appended, and surplus rows are removed with their holders returned to
 * the pool. Tapping the card passes the group's order to the fragment's addCommonKey.
 */
package com.ixtavex.ypos.terminal.store.adapters.vh;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.RequestCodes;
import com.ixtavex.ypos.terminal.common.ui.ViewUtils;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.common.util.ViewResources;
import com.ixtavex.ypos.terminal.common.views.LayoutParamsFactory;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.store.adapters.GroupAdapter;
import com.ixtavex.ypos.terminal.store.adapters.vh.modifier.ListItemViewHolder;
import com.ixtavex.ypos.terminal.store.adapters.vh.modifier.ModifierGroupItem;
import com.ixtavex.ypos.terminal.store.adapters.vh.modifier.SelectableViewHolder;
import com.ixtavex.ypos.terminal.store.cart.ListItem;

import java.util.ArrayList;
import java.util.List;

public class GroupPluralViewHolder extends SelectableViewHolder {

    @BindView(R.id.group_name_label) TextView groupName;
    @BindView(R.id.no_items) TextView noItemsLabel;
    @BindView(R.id.no_items_separator) View noItemsSeparator;

    private final LinearLayout container;
    // Index of the first item view inside the container
    private final int childOffset;
    /**
     * True when the layout has a group name label; the binding leaves groupName null otherwise, so
     * one class serves both layouts.
     */
    private final boolean hasNameLabel;

    public GroupPluralViewHolder(View view, final GroupAdapter groupAdapter) {
        super(view, groupAdapter);

        view.setOnClickListener(view12 -> GroupPluralViewHolder.this.onGroupClick(groupAdapter, view12));

        // The item view must be a ViewGroup whose first child is a LinearLayout.
        container = (LinearLayout) ((ViewGroup)view).getChildAt(0);
        hasNameLabel = groupName != null;
        // Header children come before the item rows: four with the name label, two without. With
        // the label and three items, the rows sit at indexes 4, 5 and 6.
        childOffset = hasNameLabel ? 4 : 2;

        if (noItemsLabel != null) {
            noItemsLabel.setCompoundDrawablesWithIntrinsicBounds(ViewResources.getTintedDrawable(R.drawable.ic_add_black_24dp, R.color.text_black_dim_2), null, null, null);
        }
    }

    private void onGroupClick(GroupAdapter groupAdapter, View view) {
        groupAdapter.fragment.addCommonKey(item.modifierGroup.order);
    }

    @Override
    public void bind(ModifierGroupItem item) {
        super.bind(item);

        if (hasNameLabel) {
            String groupNameText = item.modifierGroup.note;
            if (Utilities.isEmptyText(groupNameText)) {
                groupNameText = RequestCodes.DEFAULT_NAME;
            }
            groupName.setText(groupNameText);
        }

        List<ListItem> availableItems = new ArrayList<>();
        // Only modifier items with a quantity above zero get a row.
        for (ListItem listItem : item.modifierGroup.items) {
            if (listItem.isModifier() && listItem.getQuantityOrZero() > 0) {
                availableItems.add(listItem);
            }
        }

        boolean noItems = Utilities.isEmptyCollection(availableItems);
        int visibility = noItems ? View.VISIBLE : View.GONE;
        ViewUtils.setVisibility(noItemsLabel, visibility);
        ViewUtils.setVisibility(noItemsSeparator, visibility);

        if (noItems) {
            removeChildrenFrom(container, childOffset);
        } else {

            for(int i = 0; i < availableItems.size(); i++) {

                ListItem listItem = availableItems.get(i);
                final int viewType = 1;
                View holderView = null;

                int index = childOffset + i;
                // A row already at this index is rebound in place; this relies on every row view
                // carrying its ListItemViewHolder as its tag.
                if (container.getChildCount() > index) {
                    ListItemViewHolder holder = (ListItemViewHolder) container.getChildAt(index).getTag();
                    holder.bindListItem(listItem);
                    holderView = holder.itemView;
                }

                // Rows fill from childOffset upward. So when no row exists here, the child count
                // equals index and addView below appends at exactly this index.
                if (holderView == null) {
                    ListItemViewHolder holder = adapter.obtainHolder(listItem, viewType);
                    holderView = holder.itemView;

                    ViewParent holderParent = holderView.getParent();
                    // A pooled view can still have a parent, and Android's addView throws for a
                    // view that already has one, so it is detached first.
                    if (holderParent != null) {
                        AppLogger.logException(new PosFailThrowable("Strange, itemView has parent, that might be caused animation or something"));
                        ((ViewGroup)holderParent).removeView(holderView);
                    }
                    container.addView(holderView, LayoutParamsFactory.create(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }

            }

            // Trims leftover rows: going from five rows at indexes 4 to 8 down to three removes
            // indexes 7 and 8.
            removeChildrenFrom(container, childOffset + availableItems.size());
        }

    }

    // Removed item views hand their holders back to the adapter for reuse
    private void removeChildrenFrom(ViewGroup container, int offset) {

        // Always removes the child at offset, so later children slide down until the count equals
        // offset; an offset at or past the count removes nothing. Children without a holder tag
        // are removed without pooling.
        while (container.getChildCount() > offset) {
            View liView = container.getChildAt(offset);
            ListItemViewHolder holder = (ListItemViewHolder) liView.getTag();
            if (holder != null) {
                adapter.activeHolders.remove(holder);
                adapter.recycledHolders.add(holder);
            }
            container.removeViewInLayout(liView);
        }

    }
}
