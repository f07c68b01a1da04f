/*
 * Binds the fragment's toolbar and recycler view fields by view id from the given root view;
 * findRequiredViewAsType fails if a view is missing or has the wrong type. unbind clears both
 * fields and the binding's own target.
 */
package com.ixtavex.ypos.terminal.settings.fragments;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class CustomerScreenConfigurationFragment_ViewBinding implements Unbinder {
    private CustomerScreenConfigurationFragment target;


    public CustomerScreenConfigurationFragment_ViewBinding(CustomerScreenConfigurationFragment target, View source) {
        this.target = target;
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.app_toolbar, "field 'toolbar'", Toolbar.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.settings_recycler_view, "field 'recyclerView'", RecyclerView.class);
    }


    @Override
    public void unbind() {
        CustomerScreenConfigurationFragment localTarget = target;
        // A second unbind throws, because the first one set target to null.
        if (localTarget == null) throw new IllegalStateException("Bindings already cleared.");
        target = null;
        localTarget.toolbar = null;
        localTarget.recyclerView = null;
    }
}
