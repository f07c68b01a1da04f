/*
 * Shows one modifier row with a name, an x-prefixed quantity, a price and plus and minus buttons.
 * It reads from the list item's related modifier or, if that is absent, its common modifier. Plus
 * is handed to the fragment's onItemClick while minus lowers the quantity right here, and both end
 * in a fragment refresh.
 */
package com.ixtavex.ypos.terminal.store.adapters.vh;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.RequestCodes;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.core.models.CommonModifier;
import com.ixtavex.ypos.terminal.store.adapters.GroupAdapter;
import com.ixtavex.ypos.terminal.store.adapters.SeatsView;
import com.ixtavex.ypos.terminal.store.adapters.vh.modifier.ListItemViewHolder;
import com.ixtavex.ypos.terminal.store.model.ModifierGroupItem;
import com.ixtavex.ypos.terminal.store.groupkey.MVGroupKey;
import com.ixtavex.ypos.terminal.store.cart.ListItem;

public class ModifierItemViewHolder extends ListItemViewHolder implements SeatsView {

    @BindView(R.id.modifier_name) public TextView modifierName;
    @BindView(R.id.modifier_qty) public TextView modifierQty;
    @BindView(R.id.modifier_price) public TextView modifierPrice;
    @BindView(R.id.plus_qty) public Button plusQty;
    @BindView(R.id.minus_qty) public Button minusQty;

    public ModifierItemViewHolder(GroupAdapter groupAdapter, View view, int i) {
        super(groupAdapter, view, i);
    }

    @Override
    public void bindListItem(ListItem listItem) {
        super.bindListItem(listItem);

        // Defaults used when the item has neither a related nor a common modifier.
        String name = RequestCodes.DEFAULT_NAME;
        String price = "";
        int quantity = 0;
        int maxQuantity = 0;

        if (listItem.relatedModifier != null) {
            name = listItem.relatedModifier.name;
            quantity = listItem.relatedModifier.quantity;
            maxQuantity = listItem.relatedModifier.maxQuantity;
            price = Formatter.formatAmount(listItem.relatedModifier.price);
        } else if (listItem.commonModifier != null) {
            name = listItem.commonModifier.name;
            quantity = listItem.commonModifier.quantity;
            maxQuantity = listItem.commonModifier.maxNumberSelections;
            price = Formatter.formatAmount(listItem.commonModifier.price);
        }

        modifierName.setText(name);
        modifierQty.setText("x" + quantity);
        modifierPrice.setText(price);

        // A maximum of zero means no cap: quantity 2 with maximum 2 disables plus, while quantity
        // 5 with maximum 0 leaves it enabled.
        boolean plusEnabled = !(quantity >= maxQuantity && maxQuantity != 0);

        // Related modifiers also need the helper's canSelectMore and their own
        // quantityLessMaxQuantity check.
        if (listItem.relatedModifier != null) {
            plusEnabled = plusEnabled &&
                    adapter.fragment.getModifierHelper().canSelectMore(listItem)
                    && listItem.relatedModifier.quantityLessMaxQuantity();
        }

        if (listItem.commonModifierGroup != null) {
            plusEnabled = plusEnabled && listItem.commonModifierGroup.hasRemainingCapacity();
        }

        // Only plus is enabled or disabled; minus stays clickable and the click handler ignores it
        // at zero.
        plusQty.setEnabled(plusEnabled);
    }

    @OnClick({R.id.plus_qty, R.id.minus_qty })
    @Optional
    public void onPlusMinusClick(View view) {
        boolean isPlus = view.getId() == R.id.plus_qty;
        boolean isRelatedListItem = listItem.relatedModifier != null;

        if (isPlus) {
            adapter.fragment.onItemClick(this, listItem);
        } else {
            if (isRelatedListItem) {

                // Already at zero: return without touching counts or refreshing.
                if (listItem.relatedModifier.quantity == 0) {
                    return;
                }

                listItem.relatedModifier.quantity--;

                // The helper's count for this item's group key is lowered along with the
                // modifier's own quantity.
                MVGroupKey groupKey = MVGroupKey.create(listItem.modifiersId, listItem.viewNumber);
                adapter.fragment.getModifierHelper().decrementCount(groupKey);

            } else {

                // With no related modifier this branch dereferences commonModifier and
                // commonModifierGroup, so both must be set.
                CommonModifier item = listItem.commonModifier;
                ModifierGroupItem commonGroup = listItem.commonModifierGroup;

                if (item.quantity == 0) {
                    return;
                }

                item.quantity--;
                commonGroup.quantity--;

                // When the last unit goes, the user-entered price and measured amount are cleared
                // so a later re-add does not carry them.
                if (item.quantity == 0) {
                    item.setUserSpecifiedPrice(null);
                    item.measuredAmount = null;
                }

            }
        }

        // Reached after every plus and after every minus that changed a count.
        adapter.fragment.refresh();
    }

    @Override
    public void show() {
        // Both show and hide read commonModifier, so they need a row built from a common modifier.
        modifierPrice.setText(Formatter.formatAmount(listItem.commonModifier.price));
    }

    @Override
    public void hide() {
        modifierName.setText(listItem.commonModifier.name);
    }
}
