/*
 * Shows the section header row with its label. The constructor adds a one-shot layout listener
 * that stores this header's measured height on the adapter, but only if headerHeight is still 0,
 * so the first header to finish layout sets the value.
 */
package com.ixtavex.ypos.terminal.store.adapters.vh;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.store.adapters.ModifiersAdapter;
import com.ixtavex.ypos.terminal.store.adapters.vh.modifier.ModifierBaseViewHolder;
import com.ixtavex.ypos.terminal.store.cart.ListItem;

/**
 * ModifiersTitleViewHolder represents section header with modifiers and displayed above each modifier section
 */

public class ModifiersTitleViewHolder extends ModifierBaseViewHolder {

    TextView title;
    View rootView;

    public ModifiersTitleViewHolder(View itemView, ModifiersAdapter adapter) {
        super(itemView, adapter);
        this.rootView = itemView;

        itemView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener inside its own callback makes the measurement run once per
                // holder rather than on every layout pass.
                itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (adapter.headerHeight == 0) {
                    adapter.headerHeight = getItemHeight(itemView);
                }

            }
        });
    }


    @Override
    protected void onInit() {
        title = (TextView) findView(R.id.modifiersTitle);
    }

    @Override
    public void bind(ListItem listItem) {
        title.setText(listItem.sectionLabel);
    }
}
