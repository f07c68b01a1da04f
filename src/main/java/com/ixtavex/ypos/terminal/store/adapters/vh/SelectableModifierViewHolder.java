/*
 * Shows a modifier row that is switched on and off rather than counted. A click lands on the
 * selection indicator when the layout has one, otherwise on the whole row. It turns away stopped
 * items, reads the current selection, and hands the item and its parent group key to the adapter's
 * onSelect. Turning a row off is allowed in every case, while turning one on needs canAddMore.
 * bind makes setSelectedState the item's selection listener so the indicator follows later
 * changes. The constructor records the first laid-out row height on the adapter.
 */
package com.ixtavex.ypos.terminal.store.adapters.vh;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.store.adapters.ModifiersAdapter;
import com.ixtavex.ypos.terminal.store.adapters.vh.modifier.ModifierBaseViewHolder;
import com.ixtavex.ypos.terminal.store.cart.ListItem;
import com.ixtavex.ypos.terminal.store.groupkey.MVGroupKey;

/**
 * SelectableModifierViewHolder represents elements of a section with modifiers that are
 * toggled on and off by selection
 */

public class SelectableModifierViewHolder extends ModifierBaseViewHolder {

    ImageView icon;
    TextView price;
    TextView label;
    TextView placeholder;
    View selectedIndicator;

    View stopLabel;

    public SelectableModifierViewHolder(View itemView, ModifiersAdapter adapter) {
        super(itemView, adapter);
        // This is a one-shot layout listener, like the header's, that fills adapter.itemHeight
        // only while it is still 0.
        itemView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (adapter.itemHeight == 0) {
                    adapter.itemHeight = getItemHeight(itemView);
                }
            }
        });
    }

    @Override
    protected void onInit() {
        icon = (ImageView) findView(R.id.modifier_icon);
        price = (TextView) findView(R.id.modifier_price);
        placeholder = (TextView) findView(R.id.modifier_placeholder);
        label = (TextView) findView(R.id.modifier_label);
        selectedIndicator = findView(R.id.modifier_selectedIndicator);
        stopLabel = findView(R.id.stop_label);
        View.OnClickListener listener = this::onItemClicked;
        // Layouts without a selection indicator make the whole row the click target.
        if (selectedIndicator == null) {
            itemView.setOnClickListener(listener);
        } else {
            selectedIndicator.setOnClickListener(listener);
        }
    }

    private void onItemClicked(View view) {
        if (listItem.isStopped()) {
            Toaster.show(itemView.getContext(), R.string.this_item_is_stopped);
            return;
        }
        // When an indicator exists, its view state counts as the current selection; otherwise the
        // list item's own flag is used.
        final boolean selected = selectedIndicator != null ? selectedIndicator.isSelected() : listItem.isSelected();
        // A row that is already selected can still be turned off when the limit is reached. For
        // example, when the section is full, clicking a selected row deselects it, while clicking
        // an unselected row shows the limit toast.
        if (canAddMore() || selected) {
            // Passes the opposite of the current state, which is the state the row is moving to.
            updateStarred(!selected, false);
            // Builds the key from the item's modifiersId and viewNumber and asks the model for its
            // parent, so the selection is handled under the enclosing group.
            final MVGroupKey groupKey = adapter.model.getParentKey(
                    MVGroupKey.create(listItem.modifiersId, listItem.viewNumber));
            adapter.onSelect(listItem, groupKey);
            adapter.refresh();
        } else {
            Toaster.show(itemView.getContext(), R.string.max_number_of_selection_is_exceed);
        }
    }

    @Override
    public void bind(ListItem listItem) {
        super.bind(listItem);
        // Drops the listener left by an earlier bind before this holder registers its own.
        listItem.clearSelectionListener();
        if (selectedIndicator != null) {
            // Sets the indicator directly so a reused view shows this item's current state
            // straight away, before any selection change arrives.
            selectedIndicator.setSelected(listItem.isSelected());
        }
        listItem.setSelectionListener(this::setSelectedState);
        label.setText(listItem.relatedModifier.name);
        // Takes the first character of the name as the placeholder, which assumes the name is not
        // empty.
        placeholder.setText(listItem.relatedModifier.name.substring(0, 1));
        loadImage(icon, listItem.relatedModifier.image != null ? listItem.relatedModifier.image.imageId : null);
        price.setText(Formatter.formatAmount(listItem.relatedModifier.price));
        updateStopLabel(listItem, stopLabel);
    }

    /**
     * Does nothing when the layout has no indicator, because the selection state then lives only
     * on the list item.
     */
    private void setSelectedState(Boolean selected) {
        if (selectedIndicator != null) {
            selectedIndicator.setSelected(selected);
        }
    }

    /**
     * Both the model's selection limit for this item and the modifier's own maximum quantity must
     * allow another selection.
     */
    public boolean canAddMore() {
        return this.adapter.model.canSelectMore(this.listItem)
                && listItem.relatedModifier.quantityLessMaxQuantity();
    }

    @Override
    public boolean shouldHandleLongClick() {
        return true;
    }
}
