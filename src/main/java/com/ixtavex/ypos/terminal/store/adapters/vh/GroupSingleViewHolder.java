/*
 * Shows a single-choice modifier group as one row with the chosen modifier's name and price. When
 * nothing is chosen it shows a not-selected text with an empty price. Tapping the row passes the
 * group's order to the fragment's addCommonKey.
 */
package com.ixtavex.ypos.terminal.store.adapters.vh;

import android.view.View;
import android.widget.TextView;

import butterknife.BindView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.store.adapters.GroupAdapter;
import com.ixtavex.ypos.terminal.store.adapters.vh.modifier.ModifierGroupItem;
import com.ixtavex.ypos.terminal.store.adapters.vh.modifier.SelectableViewHolder;
import com.ixtavex.ypos.terminal.store.cart.ListItem;

import java.util.List;

public class GroupSingleViewHolder extends SelectableViewHolder {

    @BindView(R.id.name_label) TextView nameLabel;
    @BindView(R.id.price_label) TextView priceLabel;

    private final String notSelectedText;

    public GroupSingleViewHolder(View view, final GroupAdapter groupAdapter) {
        super(view, groupAdapter);
        // Read once per holder so each bind reuses it.
        notSelectedText = view.getContext().getString(R.string.not_selected);
        view.setOnClickListener(view1 -> GroupSingleViewHolder.this.onGroupClick(groupAdapter, view1));
    }

    private void onGroupClick(GroupAdapter groupAdapter, View view) {
        groupAdapter.fragment.addCommonKey(item.modifierGroup.order);
    }

    @Override
    public void bind(ModifierGroupItem item) {
        super.bind(item);

        String namePart = notSelectedText;
        String pricePart = "";
        List<ListItem> listItems = item.modifierGroup.items;
        // The first item whose related modifier has a quantity above zero wins: with quantities 0,
        // 1 and 2 the second item is shown. Items without a related modifier are skipped.
        for (int i = 0; i < listItems.size(); i++) {
            ListItem it = listItems.get(i);
            if (it.relatedModifier != null && it.relatedModifier.quantity > 0) {
                namePart = it.relatedModifier.name;
                pricePart = Formatter.formatAmount(it.relatedModifier.price);
                break;
            }
        }

        nameLabel.setText(namePart);
        priceLabel.setText(pricePart);
    }
}
