/*
 * Butter Knife binding that fills the three view fields of a GroupPluralViewHolder from its item
 * view and clears them on unbind.
 */
package com.ixtavex.ypos.terminal.store.adapters.vh;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.ixtavex.ypos.terminal.R;

public class GroupPluralViewHolder_ViewBinding implements Unbinder {
    private GroupPluralViewHolder target;

    public GroupPluralViewHolder_ViewBinding(GroupPluralViewHolder groupPluralViewHolder, View view) {
        this.target = groupPluralViewHolder;
        // Both labels are optional lookups and come back null when the layout lacks them, as does
        // findViewById for the separator.
        groupPluralViewHolder.groupName = butterknife.internal.Utils.findOptionalViewAsType(view, R.id.group_name_label, "field 'groupName'", TextView.class);
        groupPluralViewHolder.noItemsLabel = butterknife.internal.Utils.findOptionalViewAsType(view, R.id.no_items, "field 'noItemsLabel'", TextView.class);
        groupPluralViewHolder.noItemsSeparator = view.findViewById(R.id.no_items_separator);
    }

    @Override
    public void unbind() {
        GroupPluralViewHolder groupPluralViewHolder = this.target;
        // A second unbind throws instead of clearing twice.
        if (groupPluralViewHolder == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        groupPluralViewHolder.groupName = null;
        groupPluralViewHolder.noItemsLabel = null;
        groupPluralViewHolder.noItemsSeparator = null;
    }
}
