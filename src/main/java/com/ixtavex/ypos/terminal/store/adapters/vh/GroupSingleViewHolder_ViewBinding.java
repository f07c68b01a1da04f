/*
 * Butter Knife binding that fills the name and price labels of a GroupSingleViewHolder and clears
 * them on unbind.
 */
package com.ixtavex.ypos.terminal.store.adapters.vh;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.ixtavex.ypos.terminal.R;

public class GroupSingleViewHolder_ViewBinding implements Unbinder {
    private GroupSingleViewHolder target;

    public GroupSingleViewHolder_ViewBinding(GroupSingleViewHolder groupSingleViewHolder, View view) {
        this.target = groupSingleViewHolder;
        // Both are required lookups, so a layout missing either view fails here at binding time.
        groupSingleViewHolder.nameLabel = butterknife.internal.Utils.findRequiredViewAsType(view, R.id.name_label, "field 'nameLabel'", TextView.class);
        groupSingleViewHolder.priceLabel = butterknife.internal.Utils.findRequiredViewAsType(view, R.id.price_label, "field 'priceLabel'", TextView.class);
    }

    @Override
    public void unbind() {
        GroupSingleViewHolder groupSingleViewHolder = this.target;
        // Unbinding twice throws rather than clearing the fields a second time.
        if (groupSingleViewHolder == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        groupSingleViewHolder.nameLabel = null;
        groupSingleViewHolder.priceLabel = null;
    }
}
