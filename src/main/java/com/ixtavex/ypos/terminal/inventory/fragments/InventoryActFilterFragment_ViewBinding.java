/*
 * Binds the filter dialog's three view stubs, its search field and that field's input layout by
 * id, and clears them on unbind. Every lookup is required and type-checked, so a layout that lacks
 * one of these ids, or holds a different view type there, fails at bind time.
 */
package com.ixtavex.ypos.terminal.inventory.fragments;

import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;

import butterknife.Unbinder;

import com.google.android.material.textfield.TextInputLayout;
import com.ixtavex.ypos.terminal.R;

public class InventoryActFilterFragment_ViewBinding implements Unbinder {
    private InventoryActFilterFragment target;

    public InventoryActFilterFragment_ViewBinding(InventoryActFilterFragment target, View source) {
        this.target = target;

        target.periodStub = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.closedorders_period_stub, "field 'periodStub'", ViewStub.class);
        target.dateStartStub = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.closedorders_period_date_start, "field 'dateStartStub'", ViewStub.class);
        target.dateEndStub = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.closedorders_period_date_end, "field 'dateEndStub'", ViewStub.class);
        target.editSearch = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.edit_order_search, "field 'editSearch'", EditText.class);
        target.editSearchLayout = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.edit_order_search_layout, "field 'editSearchLayout'", TextInputLayout.class);
    }

    @Override
    public void unbind() {
        final InventoryActFilterFragment target = this.target;
        // Unbinding twice is rejected, because the first call sets target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.periodStub = null;
        target.dateStartStub = null;
        target.dateEndStub = null;
        // Only fields are cleared here; this binding set no listeners, so there is nothing else to
        // detach.
        target.editSearch = null;
        target.editSearchLayout = null;
    }
}
