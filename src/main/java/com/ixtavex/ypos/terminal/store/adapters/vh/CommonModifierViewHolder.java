/*
 * Shows a common-modifier row and lets the user raise or lower its quantity with add and remove
 * buttons, keeping the modifier's count and its group's count in step. Add turns away stopped
 * items, then checks canAddMore. If an open-price modifier has no price yet, or a measurable one
 * has no amount, it opens an amount prompt instead of counting. The prompt's callback stores the
 * value and clicks add again, so the count then rises through the normal path. Remove lowers both
 * counts and, at zero, clears the entered price and amount. Every change ends with an adapter
 * refresh and a fresh button state.
 */
package com.ixtavex.ypos.terminal.store.adapters.vh;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.common.views.ScalingButton;
import com.ixtavex.ypos.terminal.core.models.CommonModifier;
import com.ixtavex.ypos.terminal.store.adapters.ModifiersAdapter;
import com.ixtavex.ypos.terminal.store.adapters.vh.modifier.ModifierBaseViewHolder;
import com.ixtavex.ypos.terminal.store.cart.ListItem;
import com.ixtavex.ypos.terminal.store.groupkey.AmountPrompt;
import com.ixtavex.ypos.terminal.store.model.ModifierGroupItem;

import java.math.BigDecimal;

/**
 * CommonModifierViewHolder represents elements of a section of common modifiers.
 * These have quantities associated with them, counted both on the modifier and on its group.
 */

public class CommonModifierViewHolder extends ModifierBaseViewHolder {

    ImageView icon;
    TextView price;
    TextView label;
    TextView placeholder;
    TextView count;

    ScalingButton addButton;
    ScalingButton removeButton;

    View rootView;

    private View stopLabel;

    public CommonModifierViewHolder(View itemView, ModifiersAdapter adapter) {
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
        CommonModifier modifier = listItem.commonModifier;
        ModifierGroupItem group = listItem.commonModifierGroup;
        if (canAddMore()) {
            // Neither prompt branch increments anything; the quantity rises only after the
            // callback fills in the missing value and re-enters this method through performClick.
            if (modifier.isOpenPrice && modifier.userSpecifiedPrice == null) {
                AmountPrompt.showAmountPrompt(false, null, (amount) ->
                                applyUserSpecifiedPrice(modifier, amount),
                        adapter.fragment.getBaseActivity());
            } else if (modifier.measurable && modifier.measuredAmount == null) {
                AmountPrompt.showAmountPrompt(true, modifier.getUomSafe(), (amount) ->
                                applyMeasuredAmount(modifier, amount),
                        adapter.fragment.getBaseActivity());
            } else {
                modifier.quantity++;
                group.quantity++;
                count.setText(String.valueOf(modifier.quantity));
            }
            // Also runs when only a prompt was opened, so the list and buttons are refreshed
            // before the user has entered an amount.
            adapter.refresh();
            updateButtons(listItem);
        } else {
            Toaster.show(rootView.getContext(), R.string.max_number_of_selection_is_exceed);
        }
    }

    private void applyUserSpecifiedPrice(CommonModifier modifier, BigDecimal amount) {
        modifier.setUserSpecifiedPrice(amount);
        updatePrice();
        // Re-entering onAddClicked now finds userSpecifiedPrice set, so that pass takes the
        // increment branch, unless the item is stopped or the limit is reached, which shows the
        // matching toast.
        addButton.performClick();
    }

    private void applyMeasuredAmount(CommonModifier modifier, BigDecimal amount) {
        modifier.measuredAmount = amount;
        updateLabel();
        // As with price, the second pass through onAddClicked finds measuredAmount set and goes on
        // to increment.
        addButton.performClick();
    }

    private void onRemoveClicked(View v) {
        CommonModifier modifier = listItem.commonModifier;
        ModifierGroupItem group = listItem.commonModifierGroup;
        // Stops the modifier and group counts from going below zero.
        if (modifier.quantity == 0) {
            return;
        }

        modifier.quantity--;
        group.quantity--;
        count.setText(String.valueOf(modifier.quantity));
        updateStarred(false, false);

        // Clearing the entered values here means that the next add after the count drops to zero
        // prompts for the price or amount again.
        if (modifier.quantity == 0) {
            modifier.setUserSpecifiedPrice(null);
            modifier.measuredAmount = null;
        }
        adapter.refresh();
        updateButtons(listItem);
    }

    @Override
    public void bind(ListItem listItem) {
        super.bind(listItem);
        updateLabel();
        // Uses the first character of the name as the image placeholder, which assumes the name is
        // not empty.
        placeholder.setText(listItem.commonModifier.name.substring(0, 1));
        updatePrice();
        count.setText(String.valueOf(listItem.commonModifier.quantity));
        loadImage(icon, listItem.commonModifier.imageId);
        updateStopLabel(listItem, stopLabel);
        updateButtons(listItem);

    }

    private void updateLabel() {
        label.setText(listItem.commonModifier.getFullName());
    }

    private void updatePrice() {
        price.setText(Formatter.formatItemPrice(listItem.commonModifier, rootView.getResources()));
    }

    /**
     * A modifier limit of 0 means no per-modifier cap, but the group must still have room. For
     * example, with maxNumberSelections 3, a quantity of 2 allows another unit and a quantity of 3
     * does not.
     */
    public boolean canAddMore() {
        return (listItem.commonModifier.quantity < listItem.commonModifier.maxNumberSelections
                || listItem.commonModifier.maxNumberSelections == 0)
                && listItem.commonModifierGroup.hasRemainingCapacity();
    }

    /**
     * The add button is enabled by the same test that onAddClicked applies, and the remove button
     * only while the modifier's quantity is above zero.
     */
    private void updateButtons(ListItem listItem) {
        addButton.setEnabled(canAddMore());
        removeButton.setEnabled(listItem.commonModifier.quantity > 0);
    }

    @Override
    public boolean shouldHandleLongClick() {
        return true;
    }
}
