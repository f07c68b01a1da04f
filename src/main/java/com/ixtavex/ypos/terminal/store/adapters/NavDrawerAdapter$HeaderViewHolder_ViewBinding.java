/*
 * Binds the four header views of NavDrawerAdapter.HeaderViewHolder. The constructor looks up each
 * view by id in the source view and assigns it to the holder, and unbind sets those fields back to
 * null.
 */
package com.ixtavex.ypos.terminal.store.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.ixtavex.ypos.terminal.R;

public class NavDrawerAdapter$HeaderViewHolder_ViewBinding implements Unbinder {
    private NavDrawerAdapter.HeaderViewHolder target;

    public NavDrawerAdapter$HeaderViewHolder_ViewBinding(NavDrawerAdapter.HeaderViewHolder target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is missing or the view has another type, and it
        // names the quoted field in that error.
        target.storeName = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.store_name, "field 'storeName'", TextView.class);
        target.drawerLogo = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.drawer_logo, "field 'drawerLogo'", ImageView.class);
        target.terminalName = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.terminal_name, "field 'terminalName'", TextView.class);
        target.employeeName = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.employee_name, "field 'employeeName'", TextView.class);
    }

    @Override
    public void unbind() {
        NavDrawerAdapter.HeaderViewHolder target = this.target;
        // A second unbind throws instead of doing nothing. The target is cleared before the
        // fields, so the holder is released only once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.storeName = null;
        target.drawerLogo = null;
        target.terminalName = null;
        target.employeeName = null;
    }
}
