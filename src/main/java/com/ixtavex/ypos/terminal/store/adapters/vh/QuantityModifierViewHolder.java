/*
 * Shows a modifier row whose quantity goes up and down on its own, apart from the other rows. Both
 * buttons change the count through listItem.setQuantity. bind replaces the item's quantity
 * listener with showCount, so the count text also follows changes made outside this holder. Add
 * turns away stopped items and needs both the adapter model and the modifier's own maximum to
 * allow another unit. Remove stops at zero. The buttons are re-evaluated after each click.
 */
package com.ixtavex.ypos.terminal.store.adapters.vh;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.common.views.ScalingButton;
import com.ixtavex.ypos.terminal.store.adapters.ModifiersAdapter;
import com.ixtavex.ypos.terminal.store.adapters.vh.modifier.ModifierBaseViewHolder;
import com.ixtavex.ypos.terminal.store.cart.ListItem;

/**
 * QuantityModifierViewHolder represents elements of a section with modifiers that are not mutually exclusive
 * and are selected by quantity
 */

public class QuantityModifierViewHolder extends ModifierBaseViewHolder {

    ImageView icon;
    TextView price;
    TextView label;
    TextView placeholder;
    TextView count;

    ScalingButton addButton;
    ScalingButton removeButton;

    View rootView;

    private View stopLabel;

    public QuantityModifierViewHolder(View itemView, ModifiersAdapter adapter) {
        super(itemView, adapter);
        this.rootView = itemView;
    }

    @Override
    protected void onInit() {
        icon = (ImageView) findView(R.id.modifier_icon);
        price = (TextView) findView(R.id.modifier_price);
        label = (TextView) findView(R.id.modifier_label);
        placeholder = (TextView) findView(R.id.modifier_placeholder);
        count = (TextView) findView(R.id.modifiersCount);
        addButton = (ScalingButton) findView(R.id.commonModifierAdd);
        removeButton = (ScalingButton) findView(R.id.commonModifierRemove);
        stopLabel = findView(R.id.stop_label);
        addButton.setOnClickListener(this::onAddClicked);
        removeButton.setOnClickListener(this::onRemoveClicked);
    }

    private void onAddClicked(View v) {
        if (listItem.isStopped()) {
            Toaster.show(rootView.getContext(), R.string.this_item_is_stopped);
            return;
        }
        if (canAddMore()) {
            // The new value comes from the modifier's current quantity, so 2 becomes 3, and it
            // goes through the list item rather than being written to the modifier directly.
            listItem.setQuantity(listItem.relatedModifier.quantity + 1);
            count.setText(String.valueOf(listItem.relatedModifier.quantity));
            updateStarred(true, true);
        } else {
            Toaster.show(rootView.getContext(), R.string.max_number_of_selection_is_exceed);
        }

        // Runs in both branches, so the add button is disabled once the click that reached the
        // limit has been handled.
        updateButtons(listItem);
    }

    private void onRemoveClicked(View v) {
        // Returns early at zero so the quantity never goes negative and the displayed count stays
        // as it is.
        if (listItem.relatedModifier.quantity == 0) {
            return;
        }
        listItem.setQuantity(listItem.relatedModifier.quantity - 1);
        count.setText(String.valueOf(listItem.relatedModifier.quantity));
        updateStarred(false, true);
        updateButtons(listItem);
    }

    @Override
    public void bind(ListItem listItem) {
        super.bind(listItem);

        // Clearing before setting replaces any quantity listener that an earlier bind left on this
        // item with this holder's showCount.
        listItem.clearQuantityListener();
        listItem.setQuantityListener(this::showCount);
        label.setText(listItem.relatedModifier.name);
        // Takes the first character of the name as the placeholder, which assumes the name is not
        // empty.
        placeholder.setText(listItem.relatedModifier.name.substring(0, 1));
        price.setText(Formatter.formatAmount(listItem.relatedModifier.price));
        count.setText(String.valueOf(listItem.relatedModifier.quantity));
        // A modifier without an image passes a null id to loadImage.
        loadImage(icon, listItem.relatedModifier.image != null ? listItem.relatedModifier.image.imageId : null);
        updateStopLabel(listItem, stopLabel);
        updateButtons(listItem);
    }

    private void showCount(Integer quantity) {
        count.setText(String.valueOf(quantity));
    }

    private void updateButtons(ListItem listItem) {
        addButton.setEnabled(canAddMore());
        removeButton.setEnabled(listItem.relatedModifier.quantity > 0);
    }

    /**
     * Both the model's selection limit for this item's section and the modifier's own maximum
     * quantity must allow one more unit.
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
